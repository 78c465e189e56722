/*
 * Drives the service over real loopback sockets. send writes one request to the job port,
 * half-closes, and reads one answer line. get makes an HTTP request to WebServer and folds the
 * status, content type and body into one string. The tests walk the job protocol from receive to
 * disconnect, check a port already taken, and check the web paths, including the camera and
 * shutdown.
 */
package de.velnelix.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.Camera;

import de.velnelix.gcodesimulator.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/** The service's own network ports: jobs on 53232, web control */
public class NetworkPrinterTest extends ServiceTestBase {
    static String send(String request) throws Exception {
        Socket s=new Socket("127.0.0.1", 53232);
        s.getOutputStream().write(request.getBytes());
        // Half-closing marks the end of the request while the answer can still be read.
        s.shutdownOutput();
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    @Test
    public void requestsPrintAndControl() throws Exception {
        final PrinterService svc=start("networkrec=true,connectmode=2");
        String part="PRINT part.gcode 1 0 0\nG28 ; home\n\nM104 S200\nG1 X10\n";
        // The header "PRINT part.gcode 1 0 0" comes before the G-code. The service isn't connected
        // yet, so autostart fails, as the log shows, but the answer is still ok.
        assertEquals("ok", send(part));
        assertTrue(svc.buffer.toString().contains("Receiving data over Network:part.gcode"));
        assertTrue(svc.buffer.toString().contains("Network autostart failed, not connected"));
        assertEquals("ok", send("CONNECT\n"));
        // With 1 changed to 0 in the header, the job is received but no print starts.
        assertEquals("ok", send(part.replace(" 1 0 0", " 0 0 0")));
        assertFalse(PrinterService.sio.isPrinting());
        assertEquals("ok", send(part));
        Start.waitFor(() -> svc.laststate.equals("Print finished"));
        // The Dummy printer's hotend holds the M104 S200 from the printed part.
        assertEquals(200f, ((Dummy) PrinterService.sio.conn).hotend, 0);

        // 20000 lines keep this print running, so the job sent next is rejected.
        assertEquals("ok", send("PRINT big.gcode 1 0 0\n"+new String(new char[20000]).replace("\0", "G1 X1\n")));
        assertEquals("ok", send(part));
        assertTrue(svc.buffer.toString().contains("Print running - Network connect rejected"));
        assertEquals("ok", send("STOP\n"));
        assertEquals("Print stopped", svc.laststate);
        assertEquals("ok", send("GCODE M140 S60\n"));
        // A GCODE request carrying only a comment is answered failed.
        assertEquals("failed", send("GCODE ; only a comment\n"));
        Start.waitFor(() -> ((Dummy) PrinterService.sio.conn).bed==60);
        assertEquals("ok", send("DISCONNECT\n"));
        assertFalse(PrinterService.sio.isConnected());
        sc.destroy();
        // Destroying the service also turns off the network receiver.
        assertFalse(svc.isNetworkReceiverEnabled());
    }

    @Test
    public void portInUseIsReported() throws Exception {
        // Taking the port first makes the service's bind fail; it logs the error and leaves the
        // receiver off.
        ServerSocket taken=new ServerSocket(53232);
        PrinterService svc=start("networkrec=true");
        assertTrue(svc.buffer.toString().contains("Listen on network port 53232 failed: "));
        assertFalse(svc.isNetworkReceiverEnabled());
        taken.close();
    }

    static String get(String path) throws Exception {
        HttpURLConnection c=(HttpURLConnection) new URL("http://127.0.0.1:"+WebServer.PORT+path).openConnection();
        c.setReadTimeout(5000);
        // The body is read only for 200, because HttpURLConnection throws on getInputStream for
        // error codes; a 404 gives just "404 text/plain".
        return c.getResponseCode()+" "+c.getContentType()+(c.getResponseCode()==200?" "+new String(c.getInputStream().readAllBytes()):"");
    }

    @Test
    public void statusConnectAndPhoto() throws Exception {
        PrinterService svc=start("webserver=true,connectmode=2");
        // Checks that the port accepts connections before any HTTP request; a connection without a
        // request line only makes answer fail and log.
        new Socket("127.0.0.1", WebServer.PORT).close();
        assertEquals("200 text/plain Not Connected\nPlease connect\n0%\n", get("/"));
        assertEquals("200 text/plain 0\n", get("/connect"));
        assertEquals("200 text/plain Connected\nDummy\n0%\n", get("/"));
        // With no camera, no photo file appears, so /photo answers 404.
        assertEquals("404 text/plain", get("/photo"));
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertTrue(get("/photo").startsWith("200 image/jpeg "));
        // Advancing the main looper by 15 s lets the service release the camera.
        ShadowLooper.idleMainLooper(15000);
        assertNull(svc.camera);
        get("/photo");
        sc.destroy();
        assertNull(svc.camera);
        // After destroy, the WebServer thread must be gone, and connecting is then refused.
        Start.waitFor(() -> threads("WebServer")==0);
        try {
            get("/");
            fail();
        } catch (ConnectException e) {
            // the port is closed
        }
    }
}
