/*
 * Opens a TCP connection to host:port as a PrinterConnection. open fills the inherited link and
 * out fields and passes the input stream to startReader, so the base class handles the printer's
 * replies.
 */
package de.velnelix.print;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP link to a serial-over-WiFi printer bridge, or to another copy of this app running WifiPrintServer */
public class WifiPrint extends PrinterConnection {
    String host;
    int port;

    public WifiPrint(SerialPrinter sio, ConsoleIf cons, String host, int port) {
        super(sio, cons);
        this.host=host;
        this.port=port;
    }

    public int open(int baud) {
        try {
            Socket s=new Socket();
            // link is set before connecting, so it refers to this socket even when connect throws.
            link=s;
            // Gives up after 5000 ms; a failure goes to the console and open returns -1, success
            // returns 0.
            s.connect(new InetSocketAddress(host, port), 5000);
            out=s.getOutputStream();
            startReader(s.getInputStream());
            return 0;
        } catch (IOException e) {
            cons.appendText("WiFi connect to "+host+":"+port+" failed: "+e.getMessage());
            return -1;
        }
    }
}
