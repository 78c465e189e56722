package de.velnelix.print;

import android.util.Log;

import de.velnelix.Model;
import de.velnelix.Temperature;
import de.velnelix.gcodes.GCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * The print engine: sends queued codes and the model one at a time, each after the printer's ok.
 * States: 0 not connected, 1 connected, 2 printing, 3 print stopped, 4 paused, 14 print finished
 */
public class SerialPrinter {
    static final int OK=-1, TIMEOUT=-2;
    ConsoleIf cons;
    String name;
    PrinterConnection conn;
    public boolean cnc=false;
    boolean debug, strict=true, checksum, homexyfinish, homexypause, resetoninit;
    int tempwatch=10000, timeout=10000, movespeed, extspeed;
    float stepsize=1;
    volatile boolean connected, printing, pause;
    Model model;
    int printpos, lastpercent;
    long printstart;
    final LinkedBlockingDeque<GCode> queue=new LinkedBlockingDeque<GCode>();
    volatile Thread sender;
    // what the printer answered to the line in flight (guarded by this)
    int oks, resend, lineno;
    StringBuilder answer=new StringBuilder(), partial=new StringBuilder();
    HashMap<Integer, String> hist=new HashMap<Integer, String>();

    public SerialPrinter(ConsoleIf cons, String name) {
        this.cons=cons;
        this.name=name;
    }

    public int connect(PrinterConnection c, int baud) {
        if (connected) disconnect();
        conn=c;
        int res=c.open(baud);
        if (res==0) opened();
        return res;
    }

    public int connectTo(String device) {
        if (conn==null) return -1;
        int res=conn.connectTo(device);
        if (res==0 && !connected) opened();
        return res;
    }

    private void opened() {
        lineno=-1;
        hist.clear();
        queue.clear();
        if (checksum) queue.add(new GCode("M110 N0", -900));
        connected=true;
        sender=new Thread(name+"Sender") {
            public void run() {
                sendLoop();
            }
        };
        sender.start();
        cons.updateState(1, conn.getClass().getSimpleName(), 0);
    }

    public void disconnect() {
        if (printing) setPrintMode(false, true);
        boolean was=connected;
        connected=false;
        if (conn!=null) conn.close();
        synchronized (this) {
            notifyAll();
        }
        if (was) cons.updateState(0, 15, 0);
    }

    private void sendLoop() {
        long lasttemp=System.currentTimeMillis();
        try {
            while (connected && sender==Thread.currentThread()) {
                GCode c;
                if (!cnc && tempwatch>0 && System.currentTimeMillis()-lasttemp>=tempwatch) {
                    lasttemp=System.currentTimeMillis();
                    c=new GCode("M105", -900);
                } else if ((c=queue.poll())==null) {
                    c=next();
                }
                if (c==null) c=queue.poll(50, TimeUnit.MILLISECONDS);
                if (c!=null) send(c);
            }
        } catch (IOException e) {
            if (connected) {
                cons.appendText("Connection lost: "+e.getMessage());
                disconnect();
            }
        } catch (InterruptedException e) {
            Log.d("Serial", "Sender interrupted");
        }
    }

    /** @return the next code of the model, null when not printing, paused or done */
    private synchronized GCode next() {
        if (!printing || pause) return null;
        List<GCode> codes=model.getCodes();
        if (printpos>=codes.size()) {
            if (homexyfinish) queue.add(new GCode("G28 X Y", -900));
            setPrintMode(false, false);
            return null;
        }
        GCode c=codes.get(printpos++);
        int percent=printpos*100/codes.size();
        if (percent!=lastpercent) {
            lastpercent=percent;
            cons.updateState(2, remaining(), percent);
        }
        return c;
    }

    private String remaining() {
        int size=model.getCodes().size();
        return time(printpos==0?0:(System.currentTimeMillis()-printstart)*(size-printpos)/printpos);
    }

    static String time(long ms) {
        long s=ms/1000;
        return String.format("%d:%02d:%02d", s/3600, s/60%60, s%60);
    }

    /** Sends a code until the printer takes it: again on a resend request, and on a timeout in strict mode */
    private void send(GCode c) throws IOException, InterruptedException {
        String line=c.code;
        if (checksum) {
            line="N"+(++lineno)+" "+line;
            int cs=0;
            for (char ch:line.toCharArray()) cs^=ch;
            line+="*"+cs;
            hist.put(lineno, line);
            hist.remove(lineno-100);
        }
        int n=lineno, r=transmit(line);
        while (connected && (r!=OK || n<lineno)) {
            if (r==TIMEOUT) {
                cons.appendText("Timeout, "+(strict?"sending again: ":"going on after: ")+line);
                if (!strict) break;
            }
            if (r>=0 && hist.containsKey(r)) n=r;
            else if (r==OK) n++;
            r=transmit(checksum?hist.get(n):line);
        }
        if (c.reply!=null) {
            try {
                c.reply.write(answer.toString().getBytes());
                c.reply.flush();
            } catch (IOException e) {
                c.reply=null;
            }
        }
    }

    /** @return OK, TIMEOUT, or the line number the printer asks for again */
    private int transmit(String line) throws IOException, InterruptedException {
        synchronized (this) {
            oks=0;
            resend=-1;
            answer.setLength(0);
        }
        if (debug) cons.log("SEND", line);
        conn.write(line);
        synchronized (this) {
            long end=System.currentTimeMillis()+timeout;
            for (long w=timeout; oks==0 && connected && w>0; w=end-System.currentTimeMillis()) wait(w);
            return oks==0?TIMEOUT:resend>=0?resend:OK;
        }
    }

    /** What the printer sent: split into lines, ok, resend requests and temperatures */
    void received(ReceiveBuffer rb) {
        if (debug) cons.log("RECV", null, rb);
        synchronized (this) {
            partial.append(new String(rb.array, 0, rb.len));
            for (int nl=partial.indexOf("\n"); nl>=0; nl=partial.indexOf("\n")) {
                String line=partial.substring(0, nl).trim();
                partial.delete(0, nl+1);
                answer.append(line).append('\n');
                if (line.contains("T:")) cons.setTemp(new Temperature(line));
                if (line.startsWith("Resend:")) resend=Integer.parseInt(line.substring(7).trim());
                else if (line.startsWith("ok")) {
                    oks++;
                    notifyAll();
                }
            }
        }
    }

    public void setModel(Model m, boolean announce) throws InterruptedException {
        model=m;
        if (announce) cons.appendText("Model "+m.getName()+" loaded: "+m.getGcodecount()+" codes");
    }

    /** Prints a model (null: the one set) from the code at startline, paused or not */
    public void printModel(Model m, String jobname, boolean paused, int startline) throws InterruptedException {
        if (m!=null) model=m;
        if (model==null || !connected) {
            cons.appendText("Please connect and load a model first!");
            return;
        }
        cons.appendText("Printing "+(jobname!=null?jobname:model.getName()));
        printpos=startline;
        pause=paused;
        setPrintMode(true, false);
    }

    /** Starts a print, or ends it: stopped by the user, or finished */
    public synchronized void setPrintMode(boolean on, boolean byuser) {
        if (on) {
            printstart=System.currentTimeMillis();
            lastpercent=-1;
            printing=true;
            cons.setPrinting(true);
            return;
        }
        if (!printing) return;
        printing=false;
        pause=false;
        cons.updateState(byuser?3:14, time(System.currentTimeMillis()-printstart), byuser?-1:100);
        cons.setPrinting(false);
    }

    public synchronized void togglePause() {
        pause=!pause;
        if (!printing) return;
        if (pause) {
            if (homexypause) queue.add(new GCode("G28 X Y", -900));
            cons.updateState(4, null, -1);
        } else {
            cons.updateState(2, remaining(), lastpercent);
        }
    }

    public boolean addToPrintQueue(GCode c, boolean front) {
        if (c==null || !connected) return false;
        if (front) queue.addFirst(c);
        else queue.addLast(c);
        return true;
    }

    public ConsoleIf getConsole() { return cons; }
    public boolean isConnected() { return connected; }
    public boolean isPrinting() { return printing; }
    public boolean isPause() { return pause; }
    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug=debug; }
    public void setTempWatchIntervall(int ms) { tempwatch=ms; }
    public void setMovespeed(int move, int ext) { movespeed=move; extspeed=ext; }
    public void setStepSize(float step) { stepsize=step; }
    public void setTimeout(int ms) { timeout=ms; }
    public void setResetoninit(boolean reset) { resetoninit=reset; }
    public boolean isResetoninit() { return resetoninit; }
    public void setHomeXYfinish(boolean home) { homexyfinish=home; }
    public void setHomeXYPause(boolean home) { homexypause=home; }
    public void setStrictMode(boolean strict) { this.strict=strict; }
    public void setChecksumEnabled(boolean on) { checksum=on; }
}
