package de.velnelix.print;

import android.content.Context;

public class OTG extends PrinterConnection {
    public OTG(SerialPrinter sio, Context ctx, ConsoleIf cons) {
        super(sio, cons);
    }

    public int open(int baud) {
        cons.appendText("OTG: not available yet");
        return -1;
    }
}
