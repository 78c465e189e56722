package de.velnelix.print;

import android.content.Context;

public class WifiPrint extends PrinterConnection {
    public WifiPrint(SerialPrinter sio, ConsoleIf cons, String host, int port) {
        super(sio, cons);
    }

    public int open(int baud) {
        cons.appendText("WifiPrint: not available yet");
        return -1;
    }
}
