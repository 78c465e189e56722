/*
 * Lets network clients drive the connected printer. The constructor binds the port and starts an
 * accept thread that runs only while the printer stays connected, and serve starts one thread per
 * client. Each line a client sends becomes a GCode whose reply stream is that client's socket, so
 * the printer's answer is written back to the sender.
 */
package de.velnelix.print;

import android.content.Context;

import de.velnelix.gcodes.GCode;
import de.velnelix.gcodes.GCodeFactory;
import de.velnelix.gcodesimulator.SimulatorUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Shares the connected printer on TCP PORT: each line a client sends goes into the queue, the printer's answer goes back */
public class WifiPrintServer {
    public static final int PORT=8023;

    public WifiPrintServer(Context ctx, ConsoleIf cons, final SerialPrinter sio, PrinterService srv) {
        final ServerSocket server;
        try {
            server=new ServerSocket(PORT);
            // The 1 s accept timeout lets the loop re-check isConnected at least once a second
            // instead of blocking; after the printer disconnects, the loop ends and the port is
            // closed.
            server.setSoTimeout(1000);
        } catch (IOException e) {
            cons.appendText("WiFi print server failed: "+e.getMessage());
            // On a bind failure no thread is started, and the error goes only to the console.
            return;
        }
        cons.appendText("WiFi print server on "+SimulatorUtils.getNetworkIP(ctx)+" port "+PORT);
        new Thread("WifiPrintServer") {
            public void run() {
                try {
                    while (sio.isConnected()) {
                        try {
                            serve(server.accept(), sio);
                        } catch (SocketTimeoutException e) {
                            // is the printer still connected?
                        }
                    }
                    server.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    static void serve(final Socket s, final SerialPrinter sio) {
        new Thread("WifiPrintClient") {
            public void run() {
                // The client socket is closed when the client ends its input, when the printer
                // disconnects, or when reading fails.
                try (s) {
                    BufferedReader r=new BufferedReader(new InputStreamReader(s.getInputStream()));
                    for (String l=r.readLine(); l!=null && sio.isConnected(); l=r.readLine()) {
                        GCode g=GCodeFactory.getGCode(l, -900);
                        // Lines that GCodeFactory returns null for are skipped and get no answer.
                        if (g==null) continue;
                        // reply is set before queueing so the answer to this line reaches this
                        // client and no other.
                        g.reply=s.getOutputStream();
                        sio.addToPrintQueue(g, false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
