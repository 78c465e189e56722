package de.velnelix.gcodesim;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Receives print jobs and commands on TCP 53232, one plain-text request a connection, answered ok or failed:
 * PRINT name start(0|1) save(0|1) format, then the file to the end of the stream; GCODE code; CONNECT; DISCONNECT; STOP
 */
public class NetworkPrinter {
    public static final int PORT=53232;
    ServerSocket server;
    String status;

    public void startPrintReceiver(final PrintReceiveListener l) {
        try {
            server=new ServerSocket(PORT);
            status="Listening on port "+PORT;
        } catch (IOException e) {
            status="Failed: "+e.getMessage();
            return;
        }
        new Thread("NetworkPrinter") {
            public void run() {
                while (!server.isClosed()) {
                    try (Socket s=server.accept()) {
                        boolean ok;
                        try {
                            ok=handle(l, s.getInputStream());
                        } catch (Exception e) {
                            Log.d("NET", "Request failed: "+e);
                            ok=false;
                        }
                        s.getOutputStream().write((ok?"ok\n":"failed\n").getBytes());
                    } catch (IOException e) {
                        Log.d("NET", "Receiver: "+e);
                    }
                }
            }
        }.start();
    }

    static boolean handle(PrintReceiveListener l, InputStream in) throws IOException {
        StringBuilder b=new StringBuilder();
        for (int c=in.read(); c>=0 && c!='\n'; c=in.read()) b.append((char) c);
        String line=b.toString().trim();
        String[] p=line.split("\\s+");
        switch (p[0].toUpperCase()) {
            case "PRINT": return l.printreceived(p[1], in, p[2].equals("1"), p[3].equals("1"), Integer.parseInt(p[4]));
            case "GCODE": return l.printrecv_executeGcode(line.substring(5).trim());
            case "CONNECT": return l.printrecv_setconnected(true);
            case "DISCONNECT": return l.printrecv_setconnected(false);
            case "STOP": return l.printrecv_stopprint();
            default: return false;
        }
    }

    public String getConnectionStatus() {
        return status;
    }

    public void stopPrintReceiver() {
        try {
            if (server!=null) server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
