/*
 * Runs a long-lived Android service that owns one SerialPrinter connection, keeps it alive with a
 * partial wake lock and a foreground notification, and hands it to activities through
 * PrinterBinder. Printer output goes into an anonymous ConsoleIf built in initConsole. That
 * console forwards every call to the bound client console when one is attached; otherwise it
 * buffers text, still updates the notification and optionally writes a log file. onCreate prepares
 * the console and, depending on preferences, a web server, a capture surface, the log file and a
 * network print receiver, and onStartCommand or onBind then creates the printer through
 * startPrinterCon. doConnect2 reads the connection preferences and picks a transport, while the
 * camera helpers capture a JPEG into the app directory on request.
 */
package de.velnelix.print;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RemoteViews;

import de.velnelix.Model;
import de.velnelix.Temperature;
import de.velnelix.gcodes.GCodeFactory;
import de.velnelix.gcodesim.NetworkPrinter;
import de.velnelix.gcodesim.PrintReceiveListener;
import de.velnelix.gcodesimulator.R;
import de.velnelix.gcodesimulator.Settings;
import de.velnelix.gcodesimulator.SimulatorActivity;
import de.velnelix.gcodesimulator.SimulatorUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PrinterService extends Service {
    /**
     * Holds console text while no client is bound; appendText and appendTextNoCR drop the oldest
     * 2000 chars once it exceeds 4000, and getSerialPrinter replays and empties it when a client
     * attaches.
     */
    StringBuffer buffer=new StringBuffer(1000);
    /**
     * Scratch builder reused by updateNotification for the in-print detail text, cleared with
     * setLength(0) before each use.
     */
    StringBuilder tmpstr=new StringBuilder(64);

    /**
     * True only while doConnect2 runs inside doWebConnect; during that time chooseDialog stores
     * the offered device values in devicelist instead of asking a bound client.
     */
    private boolean web_controlled = false;
    private String[] devicelist = null;

    Context ctx=null;
    /**
     * Static, so one printer instance is shared in the process; null means startPrinterCon has not
     * run yet or onDestroy has disconnected it, and onStartCommand and onBind use that to decide
     * whether to create it.
     */
    static SerialPrinter sio=null;
    
    /**
     * cons is the console last built by initConsole; clientCons is the bound activity's console,
     * set in getSerialPrinter and cleared on unbind and destroy; serviceCons is the static console
     * handed to SerialPrinter.
     */
    ConsoleIf cons;
    ConsoleIf clientCons;
    static ConsoleIf serviceCons;
    WebServer wbe=null;

    /**
     * Checked together with clientCons != null before any console call is forwarded; set by onBind
     * and getSerialPrinter, cleared by onUnbind and onDestroy.
     */
    static boolean isBound=false;
    static final int NOTIFICATION = 1;
    NotificationManager mNotificationManager;
    Notification.Builder notb;
    Notification not;
    /**
     * Last notification title, detail and progress; updateNotification compares against them so
     * unchanged texts are not pushed into the RemoteViews again, and lastpercent also prefixes the
     * detail while printing.
     */
    CharSequence laststate="Not Connected";
    CharSequence lastdetail="Please connect";
    int lastpercent=0;
    RemoteViews mNotificationView;
    /**
     * Log file stream opened by openLogFile when the logfile preference is set; the console writes
     * into it and, after a failed write, closes it and sets it back to null.
     */
    BufferedOutputStream fOut=null;
    /**
     * takingPicture blocks overlapping captures; surfaceCreated must be true before takePhotoX
     * will open the camera.
     */
    boolean takingPicture=false;
    boolean surfaceCreated=false;
    Camera camera = null;
    PowerManager.WakeLock wake;
    SurfaceHolder holder = null;
    SurfaceTexture surtxt = null;
    Handler uihandler;
    /**
     * Posted on uihandler to release the camera after a delay; takePhotoX removes pending posts
     * before a new capture so a scheduled release cannot close the camera in the middle of a shot.
     */
    Runnable closeCam=this::closeCamera;

    private NetworkPrinter netp=null;
    public String networkIP=null;

    /**
     * Maps the stepsize preference index to a jog distance: 0 gives 0.1, 1 gives 1, 2 gives 10, 3
     * gives 50, and any index outside 0..3, such as -1 or 4, falls back to 1. Nothing is applied
     * while no printer exists.
     */
    private void updateStepSize(int stepsize) {
        float[] steps={0.1f,1,10,50};
        float setsteps=stepsize>=0&&stepsize<steps.length?steps[stepsize]:1;
        if (sio!=null){
            sio.setStepSize(setsteps);
        }
    }
    /**
     * Connect to the printer with the configured settings
     * Caller is responsible to check successful connection by looking at the return code
     * 0 = sucessfull
     * -1 general error
     * -2 no device found
     * -3 wrong device found
     * -4 to -6 missing or invalid host configuration
     */
    public int doConnect2(boolean showmessage) {
        // sio is used without a null check, so this must only run after startPrinterCon has
        // created the printer. Preferences are pushed into the printer before every connect, so
        // changes in settings take effect on the next connect.
        boolean debug=Settings.getPrefs(ctx, "debug_checkbox", false);
        if (debug!=sio.isDebug())
            sio.setDebug(debug);
        sio.setTempWatchIntervall(Settings.getPrefs(ctx,"tempwatch",10000));
        sio.setMovespeed(Settings.getPrefs(ctx, "movespeed", 3000),Settings.getPrefs(ctx, "extspeed", 100));
        sio.setTimeout(Settings.getPrefs(ctx, "commtimeout", 10000));
        sio.setResetoninit(Settings.getPrefs(ctx, "resetoninit", true));
        sio.setHomeXYfinish(Settings.getPrefs(ctx, "homexyfinish", false));
        sio.setHomeXYPause(Settings.getPrefs(ctx, "homexypause", false));
        sio.setStrictMode(Settings.getPrefs(ctx, "strictmode", true));
        sio.setChecksumEnabled(Settings.getPrefs(ctx, "checksum", false));
        updateStepSize(Settings.getPrefs(ctx,"stepsize",1));
        // res stays -1 when connectmode holds a value other than 0 to 4, or when the OTG connect
        // throws.
        int res=-1;
        int connecttype=Settings.getPrefs(ctx,"connectmode", 0);
        int baudrate=Settings.getPrefs(ctx, "baudrate", 115200);

        // For the CNC package the preference values just applied are overridden: temperature
        // polling every 1000 ms, no homing on finish or pause, no checksums, and cnc mode on.
        // Because this runs after the preference calls, these values win.
        if(getPackageName().equals("de.velnelix.gcodecnc")) {
            sio.setTempWatchIntervall(1000);
            sio.setHomeXYfinish(false);
            sio.setHomeXYPause(false);
            sio.setChecksumEnabled(false);
            sio.cnc=true;
        }
        // connectmode 1 is Bluetooth, 0 (the default) USB OTG, 2 Dummy, 3 OctoPrint with host and
        // API key, 4 WifiPrint with host[:port]. Each transport gets the printer and a console,
        // and sio.connect returns the result code.
        if (connecttype==1) {
            res=sio.connect(new Bluetooth(sio,ctx,sio.getConsole()),baudrate);
            if (res==0) {
                Settings.getPrefs(ctx, "discovery", true);
            }
        }
        else if (connecttype==0){
            // Only the OTG branch catches exceptions here; the message goes to the console and res
            // keeps -1.
            try {
                res=sio.connect(new OTG(sio,ctx,sio.getConsole()),baudrate);
            } catch (Exception e) {
                cons.appendText("Exception occured:"+e.getMessage());
                e.printStackTrace();
            }
        }
        else if (connecttype==2) {
            res=sio.connect(new Dummy(sio, cons), baudrate);
        }
        else if (connecttype==3) {
            String host=Settings.getPrefs(ctx, "octohost", null);
            String apikey=Settings.getPrefs(ctx, "octokey", null);
            // An empty host string passes this check; only a missing host, or a missing or empty
            // key, returns -4.
            if (host==null||apikey==null || apikey.isEmpty()) {
                cons.appendText("Please configure OctoPrint Hostname and API Key first");
                return -4;
            }
            res=sio.connect(new OctoPrint(sio,cons,host,apikey), baudrate);
        } else if (connecttype==4) {
            try{
                String host=Settings.getPrefs(ctx, "octohost", null);
                // Default port when the host has no colon. Example: "myhost:8080" splits into host
                // "myhost" and port 8080; "a:b:c" gives three parts and returns -5; "myhost:abc"
                // makes parseInt throw, which the catch below turns into -6.
                int port=80;
                if (host==null) {
                    cons.appendText("Please configure Hostname first (e.g. 192.168.0.143:80");
                    return -4;
                }
                if (host.contains(":")) {
                    String[] p=host.split(":");
                    if (p.length!=2) {
                        cons.appendText("Invalid Hostname configured, please correct (e.g. 192.168.0.143:80");
                        return -5;
                    }
                    port=Integer.parseInt(p[1]);
                    host=p[0];
                }
                res=sio.connect(new WifiPrint(sio,cons,host,port), baudrate);
            } catch (Exception e) {
                e.printStackTrace();
                cons.appendText("Failed to parse the Hostname");
                return -6;
            }
        }
        // Only -2 and -3 raise a dialog, and only when showmessage is set; doWebConnect and the
        // network receiver pass false, so their connects never show one.
        if (showmessage) {
            if (res == -2) {
                cons.showMessageDialog("<b>" + getResources().getString(R.string.nodevicefound) + "</b><br>" +
                        getResources().getString(R.string.otgadapt) +
                        "<a href='http://faq.example/FAQ.html#detecterror'>" +
                        getResources().getString(R.string.faqlink) + "</a>");
            } else if (res == -3) {
                cons.showMessageDialog("<b>" + getResources().getString(R.string.nosupporteddevice) + "</b><br>" +
                        getResources().getString(R.string.forceserial) +
                        "<a href='http://faq.example/FAQ.html#serialerror'>" +
                        getResources().getString(R.string.faqlink) + "</a>");
            }
        }
        return res;
    }
    
    /**
     * Needs an existing connection and returns null otherwise; each call creates a new
     * WifiPrintServer and this service keeps no reference to it.
     */
    public WifiPrintServer startWifiPrintServer() {
        if (!sio.isConnected()) {
            cons.appendText("Please connect first!");
            return null;
        }
        WifiPrintServer wps=new WifiPrintServer(this,cons,sio,this);
        Log.d("SIM","WifiPrintServer started.");
        return wps;
    }
    
    /**
     * Device values captured by chooseDialog during the last web connect, or null; doWebConnect
     * resets it before each attempt.
     */
    public String[] getDeviceList() {
        return this.devicelist;
    }

    /**
     * Connect to a web controlled device
     * @param device Device name of web controlled printer
     * @return result code of the connect attempt
     */
    public int doWebConnect(String device) {
        // With a null or empty device a normal connect runs with web_controlled set, so a device
        // choice becomes a list readable through getDeviceList instead of a dialog. A call with a
        // device name goes straight to sio.connectTo and returns 0 without waiting for the
        // outcome.
        int ret=-1;
        if(device==null||device.length()==0) {
            web_controlled = true;
            devicelist=null;
            ret=doConnect2(false);
            web_controlled = false;
        } else {
            devicelist = null;
            Log.d("WEB","Connect to device "+device);
            sio.connectTo(device);
            ret=0;
        }
        return ret;
    }

    /**
     * Returned from onBind; gives clients the printer, the service context, the web server and the
     * service itself.
     */
    public class PrinterBinder extends Binder {
        /**
         * Registering the client console also flushes text buffered while no client was bound, so
         * the client sees the output produced in between; the buffer is then emptied so nothing is
         * replayed twice.
         */
        public SerialPrinter getSerialPrinter(ConsoleIf client) {
            Log.d("SRV","Client Cons:"+client+" bound:"+isBound);
            clientCons=client;
            isBound=true;
            if(buffer.length()!=0) {
                clientCons.appendText(buffer.toString());
                buffer.setLength(0);
            }
            return sio;
        }
        public Context getServiceContext() {
            return ctx;
        }

        public WebServer getWebserverInstance() {
            return wbe;
        }
        public PrinterService getPrinterService() { return PrinterService.this; }
    }

    /**
     * Acquires a partial CPU wake lock without a timeout, creates the SerialPrinter on the service
     * console and moves the service to the foreground. Each call stores a new lock in wake.
     */
    private void startPrinterCon() {
        //TODO: Manage old wakelock
       Log.d("SRV","Service onStartPrinterCon");

        PowerManager pm = (PowerManager) ctx.getSystemService(
                POWER_SERVICE);

        wake=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gcodeprintr:PRINTSRV");
		wake.acquire();

        // onCreate already sets serviceCons, so a new console is built here only when the static
        // was never set in this process.
        if (serviceCons==null)
             serviceCons=initConsole();
        sio=new SerialPrinter(serviceCons,"PrinterService");
        startForeground();

    }

    @Override
    public void onDestroy() {
        // Teardown order: stop the web server and network receiver, release the camera, detach the
        // client, close the log, disconnect the printer, then release the wake lock and cancel the
        // notification.
        super.onDestroy();
        Log.d("SRV","Destroy Service");
        if(wbe!=null) {
            wbe.stopThread();
        }
        if (netp!=null)
            toggleNetworkReceiver(null);
        closeCamera();
        isBound=false;
        clientCons=null;
        try {
            if (fOut!=null)
                fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        fOut=null;
        if (sio!=null) {
        	sio.disconnect();
        	sio=null;
        }
        // The isHeld guard matters because releasing a lock that is not held throws.
        if (wake!=null && wake.isHeld()) {
        	wake.release();
        }
        try {
            stopSelf();
            mNotificationManager.cancel(NOTIFICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's close button delivers an intent with the stop extra, which
        // disconnects the printer and stops the service, leaving the rest of the cleanup to
        // onDestroy. Otherwise the printer is created on first start, and START_STICKY asks the
        // system to recreate the service if it is killed.
        Log.d("SRV","Service started:"+intent);
        // Until this runs, mNotificationManager is null and updateNotification only logs a warning
        // instead of posting.
        mNotificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (intent!=null && intent.getBooleanExtra("stop",false)) {
            Log.d("SRV","Service STOPPED:"+intent+" SIO:"+sio);
             Log.d("SRV","Service STOPPED: Bound:"+isBound);
        	if (sio!=null) {
                sio.disconnect();
        	}
            stopForeground(true);
            stopSelf();
            mNotificationManager.cancel(NOTIFICATION);
            return START_NOT_STICKY;
        }
        if (sio==null)
            startPrinterCon();
        return START_STICKY; // run until explicitly stopped.
    }
   
    /**
     * Builds the service-side console and also stores it in cons. Each callback forwards to
     * clientCons only when a client is bound; otherwise text goes into buffer, state changes still
     * reach the notification, and log lines still reach the log file.
     */
    private ConsoleIf initConsole() {
        cons=new ConsoleIf() {

            // Order on each state change: notification first, then the client, then a marker line
            // in the log file, which is flushed so the file is current at every state change;
            // write errors here are ignored.
            public void updateState(int code, CharSequence detail, int percent) {
                Log.d("SRV","Update state:"+code+detail);
               updateNotification(code, detail, percent);
               if (isBound&&clientCons!=null) {
                    clientCons.updateState(code, detail, percent);
            	}
            	try {
                    if (fOut!=null) { fOut.write("IO Flush\n".getBytes()); fOut.flush();}
				} catch (IOException e) {}
            }
            
            // Turns a string resource id into text before delegating to the CharSequence variant.
            public void updateState(int code, int detail, int percent) {
                updateState(code, SimulatorUtils.getTranslation(ctx,detail),percent);
            }
            public void setTemp(Temperature temp) {
                if (isBound&&clientCons!=null) {
                    clientCons.setTemp(temp);
                }                
            }
            // A false value (print ended) plays the configured finish tone even when no client is
            // bound.
            public void setPrinting(boolean onoff) {
                if (isBound&&clientCons!=null) {
                    clientCons.setPrinting(onoff);
                }                
                if (!onoff) {
                    playSound();
                }
            }
             public void log(String who,String msg) {
                 log(who, msg, null);
             }
            // Log line format: millis timestamp, space, who, space, then msg and a newline,
            // followed by the raw bytes of rb when given. With a null msg no newline comes before
            // the buffer bytes. On any write error the stream is closed and dropped, so later
            // calls skip file logging.
            public void log(String who,String msg, ReceiveBuffer rb) {
                if (isBound&&clientCons!=null) {
                    if (msg!=null) {
                        clientCons.log(who,msg);
                    }
                }
                if (fOut!=null) {
                    try {
                        fOut.write(String.valueOf(System.currentTimeMillis()).getBytes());
                        fOut.write(' ');
                        fOut.write(who.getBytes());
                        fOut.write(' ');
                        if (msg!=null) {
                            fOut.write(msg.getBytes());
                            fOut.write('\n');
                        }
                        if (rb!=null) {
                            fOut.write(rb.array,0,rb.len);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {fOut.close();} catch (Exception e2) {}
                        fOut=null;
                    }
                }
            }
            // During a web connect the values are captured for getDeviceList and 0 is returned;
            // with no bound client 0 is also returned, so index 0 is chosen without asking.
            public int chooseDialog(String[] items,final String[] values,int checkeditem) {
                if (web_controlled) {
                    devicelist=values;
                    return 0;
                }
                Log.i("SRV","choosedialog cons redirect");
                if (isBound&&clientCons!=null) {
                    return clientCons.chooseDialog(items,values,checkeditem);
                } else
                    return 0;
            }
            public void showMessageDialog(String msg) {
                if (isBound&&clientCons!=null) {
                    clientCons.showMessageDialog(msg);
                }
            }
            // Also discards buffered text, so a later client does not get a replay of output that
            // was cleared.
            public void clearConsole() {
                if (isBound&&clientCons!=null) {
                    clientCons.clearConsole();
                }     
                buffer.setLength(0);
            }
            // Reports false whenever no client is bound.
            public boolean hasWakeLock() {
                if (isBound&&clientCons!=null) {
                    return clientCons.hasWakeLock();
                }                     
                return false;
            }

            public void setWakeLock(boolean enable) {
                if (isBound&&clientCons!=null) {
                    clientCons.setWakeLock(enable);
                }             
            }
            // Unlike appendText, no newline or prompt is added to buffered text.
            public void appendTextNoCR(CharSequence... msg) {
                if (isBound&&clientCons!=null) {
                    clientCons.appendTextNoCR(msg);
                } else {
                    for(CharSequence m:msg)
                        buffer.append(m);
                    if (buffer.length()>4000) buffer.delete(0, 2000);
                }
            }
            // Buffered lines end with a newline and ">" so the replay looks like console prompts.
            // Trim example: once the buffer reaches 4050 chars the first 2000 are deleted, leaving
            // 2050.
            public void appendText(CharSequence... msg) {
                if (isBound&&clientCons!=null) {
                    clientCons.appendText(msg);
                } else {
                    for(CharSequence m:msg)
                        buffer.append(m);
                    buffer.append('\n');
                    buffer.append(">");
                    if (buffer.length()>4000) buffer.delete(0, 2000);
                }
            }
            
        };
        return cons;
    }
    public ConsoleIf getConsole() {
        return cons;
    }
    /**
     * The content intent opens SimulatorActivity; a second service intent carrying stop=true is
     * bound to the close image, so tapping it reaches the stop branch of onStartCommand. Both use
     * NOTIFICATION as request code, but one is an activity and the other a service PendingIntent,
     * so they do not replace each other.
     */
    private void startForeground() {
        Intent notificationIntent = new Intent(this, SimulatorActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                NOTIFICATION, notificationIntent, 0);
        Log.d("SRV", "Service startForeground");
        Intent shutDown=new Intent(this, PrinterService.class);
        shutDown.putExtra("stop",true);
        PendingIntent shutdownIntent=PendingIntent.getService(this, NOTIFICATION, shutDown, 0);
        createNotification(pendingIntent, shutdownIntent);
    }
    
    /**
     * The custom layout is kept in mNotificationView and the built notification in not, so
     * updateNotification can change the views and post the same object again.
     */
    private void createNotification(PendingIntent pendingIntent, PendingIntent shutIntent){
        mNotificationView = new RemoteViews(this.getPackageName(), R.layout.notification);

        mNotificationView.setOnClickPendingIntent(R.id.close_img, shutIntent);

        notb = new Notification.Builder(this)
                .setContentTitle("Printer Connection")
                .setContentText("Connected")
                .setSmallIcon(R.drawable.notificationiconsmall)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setContent(mNotificationView);
        // required for API 26 (Android 8 Oreo) and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id has to be set on the builder before the notification is built below,
            // so initChannels runs first.
            initChannels(this);
        }
        // The same Notification object is used for startForeground and later re-posted by
        // updateNotification under the same NOTIFICATION id.
        not=notb.getNotification();
        // Send the notification.
        startForeground(NOTIFICATION, not);
    }

    /**
     * Creates the "Printer Service" channel without lights or vibration and points the builder at
     * it; creating a channel that already exists with the same id does not fail.
     */
    @TargetApi(26)
    private void initChannels(Context context) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence name = "Printer Service";
        String description = "Printer Service";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("Printer Service", name, importance);
        channel.setDescription(description);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
        notb.setChannelId("Printer Service");
    }

    /**
     * serviceCons is assigned here, before startPrinterCon, so the printer created later uses this
     * console. The web server, capture surface, log file and network receiver are each started
     * only when their preference is enabled.
     */
    public void onCreate() {
        super.onCreate();
        ctx=this;
        uihandler=new Handler();
        serviceCons=initConsole();
        Log.d("SRV","Service onCreate started this:"+hashCode());
        if (Settings.getPrefs(ctx,"webserver",false)) {
            try {
                // A failing surface setup is only logged so the web server still starts; if it
                // fails before surfaceCreated is set, takePhotoX refuses to capture.
                createSurfaceView();
            } catch (Exception e) {
                Log.e("SRV", "Create Surface View Failed ", e);
            }
        	wbe=new WebServer(ctx,mNotificationManager,this);
        	wbe.startThread();
        }
        if (Settings.getPrefs(ctx, "logfile", false) && fOut==null) {
            openLogFile();
        }
        if (Settings.getPrefs(ctx, "networkrec", false)) {
            // Callbacks called by NetworkPrinter for incoming jobs and remote commands; each
            // reports what it does through the service console.
            PrintReceiveListener prl=new PrintReceiveListener() {

                            // An incoming file is parsed and set as the current model only when no
                            // print runs; while printing it is rejected with a console message yet
                            // true is still returned. false comes back only when loading fails.
                            // With start set and a connection present, printing begins and a
                            // paused state is cleared.
                            public boolean printreceived(String name,InputStream in,boolean start,boolean autostart,int fileformat) {
                                if (!sio.isPrinting()) {
                                    cons.appendText("Receiving data over Network:"+name+" Flags:("+(start?"Start":"")+(autostart?"Save":"")+")");
                                    try {
                                        Model m=new Model(in, name,null);
                                        m.loadModel(in);
                                        m.analyze();
                                        Log.d("SRV","Model loaded:"+m.getGcodecount());

                                        sio.setModel(m, true);
                                    } catch (Exception e) {
                                        cons.appendText("Network receive failed:"+e.getMessage());
                                        e.printStackTrace();
                                        return false;
                                    }
                                    if (start) {
                                        if(sio.isConnected()) {
                                            if(!sio.isPrinting()) {
                                                try {
                                                    sio.printModel(null, null, false,0);
                                                    if(sio.isPause()) sio.togglePause();
                                                } catch (InterruptedException e) { e.printStackTrace(); }
                                            }
                                        }  else {
                                            cons.appendText("Network autostart failed, not connected");
                                        }
                                    }
                                } else {
                                    cons.appendText("Print running - Network connect rejected");
                                }
                                return true;
                            }

                            @Override
                            public boolean printrecv_executeGcode(String gcode) {
                                // The G-code line is built by GCodeFactory and queued; the queue
                                // call's result becomes the listener's result.
                                cons.appendText("NetReceiver Execute: "+gcode);
                                return sio.addToPrintQueue(GCodeFactory.getGCode(gcode,-900),true);
                            }

                            @Override
                            public boolean printrecv_setconnected(boolean connect) {
                                // Acts only when the requested state differs from the current one,
                                // so repeated connect or disconnect requests do nothing; the
                                // connect result code is not passed back.
                                if (connect && !sio.isConnected()) {
                                    cons.appendText("NetReceiver Connect ");
                                    doConnect2(false);
                                }else if (!connect && sio.isConnected()) {
                                    cons.appendText("NetReceiver Disconnect ");
                                    sio.disconnect();
                                }
                                return true;
                            }

                            @Override
                            public boolean printrecv_stopprint() {
                                // Ends the print through setPrintMode(false,true) and always
                                // reports success.
                                cons.appendText("NetReceiver Stop Print");
                                sio.setPrintMode(false,true);
                                return true;
                            }
            };
            toggleNetworkReceiver(prl);
        }
    }


    /**
     * Binding also creates the printer if needed, so an activity can bind without the service
     * having been started. Every bind returns the single PrinterBinder held in bind.
     */
    public IBinder onBind(Intent arg0) {
        Log.d("SRV","Service bind");
        isBound=true;
        if (sio==null) {
            startPrinterCon();
        }
        return bind;
    }
    public void onRebind(Intent intent) {
        Log.d("SRV","Service rebind");
        super.onRebind(intent);
    }
    public IBinder bind=new PrinterBinder();
    

    /**
     * Returning true asks the system to call onRebind, not onBind, on the next bind; isBound is
     * then set again by getSerialPrinter when the client registers its console.
     */
    public boolean onUnbind(Intent intent) {
        Log.d("SRV","Service unbind");
        isBound=false;
        clientCons=null;
        return true;
    }
    /**
     * The title is set only when the translated state text changes; the bar moves unless percent
     * is -1; the detail is rebuilt while printing and otherwise set only when it differs. Finally
     * the stored notification is posted again so the view changes appear.
     */
    private void updateNotification(int code, CharSequence detail, int percent) {
        CharSequence laststatestr=SimulatorUtils.getTranslation(ctx,code);
        Log.d("SRV","Update state notificATION:"+laststatestr+detail);
        if (!laststate.equals(laststatestr)) {
            mNotificationView.setTextViewText(R.id.notification_title, laststatestr);
            laststate=laststatestr;
        }
        // -1 leaves the bar as it is; any other value, such as 42, sets the bar to 42 of 100 and
        // is kept in lastpercent for the printing text.
        if (percent!=-1) {
            mNotificationView.setProgressBar(R.id.progess, 100,percent,false);
            lastpercent=percent;
        }

        if (detail!=null) {
                // 14 = print finished, 3 = print stopped
                if (code==14) {
                    detail=getString(R.string.printfinishedin,detail);
                } else if (code==3)
                    detail= getString(R.string.printstopped,detail);

                // While printing the text is rebuilt on every update, since the percent prefix may
                // have changed. Example: lastpercent 42 and detail "00:10" give "42", then the
                // translated completed/remaining phrase, then "00:10".
                if (sio!=null && sio.isPrinting()) {
                    tmpstr.setLength(0);
                    tmpstr.append(lastpercent);
                    tmpstr.append(ctx.getString(R.string._completed_time_remaining_));
                    tmpstr.append(detail);
                    lastdetail=tmpstr.toString();
                    mNotificationView.setTextViewText(R.id.notification_text, lastdetail);
                } else if (!lastdetail.equals(detail)){
                    mNotificationView.setTextViewText(R.id.notification_text, detail);
                    lastdetail=detail;
                }
        }
        // notify errors are caught and logged so a notification problem cannot break the printer
        // callback that triggered the update.
        if(mNotificationManager!=null) {
            try {
                mNotificationManager.notify(NOTIFICATION, not);
            } catch (RuntimeException e) {
                Log.w("SIM", "Notification notify failed"+e);
            }
        } else {
            Log.w("SIM", "Notification Manager is null");
        }

    }
    
    /**
     * finishtone holds a ringtone URI string; an empty value means no sound, and a URI that
     * resolves to no ringtone yields null and is skipped.
     */
    private void playSound() {
        String tonestr=Settings.getPrefs(ctx,"finishtone","");
        Log.d("Serial", "tonestr:"+tonestr);
        if (tonestr!=null&&tonestr.length()!=0){
            Uri notification = Uri.parse(tonestr);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            Log.d("Serial", "tone:"+r);
            if (r!=null)
                r.play();
        }
    }
    
    /**
     * Loads, analyzes and installs a G-code file as the current model. An IOException from loading
     * goes to the caller; an interrupt while setting the model is only logged.
     */
    public void loadModel(String filename) throws IOException {
        Model m=new Model(filename);
        m.loadModel();
        m.analyze();
        Log.d("SRV","Model loaded:"+m.getGcodecount());

        try {
            sio.setModel(m, true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Needs the capture surface. If a shot is already running it only schedules the camera release
     * in 1 s, which also clears takingPicture so a stuck capture resets. Otherwise it cancels
     * pending releases, opens the camera if needed and waits 500 ms for the preview before
     * shooting.
     */
    public void takePhotoX() {
        serviceCons.appendText("Take Picture...");
        if (!surfaceCreated) {
            Log.e("SIM","No surface holder created");
            return;
        }
        if (takingPicture) {
            Log.d("SIM", "Skip...picture already in the works. but reset takepicture");
            uihandler.postDelayed(closeCam, 1000);
            return;
        }
        uihandler.removeCallbacks(closeCam);
        if(camera==null) {
            openCamera();
            try {
                // Blocks the calling thread for 500 ms so the newly started preview runs before
                // takePicture.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        takePicture();
    }
    /**
     * Asynchronous: takePicture returns at once, and the callback decodes the frame, re-encodes it
     * as JPEG at quality 100 and overwrites GcodePrintr2.jpg in the app directory. Then the
     * preview restarts and the camera is set to close after 15 s, so shots within that window
     * reuse the open camera.
     */
    public void takePicture() {
        Log.d("SIM","runtakePicture");
        // Copied to a local so a closeCamera that nulls the field in between cannot cause a null
        // dereference between the check and the call.
        Camera c=camera;
        if (c==null) return;
        takingPicture=true;
        try {
            c.takePicture(null, null, new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera cam) {
                    Log.i("SIM", "imageTaken");
                    Bitmap b=decodeBitmap(data);
                    ByteArrayOutputStream bos=new ByteArrayOutputStream();
                    // If decoding fails, bos stays empty and a zero-length file is written.
                    if (b!=null)
                        b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] jpegData=bos.toByteArray();
                    FileOutputStream fo;
                    File f= SimulatorUtils.getAppDirectory(ctx, "GcodePrintr2.jpg");
                    try {
                        fo = new FileOutputStream(f);
                    } catch (FileNotFoundException e) {
                        Log.e("SIM","FileNotFoundException",e);
                        return;
                    }
                    try {
                        fo.write(jpegData);
                    } catch (IOException e) {
                        Log.e("SIM","fo.write::PictureTaken",e);
                    }
                    try {
                        fo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (b!=null) {
                        b.recycle();
                    }
                    cam.startPreview();
                    uihandler.postDelayed(closeCam, 15000);
                    takingPicture=false;
                }
            });
        } catch (Exception e) {
            // Any failure while starting the capture releases the camera at once, which also
            // clears takingPicture.
            Log.e("SIM","Camera failed:"+e);
            closeCamera();
        }
    }
    /**
     * Can be called repeatedly: with no camera open it only clears takingPicture. Errors from
     * stopPreview or release are swallowed.
     */
    public void closeCamera() {
        Log.d("SIM", "Close Camera");
        try {
            Camera c=camera;
            if (c != null) {
                c.stopPreview();
                camera.release();
                camera=null;
            }
        } catch (Exception e) { }
        takingPicture=false;
    }

    /**
     * Uses an off-screen SurfaceTexture as the preview target for openCamera. The SurfaceView is
     * not added to a window here, so surfaceCreated is set directly instead of waiting for the
     * callback; the holder callback still updates the flag if surface events occur.
     */
    public void createSurfaceView() {
        Log.i("SIM", "Create Surface");
        surfaceCreated=false;
        SurfaceView surfaceView = new SurfaceView(ctx);
        surtxt=new SurfaceTexture(10);
        holder = surfaceView.getHolder();
        surfaceCreated=true;
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
            }
            public void surfaceCreated(SurfaceHolder arg0) {
                Log.d("SIM", "Surface created");
                surfaceCreated=true;
            }

            public void surfaceDestroyed(SurfaceHolder arg0) {
                Log.d("SIM", "Surface destroyed");
                surfaceCreated=false;
            }
        });
    }

    /**
     * Attaches a 1x1 SurfaceView as an overlay window and relies on the surfaceCreated callback to
     * enable capture. The overlay type depends on API level: TYPE_APPLICATION_OVERLAY from 26,
     * TYPE_PHONE below.
     */
    public void createSurfaceViewOld() {
        Log.i("SIM", "Create Surface");
        surfaceCreated=false;
        SurfaceView surfaceView = new SurfaceView(ctx);
        holder = surfaceView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
            }
            public void surfaceCreated(SurfaceHolder arg0) {
                Log.d("SIM", "Surface created");
                surfaceCreated=true;
            }

            public void surfaceDestroyed(SurfaceHolder arg0) {
                Log.d("SIM", "Surface destroyed");
                surfaceCreated=false;
            }
        });
        android.provider.Settings.canDrawOverlays(this);
        int type=0;
        if(version()>=26) {
            Log.i("SIM", "Application Overlay "+version());
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            Log.i("SIM", "Phone Overlay "+version());
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, type, 0, 0);
        wm.addView(surfaceView,params);
        if (closeCam==null) {
            // Fallback release task that logs and closes the camera; it is created only when
            // closeCam is null.
            closeCam=new Runnable() {
                @Override
                public void run() {
                    Log.i("SIM", "Close Cam delayed");
                    closeCamera();
                }
            };
        }
    }

    /**
     * Opens the camera, points its preview at surtxt and starts the preview, since takePicture
     * needs a running preview. Index 0 is used when exactly one camera exists, Camera.open()
     * otherwise. Exposure goes to its maximum, and night scene mode is set when supported. Any
     * exception releases the camera and leaves camera null.
     */
    private void openCamera() {
        Log.i("SIM", "OpenCam");
        try {

            int numcam=Camera.getNumberOfCameras();
            if (numcam==0) {
                Log.i("SIM", "No Camera found");
            } else if (numcam==1)
                camera = Camera.open(0);
            else
                camera = Camera.open();
            // Camera.open() returns null when there is no back-facing camera, and zero cameras
            // leave camera null, so both end here.
            if (camera!=null) {
                Log.i("SIM", "Opened camera");
            } else {
                Log.w("SIM", "Opened NOT camera"+ Camera.getNumberOfCameras());
                return;
            }
            try {
                camera.setPreviewTexture(surtxt);
            } catch (IOException e) {
                Log.w("SIM", "Opened NOT camera"+ Camera.getNumberOfCameras());
                takingPicture=false;
                return;
            }
            camera.startPreview();
            Log.i("SIM", "Started preview");
            Camera.Parameters p = camera.getParameters();

            List<String> scenes = p.getSupportedSceneModes();
            Log.d("SIM", "scenes"+scenes);
            p.setExposureCompensation(p.getMaxExposureCompensation());
            if (scenes!=null&&scenes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
                Log.d("SIM", "set night scene");
                p.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
            }
            camera.setParameters(p);

        } catch (Exception e) {
            if (camera!=null) {
                camera.release();
                camera=null;
            }
            Log.w("SIM", "Excpetion:"+e);
        }

    }


    /**
     * The receiver counts as enabled exactly while netp is non-null.
     */
    public boolean isNetworkReceiverEnabled() {
        return netp!=null;
    }

     /**
      * Toggle: with no receiver running it starts one with the given listener and records
      * networkIP; with one running it stops it and ignores prl, which is why onDestroy passes
      * null. false comes back only when starting fails, and then netp is cleared so the next call
      * tries again.
      */
     public boolean toggleNetworkReceiver(PrintReceiveListener prl) {
        if (netp==null) {
            String error = null;
            try {
                Log.d("SIM", "Toggle Network receiver");
                netp=new NetworkPrinter();
                netp.startPrintReceiver(prl);
                Log.d("SIM", "Toggle Network receiver 2");
                String ip=SimulatorUtils.getNetworkIP(ctx);
                String status=netp.getConnectionStatus();
                Log.d("SIM", status);
                // A status beginning with "Failed" is treated as an error even though no exception
                // was thrown.
                if (status != null && status.startsWith("Failed")) error=status;
                else {
                    if (this.cons!=null) {
                        this.cons.appendText("Listen on network: " + ip + " port 53232");
                    }
                    networkIP=ip;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error=e.getMessage();
            }
            if (error!=null) {
                netp=null;
                if (this.cons!=null) {
                    this.cons.appendText("Listen on network port 53232 failed: " + error);
                }
                return false;
            }
        } else {
            netp.stopPrintReceiver();
            netp=null;
            networkIP=null;
        }
        return true;
    }

    /**
     * One-shot capture: attaches a 1x1 TYPE_PHONE window, opens the camera once the surface
     * exists, waits 1 s, takes one picture into GcodePrintr.jpg and releases the camera right
     * after, so every call opens and closes the camera.
     */
    public void takePhotoOLD() {
        Log.i("SIM", "Take Photo");
        takingPicture=false;

        SurfaceView surfaceView = new SurfaceView(ctx);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i("SIM", "Surface created");
                Camera c=null;
                try {

                    int numcam=Camera.getNumberOfCameras();
                    if (numcam==0) {
                        Log.i("SIM", "No Camera found");
                    } else if (numcam==1)
                        c = Camera.open(0);
                    else
                        c = Camera.open();
                    if (c!=null) {
                        Log.i("SIM", "Opened camera");
                    } else {
                        Log.w("SIM", "Opened NOT camera"+ Camera.getNumberOfCameras());
                        takingPicture=false;
                        return;
                    }
                    try {
                    	c.setPreviewDisplay(surfaceHolder);
                    } catch (IOException e) {
                        Log.w("SIM", "Opened NOT camera"+ Camera.getNumberOfCameras());
                        takingPicture=false;
                        return;
                    }
                    c.startPreview();
                    Log.i("SIM", "Started preview");
                    Camera.Parameters p = c.getParameters();
                    
                    List<String> scenes = p.getSupportedSceneModes();
                    Log.d("SIM", "scenes"+scenes);
                    p.setExposureCompensation(p.getMaxExposureCompensation());
                    if (scenes!=null&&scenes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
                    	Log.d("SIM", "set night scene");
                        p.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                    }
                    c.setParameters(p);

                    final Camera cam=c;
                    // The 1 s delay on uihandler lets the preview run before the shot.
                    uihandler.postDelayed(new Runnable() {
						@Override
						public void run() {
	                        try {
		                        Log.d("SIM","runtakePicture");
		                        cam.takePicture(null, null, new Camera.PictureCallback() {
		                            public void onPictureTaken(byte[] data, Camera cam) {
		                                Log.i("SIM", "imageTaken");
		                                Bitmap b=decodeBitmap(data);
		                                ByteArrayOutputStream bos=new ByteArrayOutputStream();
		                                if (b!=null) 
		                                	b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		                                byte[] jpegData=bos.toByteArray();
		                                FileOutputStream fo;
		                                File f= SimulatorUtils.getAppDirectory(ctx, "GcodePrintr.jpg");
		                                try { 
		                                	fo = new FileOutputStream(f);
		                                } catch (FileNotFoundException e) {
		                                	Log.e("SIM","FileNotFoundException",e);
		                                	return;
		                                }
		                                try {
											fo.write(jpegData);
		                                } catch (IOException e) {
		                                	Log.e("SIM","fo.write::PictureTaken",e);
										}
		                                try {
											fo.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
		                                // cam here is the callback parameter, which hides the
		                                // outer final cam of the same name.
		                                if (cam!=null) {
		                                	cam.stopPreview();
		                                	cam.release();
		                                }
		                                Log.d("SIM", "Image Taken !");
		                                if (b!=null) {
		                                	b.recycle();
				                            System.gc();
		                                }
		                                takingPicture=false;
		                            }
		        				});
	                        } catch (Exception e) {
	                        	Log.e("SIM","Camera failed:"+e);
	                        	if (cam!=null) cam.release();
	                        	takingPicture=false;
	                        }
						}

    		        },1000);
                    
                                        
                } catch (Exception e) {
                    if (c!=null) {
                        c.release();
                    }
                	Log.w("SIM", "Excpetion:"+e);
                    takingPicture=false;
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_PHONE, 0, 0);
        wm.addView(surfaceView,params);
    }

	/**
	 * Decodes encoded image bytes into a Bitmap with a 32 KiB temp buffer; returns null for null
	 * data, and BitmapFactory also returns null for bytes it cannot decode.
	 */
	public static Bitmap decodeBitmap(byte[] data) {
    	Bitmap bitmap = null;
        BitmapFactory.Options bfOptions=new BitmapFactory.Options();
        bfOptions.inDither=false;                     //Disable Dithering mode
        bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
        bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
        bfOptions.inTempStorage=new byte[32 * 1024]; 

        if(data != null)
            bitmap=BitmapFactory.decodeByteArray(data, 0, data.length,bfOptions);
        return bitmap;
    }

    /**
     * Opens gcodesimlog.txt in the app directory without append mode, so earlier content is
     * overwritten, and writes the version line first. If the file cannot be opened, fOut stays
     * null and file logging is skipped.
     */
    private void openLogFile() {
        File logFile=SimulatorUtils.getAppDirectory(ctx,"gcodesimlog.txt");
        String version=getAppVersion();
        try {
            FileOutputStream fWriter = new FileOutputStream(logFile);
            fOut =   new BufferedOutputStream(fWriter);
            fOut.write(version.getBytes());
            fOut.flush();
            Log.d("SIM","Log file successfully opened");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Normally returns the app name, " v", the versionName and a newline; if the package lookup
     * fails, only the app name is returned, with no newline.
     */
    public String getAppVersion() {
        String version="Version Unknown\n";
        try {
            version=getString(R.string.app_name);
            PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(),0);
            version=version+" v"+pInfo.versionName+"\n";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * SDK level used by the overlay type choice in createSurfaceViewOld.
     */
    private static int version() { return Build.VERSION.SDK_INT; }

    /**
     * Delegates the license check to SimulatorUtils with the service context.
     */
    public boolean hasLicense() {
        return SimulatorUtils.hasValidLicense(ctx);
    }

}
