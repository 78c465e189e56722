/*
 * Tests USB OTG mode on Robolectric's USB shadows. plugIn builds a device description and
 * registers it as attached. The first test checks the dialogs and return code for no device and
 * for an unsupported one. The second connects a CDC data device and plays the printer through the
 * shadow connection's outgoing and incoming streams, answering in whole 64-byte packets.
 */
package de.velnelix.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import de.velnelix.gcodes.GCodeFactory;
import de.velnelix.gcodesimulator.SimulatorActivity;
import de.velnelix.gcodesimulator.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class OTGTest extends ServiceTestBase {
    /** A USB device with one interface of the class given, holding a bulk IN and a bulk OUT endpoint of 64 bytes */
    static void plugIn(int ifclass) {
        UsbInterface f=new UsbInterface(1, 0, "data", ifclass, 0, 0);
        // Bit 7 of an endpoint address sets the direction, so 0x81 is IN endpoint 1 and 0x02 is
        // OUT endpoint 2.
        f.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration c=new UsbConfiguration(1, "c", 0, 0);
        c.setInterfaces(new Parcelable[] {f});
        UsbDevice d=new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x42, 2, 0, 0, "m", "p", "1", new UsbConfiguration[] {c}, "s",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String pkg) { return "s"; }
                });
        // The second argument grants permission for the device in the shadow USB manager.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
    }

    static boolean shown(String message) {
        // Looks only at the latest dialog, and matches by prefix so the message may continue.
        return ShadowAlertDialog.getLatestAlertDialog()!=null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message);
    }

    @Test
    public void missingOrUnsupportedDeviceIsReported() throws Exception {
        start("");
        Start.launch(sc);
        Start.waitFor(() -> shown("No printer found"));
        plugIn(UsbConstants.USB_CLASS_MASS_STORAGE);
        // A mass-storage interface isn't accepted: doConnect2 returns -3 and a different dialog
        // follows.
        assertEquals(-3, sc.get().doConnect2(true));
        Start.waitFor(() -> shown("No supported printer found"));
    }

    @Test
    public void cdcDeviceSendsLineByLine() throws Exception {
        plugIn(UsbConstants.USB_CLASS_CDC_DATA);
        // The device is plugged in before the service starts, so doConnect2 finds it straight
        // away.
        assertEquals(0, start("tempwatch=0").doConnect2(false));
        final SimulatorActivity a=Start.launch(sc).get();
        ShadowUsbDeviceConnection usb=shadowOf(((OTG) PrinterService.sio.conn).usb);
        BufferedReader printer=new BufferedReader(new InputStreamReader(usb.getOutgoingDataStream()));
        PrinterService.sio.addToPrintQueue(GCodeFactory.getGCode("G28", -900), false);
        PrinterService.sio.addToPrintQueue(GCodeFactory.getGCode("G1 X10", -900), false);
        assertEquals("G28", printer.readLine());
        // This wait shows nothing more is sent until the printer answers.
        Thread.sleep(200);
        assertEquals(0, usb.getOutgoingDataStream().available());
        byte[] packet=new byte[64];
        // The answer fills one full 64-byte packet: the 18 bytes of "ok T:190.0 /200.0\n", then 46
        // newlines.
        Arrays.fill(packet, (byte) '\n');
        System.arraycopy("ok T:190.0 /200.0\n".getBytes(), 0, packet, 0, 18);
        usb.writeIncomingData(packet);
        assertEquals("G1 X10", printer.readLine());
        Start.waitFor(() -> Start.console(a).contains("T:190.0 /200.0"));
    }
}
