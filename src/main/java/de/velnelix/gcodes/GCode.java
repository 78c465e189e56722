package de.velnelix.gcodes;

import java.io.OutputStream;

public class GCode {
    public final String code;
    /** line in the model, -900 when the code did not come from a model */
    public final int lineindex;
    /** where the printer's answer to this code goes, null for none */
    public OutputStream reply;

    public GCode(String code, int lineindex) {
        this.code=code;
        this.lineindex=lineindex;
    }

    /** @return the number after letter c, NaN when there is none */
    public float getValue(char c) {
        for (String p:code.split("\\s+")) {
            if (p.length()>1 && Character.toUpperCase(p.charAt(0))==c) {
                try { return Float.parseFloat(p.substring(1)); } catch (NumberFormatException e) { }
            }
        }
        return Float.NaN;
    }
}
