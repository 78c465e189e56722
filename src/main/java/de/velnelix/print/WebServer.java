/*
 * Serves a small HTTP/1.0 interface for PrinterService on its own thread. startThread binds the
 * port and loops, accepting and answering one connection at a time. answer reads only the request
 * line and picks a reply by path: the service's last state fields, a connect call with the device
 * list, or a fresh photo file. stopThread closes the server socket, which ends the loop.
 */
package de.velnelix.print;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import de.velnelix.gcodesimulator.SimulatorUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** Web control on TCP PORT: / the last state, /connect[?device=D] connects and lists the devices, /photo a snapshot */
public class WebServer {
    public static final int PORT=8080;
    Context ctx;
    PrinterService srv;
    ServerSocket server;

    public WebServer(Context ctx, NotificationManager nm, PrinterService srv) {
        this.ctx=ctx;
        this.srv=srv;
    }

    public void startThread() {
        try {
            // Binding happens before the thread starts, so a port already in use is only logged
            // and no thread is started.
            server=new ServerSocket(PORT);
        } catch (IOException e) {
            Log.w("WEB", "Web server failed: "+e);
            return;
        }
        new Thread("WebServer") {
            public void run() {
                // Once stopThread closes the socket, accept throws, the catch logs it, and
                // isClosed then ends the loop.
                while (!server.isClosed()) {
                    // Try-with-resources closes each connection after its single reply, so
                    // requests are handled strictly one after another.
                    try (Socket s=server.accept()) {
                        answer(s);
                    } catch (Exception e) {
                        Log.d("WEB", "Request failed: "+e);
                    }
                }
            }
        }.start();
    }

    public void stopThread() {
        try {
            if (server!=null) server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void answer(Socket s) throws Exception {
        // Only the first request line is read, and its second token is the target; e.g. "GET
        // /connect?device=A HTTP/1.1" gives "/connect?device=A". Headers and body are never read.
        Uri u=Uri.parse(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().split(" ")[1]);
        String type="text/plain", status="200 OK", text="";
        byte[] body=null;
        if ("/".equals(u.getPath())) {
            text=srv.laststate+"\n"+srv.lastdetail+"\n"+srv.lastpercent+"%\n";
        } else if ("/connect".equals(u.getPath())) {
            // Writes doWebConnect's result on its own line; a request without a device parameter
            // passes null.
            text=srv.doWebConnect(u.getQueryParameter("device"))+"\n";
            if (srv.getDeviceList()!=null) for (String d:srv.getDeviceList()) text+=d+"\n";
        } else if ("/photo".equals(u.getPath())) {
            File f=SimulatorUtils.getAppDirectory(ctx, "GcodePrintr2.jpg");
            // The old picture is deleted first, so a file that exists afterwards can only come
            // from this request.
            f.delete();
            srv.takePhotoX();
            // Waits at most 30 × 100 ms = 3 s while the service reports a picture in progress. If
            // no file appears, body stays null and text empty, so the reply is a 404.
            for (int i=0; i<30 && srv.takingPicture; i++) Thread.sleep(100);
            if (f.exists()) {
                body=new byte[(int) f.length()];
                try (DataInputStream in=new DataInputStream(new FileInputStream(f))) { in.readFully(body); }
                type="image/jpeg";
            }
        }
        // An unknown path also leaves text empty and is answered 404 with an empty body.
        if (body==null && text.isEmpty()) status="404 Not Found";
        if (body==null) body=text.getBytes();
        OutputStream o=s.getOutputStream();
        o.write(("HTTP/1.0 "+status+"\r\nContent-Type: "+type+"\r\nContent-Length: "+body.length+"\r\n\r\n").getBytes());
        o.write(body);
    }
}
