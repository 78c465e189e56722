package de.velnelix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A printer's temperature answer, e.g. "T:200.0 /210.0 B:60.0 /60.0" */
public class Temperature {
    public float temp, target, bed, bedtarget;

    public Temperature(String line) {
        float[] t=parse(line, "T"), b=parse(line, "B");
        temp=t[0]; target=t[1]; bed=b[0]; bedtarget=b[1];
    }

    private static float[] parse(String line, String key) {
        Matcher m=Pattern.compile("\\b"+key+":\\s*(-?[\\d.]+)(\\s*/\\s*(-?[\\d.]+))?").matcher(line);
        if (!m.find()) return new float[] {0, 0};
        return new float[] {Float.parseFloat(m.group(1)), m.group(3)==null?0:Float.parseFloat(m.group(3))};
    }

    public String toString() {
        return "T:"+temp+" /"+target+" B:"+bed+" /"+bedtarget;
    }
}
