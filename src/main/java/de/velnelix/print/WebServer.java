package de.velnelix.print;

import android.app.NotificationManager;
import android.content.Context;

public class WebServer {
    public WebServer(Context ctx, NotificationManager nm, PrinterService srv) {
    }
    public void startThread() {
    }
    public void stopThread() {
    }
}
