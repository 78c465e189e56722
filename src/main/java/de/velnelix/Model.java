package de.velnelix;

import de.velnelix.gcodes.GCode;
import de.velnelix.gcodes.GCodeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** A G-code file: its lines, and the codes to send */
public class Model {
    String filename;
    String name;
    List<String> lines=new ArrayList<String>();
    List<GCode> codes=new ArrayList<GCode>();

    public Model(String filename) {
        this.filename=filename;
        this.name=new File(filename).getName();
    }

    public Model(InputStream in, String name, File save) {
        this.name=name;
    }

    public void loadModel() throws IOException {
        InputStream in=new FileInputStream(filename);
        try {
            loadModel(in);
        } finally {
            in.close();
        }
    }

    public void loadModel(InputStream in) throws IOException {
        BufferedReader r=new BufferedReader(new InputStreamReader(in));
        lines.clear();
        for (String l=r.readLine(); l!=null; l=r.readLine()) lines.add(l);
    }

    public void analyze() {
        codes.clear();
        for (int i=0; i<lines.size(); i++) {
            GCode g=GCodeFactory.getGCode(lines.get(i), i);
            if (g!=null) codes.add(g);
        }
    }

    public int getGcodecount() {
        return codes.size();
    }

    public List<GCode> getCodes() {
        return codes;
    }

    public String getName() {
        return name;
    }
}
