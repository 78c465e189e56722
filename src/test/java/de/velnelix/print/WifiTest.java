/*
 * Exercises PrinterService's WiFi paths over real localhost sockets. One test connects first and
 * then shares that printer through WifiPrintServer. The other points the service at a fake socket
 * printer and prints a small G-code file through it. It then closes that printer and checks that a
 * second connect reports the failure.
 */
package de.velnelix.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.velnelix.gcodesimulator.Start;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiTest extends ServiceTestBase {
    @Test
    public void serverSharesConnectedPrinter() throws Exception {
        PrinterService svc=start("connectmode=2");
        // Before any connection there is nothing to share, so no server starts and only a message
        // is logged.
        assertNull(svc.startWifiPrintServer());
        assertTrue(svc.buffer.toString().contains("Please connect first!"));
        assertEquals(0, svc.doConnect2(false));
        svc.startWifiPrintServer();
        Socket s=new Socket("127.0.0.1", WifiPrintServer.PORT);
        BufferedReader r=new BufferedReader(new InputStreamReader(s.getInputStream()));
        s.getOutputStream().write("M104 S205\nM105\nG1 X10\n".getBytes());
        // One reply line per command, in order; M105 reports 205 because the preceding M104 set
        // that target.
        assertEquals(Arrays.asList("ok", "ok T:205.0 /205.0 B:0.0 /0.0", "ok"), Arrays.asList(r.readLine(), r.readLine(), r.readLine()));
        s.close();
        PrinterService.sio.disconnect();
        // Binding the port afterwards throws if the server still holds it, so this checks that
        // disconnect shut it down within the wait.
        Thread.sleep(1200);
        new ServerSocket(WifiPrintServer.PORT).close();
    }

    @Test
    public void printsThroughSocket() throws Exception {
        final ServerSocket printer=new ServerSocket(0);
        final List<String> got=new CopyOnWriteArrayList<String>();
        new Thread() {
            public void run() {
                try (Socket s=printer.accept()) {
                    BufferedReader r=new BufferedReader(new InputStreamReader(s.getInputStream()));
                    for (String l=r.readLine(); l!=null; l=r.readLine()) {
                        got.add(l);
                        // Answers every line with ok, and gives M105 a temperature report, so the
                        // service sees each command acknowledged.
                        s.getOutputStream().write((l.equals("M105")?"ok T:20.0 /0.0 B:21.0 /0.0\n":"ok\n").getBytes());
                    }
                } catch (Exception e) { }
            }
        }.start();
        final PrinterService svc=start("connectmode=4,tempwatch=0,octohost=127.0.0.1:"+printer.getLocalPort());
        assertEquals(0, svc.doConnect2(false));
        svc.loadModel(gcode("G28\nG1 X10 ; move\nM105\n"));
        PrinterService.sio.printModel(null, null, false, 0);
        Start.waitFor(() -> svc.laststate.equals("Print finished"));
        // The comment after G1 X10 is absent, so the service strips comments before sending.
        assertEquals(Arrays.asList("G28", "G1 X10", "M105"), got);
        printer.close();
        Start.prefs("octohost=127.0.0.1:"+printer.getLocalPort());
        // The listener is closed now, so the connect is refused, doConnect2 gives -1, and the
        // address appears in the log.
        assertEquals(-1, svc.doConnect2(false));
        assertTrue(svc.buffer.toString().contains("WiFi connect to 127.0.0.1:"+printer.getLocalPort()+" failed: "));
    }
}
