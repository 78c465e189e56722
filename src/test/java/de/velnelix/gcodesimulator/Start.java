/*
 * Runs the app under Robolectric from a plain JVM. prefs writes settings, service builds and
 * starts PrinterService, and launch binds that instance and sets up SimulatorActivity. waitFor
 * drives the main looper until a condition holds. The other tests build on these helpers; run is a
 * manual entry point that echoes the console to standard output for the chosen time.
 */
package de.velnelix.gcodesimulator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.velnelix.print.PrinterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

/** The README's start, not in the test run: -Dprefs=key=value,... as settings, the console for -Dseconds=N (60) */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Puts key=value,... into the default SharedPreferences */
    public static void prefs(String prefs) {
        // All values are stored as strings; e.g. "connectmode=2,tempwatch=0" stores connectmode
        // "2" and tempwatch "0".
        SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String kv:prefs.split(",")) {
            int i=kv.indexOf('=');
            // i>0 skips pieces with no '=' or a leading one, so "" or "=x" store nothing. Only the
            // first '=' splits, so the value keeps any later ones.
            if (i>0) e.putString(kv.substring(0, i), kv.substring(i+1));
        }
        // commit writes at once, so the settings are in place when the service is created right
        // after.
        e.commit();
    }

    /** Puts the settings, then creates and starts PrinterService as Android would */
    public static ServiceController<PrinterService> service(String settings) {
        prefs(settings);
        return Robolectric.buildService(PrinterService.class).create().startCommand(0, 1);
    }

    /** Binds the service as Android would and launches SimulatorActivity */
    public static ActivityController<SimulatorActivity> launch(ServiceController<PrinterService> sc) {
        Application app=RuntimeEnvironment.getApplication();
        Intent bind=new Intent(app, PrinterService.class);
        // Registers the service's own binder, so a bindService call for PrinterService gets this
        // running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrinterService.class), sc.get().onBind(bind));
        return Robolectric.buildActivity(SimulatorActivity.class).setup();
    }

    public static String console(SimulatorActivity a) {
        return a.console.getText().toString();
    }

    /** Turns the main looper until the condition holds; fails after 10 s */
    public static void waitFor(Callable<Boolean> c) throws Exception {
        // 500 rounds of about 20 ms each give the 10 s limit. The condition is checked before each
        // round, so one already true returns at once.
        for (int i=0; !c.call(); i++) {
            assertTrue("timed out", i<500);
            // Idling the main looper runs posted work, such as console updates, that the condition
            // may be waiting on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        ServiceController<PrinterService> sc=service(System.getProperty("prefs", ""));
        ActivityController<SimulatorActivity> ac=launch(sc);
        long end=System.currentTimeMillis()+1000L*Integer.getInteger("seconds", 60);
        // shown counts the characters already printed, so each 100 ms pass prints only the text
        // added since.
        for (int shown=0; System.currentTimeMillis()<end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            CharSequence t=ac.get().console.getText();
            System.out.print(t.subSequence(shown, t.length()));
            shown=t.length();
        }
        ac.destroy();
        sc.destroy();
    }
}
