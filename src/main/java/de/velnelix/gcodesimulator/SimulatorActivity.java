package de.velnelix.gcodesimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import de.velnelix.Temperature;
import de.velnelix.print.ConsoleIf;
import de.velnelix.print.PrinterService;
import de.velnelix.print.ReceiveBuffer;
import de.velnelix.print.SerialPrinter;

/** The launcher: binds PrinterService and shows its console and dialogs */
public class SimulatorActivity extends Activity implements ConsoleIf {
    TextView console;
    SerialPrinter sio;

    ServiceConnection sc=new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            PrinterService.PrinterBinder b=(PrinterService.PrinterBinder) binder;
            final PrinterService srv=b.getPrinterService();
            sio=b.getSerialPrinter(SimulatorActivity.this);
            if (!sio.isConnected()) {
                new Thread() {
                    public void run() {
                        srv.doConnect2(true);
                    }
                }.start();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        console=new TextView(this);
        ScrollView sv=new ScrollView(this);
        sv.addView(console);
        setContentView(sv);
        Intent i=new Intent(this, PrinterService.class);
        startService(i);
        bindService(i, sc, BIND_AUTO_CREATE);
    }

    protected void onDestroy() {
        unbindService(sc);
        super.onDestroy();
    }

    private void show(final CharSequence text) {
        runOnUiThread(new Runnable() {
            public void run() {
                console.append(text);
            }
        });
    }

    public void appendText(CharSequence... msg) { show(TextUtils.concat(TextUtils.concat(msg), "\n")); }
    public void appendTextNoCR(CharSequence... msg) { show(TextUtils.concat(msg)); }
    public void log(String who, String msg) { appendText(who, ": ", msg); }
    public void log(String who, String msg, ReceiveBuffer rb) { if (msg!=null) log(who, msg); }
    public void updateState(int code, CharSequence detail, int percent) {
        appendText(SimulatorUtils.getTranslation(this, code), detail!=null?" "+detail:"", percent>0?" "+percent+"%":"");
    }
    public void updateState(int code, int detail, int percent) { updateState(code, SimulatorUtils.getTranslation(this, detail), percent); }
    public void setTemp(Temperature temp) { appendText(temp.toString()); }
    public void setPrinting(boolean onoff) { }
    public boolean hasWakeLock() { return false; }
    public void setWakeLock(boolean enable) { }

    public void clearConsole() {
        runOnUiThread(new Runnable() {
            public void run() {
                console.setText("");
            }
        });
    }

    public void showMessageDialog(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(SimulatorActivity.this).setMessage(Html.fromHtml(msg))
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public int chooseDialog(final String[] items, final String[] values, final int checkeditem) {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(SimulatorActivity.this).setSingleChoiceItems(items, checkeditem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, final int which) {
                        d.dismiss();
                        new Thread() {
                            public void run() {
                                sio.connectTo(values[which]);
                            }
                        }.start();
                    }
                }).show();
            }
        });
        return -1;
    }
}
