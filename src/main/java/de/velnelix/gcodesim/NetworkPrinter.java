package de.velnelix.gcodesim;

public class NetworkPrinter {
    public void startPrintReceiver(PrintReceiveListener l) {
    }
    public String getConnectionStatus() {
        return "Failed: not available yet";
    }
    public void stopPrintReceiver() {
    }
}
