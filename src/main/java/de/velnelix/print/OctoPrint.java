package de.velnelix.print;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Prints through OctoPrint's REST API: each line is POSTed as a command and answered ok, M105 from the printer's state */
public class OctoPrint extends PrinterConnection {
    String base, apikey;

    public OctoPrint(SerialPrinter sio, ConsoleIf cons, String host, String apikey) {
        super(sio, cons);
        base="http://"+host;
        this.apikey=apikey;
    }

    HttpURLConnection request(String path, String json) throws IOException {
        HttpURLConnection c=(HttpURLConnection) new URL(base+path).openConnection();
        c.setConnectTimeout(5000);
        c.setRequestProperty("X-Api-Key", apikey);
        if (json!=null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes());
        }
        if (c.getResponseCode()/100!=2) throw new IOException("HTTP "+c.getResponseCode()+" on "+path);
        return c;
    }

    public int open(int baud) {
        try {
            request("/api/version", null).disconnect();
            return 0;
        } catch (IOException e) {
            cons.appendText("OctoPrint at "+base+" refused: "+e.getMessage());
            return -1;
        }
    }

    public void write(String line) throws IOException {
        if (!line.startsWith("M105")) {
            request("/api/printer/command", "{\"commands\":["+JSONObject.quote(line)+"]}").disconnect();
            answer("ok\n");
            return;
        }
        try {
            JSONObject t=new JSONObject(new Scanner(request("/api/printer", null).getInputStream()).useDelimiter("\\A").next())
                    .getJSONObject("temperature");
            JSONObject tool=t.getJSONObject("tool0"), bed=t.getJSONObject("bed");
            answer("ok T:"+tool.getDouble("actual")+" /"+tool.getDouble("target")+" B:"+bed.getDouble("actual")+" /"+bed.getDouble("target")+"\n");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
