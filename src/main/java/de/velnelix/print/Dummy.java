package de.velnelix.print;

import de.velnelix.gcodes.GCode;
import de.velnelix.gcodes.GCodeFactory;

/** The built-in simulated printer: ok to each line, to M105 the temperatures of the targets it was sent */
public class Dummy extends PrinterConnection {
    float hotend=0, bed=0;

    public Dummy(SerialPrinter sio, ConsoleIf cons) {
        super(sio, cons);
    }

    public int open(int baud) {
        cons.appendText("Simulated printer connected");
        return 0;
    }

    public void write(String line) {
        GCode g=GCodeFactory.getGCode(line.replaceAll("^N\\d+\\s+|\\*\\d+$", ""), -900);
        String c=g==null?"":g.code.split("\\s+")[0].toUpperCase();
        float s=g==null?Float.NaN:g.getValue('S');
        if (!Float.isNaN(s) && (c.equals("M104")||c.equals("M109"))) hotend=s;
        if (!Float.isNaN(s) && (c.equals("M140")||c.equals("M190"))) bed=s;
        answer(c.equals("M105")?"ok T:"+hotend+" /"+hotend+" B:"+bed+" /"+bed+"\n":"ok\n");
    }
}
