package de.velnelix.print;

import android.content.Context;

public class WifiPrintServer {
    public WifiPrintServer(Context ctx, ConsoleIf cons, SerialPrinter sio, PrinterService srv) {
        cons.appendText("WiFi print server: not available yet");
    }
}
