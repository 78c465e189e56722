package de.velnelix.gcodesimulator;

import android.content.Context;

import de.velnelix.stubs.LicenseServer;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class SimulatorUtils {
    /** State codes (and detail codes) that SerialPrinter reports, to their text */
    public static CharSequence getTranslation(Context ctx, int code) {
        int id;
        switch (code) {
            case 0: id=R.string.state_notconnected; break;
            case 1: id=R.string.state_connected; break;
            case 2: id=R.string.state_printing; break;
            case 3: id=R.string.state_stopped; break;
            case 4: id=R.string.state_paused; break;
            case 14: id=R.string.state_finished; break;
            case 15: id=R.string.state_pleaseconnect; break;
            default: return String.valueOf(code);
        }
        return ctx.getString(id);
    }

    public static File getAppDirectory(Context ctx, String name) {
        return new File(ctx.getFilesDir(), name);
    }

    public static String getNetworkIP(Context ctx) {
        try {
            for (NetworkInterface ni:Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a:Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    public static boolean hasValidLicense(Context ctx) {
        return LicenseServer.check(ctx.getPackageName());
    }
}
