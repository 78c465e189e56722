/*
 * Tests Bluetooth connection mode on Robolectric's Bluetooth shadows. start switches the adapter
 * on or off, pairs the given devices, and starts the service. The shadow socket stands in for the
 * printer: its output sink holds what was sent, and its input feeder delivers answers. The tests
 * cover picking from the chooser dialog, connecting through the web call, and the code returned
 * with the adapter off.
 */
package de.velnelix.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import de.velnelix.gcodesimulator.SimulatorActivity;
import de.velnelix.gcodesimulator.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

public class BluetoothTest extends ServiceTestBase {
    /**
     * Index 16 is the last digit, so start names these "Printer 1" and "Printer 2".
     */
    static final String A="00:11:22:33:44:01", B="00:11:22:33:44:02";
    PrinterService start(boolean on, String... devices) {
        BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        HashSet<BluetoothDevice> bonded=new HashSet<BluetoothDevice>();
        for (String d:devices) {
            BluetoothDevice dev=adapter.getRemoteDevice(d);
            shadowOf(dev).setName("Printer "+d.charAt(16));
            bonded.add(dev);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return start("connectmode=1,tempwatch=0");
    }

    static BluetoothSocket socket() {
        // Returns the socket the current connection opened, taken from its link field.
        return (BluetoothSocket) PrinterService.sio.conn.link;
    }

    @Test
    public void chosenDevicePrints() throws Exception {
        final PrinterService svc=start(true, A, B);
        final SimulatorActivity a=Start.launch(sc).get();
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()!=null);
        AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, d.getListView().getCount());
        // Bonded devices come from a HashSet, so list order isn't fixed; the item is chosen by its
        // label so device B is picked at either position.
        shadowOf(d).clickOnItem(d.getListView().getItemAtPosition(1).equals("Printer 2")?1:0);
        Start.waitFor(() -> Start.console(a).contains("Bluetooth connected to "+B));
        svc.loadModel(gcode("G28\nG1 X10\n"));
        PrinterService.sio.printModel(null, null, false, 0);
        BufferedReader printer=new BufferedReader(new InputStreamReader(shadowOf(socket()).getOutputStreamSink()));
        // Only G28 is sent until the printer answers; the ok fed next releases G1 X10, so each
        // readLine sees exactly one line.
        assertEquals("G28", printer.readLine());
        shadowOf(socket()).getInputStreamFeeder().write("ok T:190.0 /200.0 B:50.0 /60.0\n".getBytes());
        assertEquals("G1 X10", printer.readLine());
        Start.waitFor(() -> Start.console(a).contains("T:190.0 /200.0 B:50.0 /60.0"));
    }

    @Test
    public void webConnectListsDevices() {
        PrinterService svc=start(true, A, B);
        // An empty device name makes the service connect to the first listed device, as the log
        // check below confirms.
        assertEquals(0, svc.doWebConnect(""));
        assertEquals(new HashSet<String>(Arrays.asList(A, B)), new HashSet<String>(Arrays.asList(svc.getDeviceList())));
        assertTrue(svc.buffer.toString().contains("Bluetooth connected to "+svc.getDeviceList()[0]));
        String other=svc.getDeviceList()[1];
        ShadowBluetoothDevice.reset(); // the shadow has one socket for all devices; a real one is new each time
        assertEquals(0, svc.doWebConnect(other));
        // The buffer must end with this connect message followed by the prompt, so the second
        // connect was the last thing logged.
        assertTrue(svc.buffer.toString().endsWith("Bluetooth connected to "+other+"\n>"));
    }

    @Test
    public void noDeviceIsReported() {
        // With the adapter off, doConnect2 returns -2.
        assertEquals(-2, start(false, A).doConnect2(true));
    }
}
