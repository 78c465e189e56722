package de.velnelix.print;

import android.content.Context;

public class OctoPrint extends PrinterConnection {
    public OctoPrint(SerialPrinter sio, ConsoleIf cons, String host, String apikey) {
        super(sio, cons);
    }

    public int open(int baud) {
        cons.appendText("OctoPrint: not available yet");
        return -1;
    }
}
