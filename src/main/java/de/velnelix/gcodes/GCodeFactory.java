package de.velnelix.gcodes;

public class GCodeFactory {
    /** @return the code of a line without its comment, null for a line with no code */
    public static GCode getGCode(String line, int lineindex) {
        if (line==null) return null;
        int c=line.indexOf(';');
        String code=(c<0?line:line.substring(0, c)).trim();
        return code.isEmpty()?null:new GCode(code, lineindex);
    }
}
