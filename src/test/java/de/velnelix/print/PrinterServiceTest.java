/*
 * Tests PrinterService on the built-in simulated printer. The tests cover a full print with line
 * numbers, checksums and a log file, pause and stop during a long print, the temperature watch
 * reaching the console, and the error codes for bad connection settings. Each starts the service
 * through ServiceTestBase and checks laststate, lastdetail, the console or the log.
 */
package de.velnelix.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.velnelix.gcodes.GCodeFactory;
import de.velnelix.gcodesimulator.SimulatorActivity;
import de.velnelix.gcodesimulator.SimulatorUtils;
import de.velnelix.gcodesimulator.Start;

import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterServiceTest extends ServiceTestBase {
    @Test
    public void printsFileOnSimulatedPrinter() throws Exception {
        final PrinterService svc=start("connectmode=2,checksum=true,debug_checkbox=true,homexyfinish=true,logfile=true");
        final SimulatorActivity a=Start.launch(sc).get();
        Start.waitFor(() -> svc.laststate.equals("Connected"));
        svc.loadModel(gcode("; part\nG28\n\nG1 X10 ; move\nM104 S200\n"));
        PrinterService.sio.printModel(null, null, false, 0);
        // homexyfinish=true adds a final "G28 X Y" after the part, so seeing it means sending has
        // finished.
        Start.waitFor(() -> Start.console(a).contains("G28 X Y"));
        List<String> sent=new ArrayList<String>();
        // Collects what went to the printer from the console lines starting "SEND: ", with the
        // prefix removed.
        for (String l:Start.console(a).split("\n")) if (l.startsWith("SEND: ")) sent.add(l.substring(6));
        // With checksums on, an M110 first resets the numbering to 0. Each line then gets N, its
        // number and *checksum, and comment-only and blank lines are dropped.
        assertEquals(Arrays.asList("N0 M110 N0*125", "N1 G28*18", "N2 G1 X10*83", "N3 M104 S200*100", "N4 G28 X Y*22"), sent);
        assertEquals("Print finished", svc.laststate);
        assertTrue(svc.lastdetail.toString().startsWith("Print finished in 0:00:0"));
        // logfile=true writes gcodesimlog.txt in the app directory, with a header line and each
        // sent line.
        String log=new String(Files.readAllBytes(SimulatorUtils.getAppDirectory(svc, "gcodesimlog.txt").toPath()));
        assertTrue(log.startsWith("GCode Simulator v1.0\n"));
        assertTrue(log.contains(" SEND N2 G1 X10*83\n"));

        // A start command with the stop extra disconnects the printer and clears the
        // notifications.
        sc.withIntent(new Intent().putExtra("stop", true)).startCommand(0, 2);
        assertFalse(PrinterService.sio.isConnected());
        assertEquals(0, shadowOf((NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void pauseHoldsAndStopEnds() throws Exception {
        final PrinterService svc=start("connectmode=2");
        assertEquals(0, svc.doConnect2(false));
        // 20000 moves keep the print running long enough to pause it midway.
        svc.loadModel(gcode(new String(new char[20000]).replace("\0", "G1 X1\n")));
        final SerialPrinter sio=PrinterService.sio;
        sio.printModel(null, null, false, 0);
        while (sio.printpos<100) Thread.onSpinWait();
        sio.togglePause();
        // The first 100 ms lets the pause take hold; printpos must then stay put for another 300
        // ms.
        Thread.sleep(100);
        final int pos=sio.printpos;
        Thread.sleep(300);
        assertEquals(pos, sio.printpos);
        assertEquals("Paused", svc.laststate);
        // While paused, lastdetail gives the percentage done and the time remaining as h:mm:ss.
        assertTrue(svc.lastdetail.toString().matches("\\d+% completed, time remaining \\d+:\\d\\d:\\d\\d"));
        sio.togglePause();
        Start.waitFor(() -> sio.printpos>pos);
        // setPrintMode(false, true) ends the print and reports the elapsed time.
        sio.setPrintMode(false, true);
        assertEquals("Print stopped", svc.laststate);
        assertTrue(svc.lastdetail.toString().startsWith("Print stopped after 0:00:0"));
    }

    @Test
    public void tempWatchShowsTargets() throws Exception {
        start("connectmode=2,tempwatch=100");
        final SimulatorActivity a=Start.launch(sc).get();
        Start.waitFor(() -> PrinterService.sio.isConnected());
        PrinterService.sio.addToPrintQueue(GCodeFactory.getGCode("M104 S210", -900), false);
        PrinterService.sio.addToPrintQueue(GCodeFactory.getGCode("M140 S60 ; bed", -900), false);
        // With tempwatch=100 the service polls temperatures and shows the targets just set: hotend
        // 210, bed 60.
        Start.waitFor(() -> Start.console(a).contains("T:210.0 /210.0 B:60.0 /60.0"));
    }

    @Test
    public void badSettingsFailPlainly() {
        PrinterService svc=start("");
        Start.prefs("connectmode=3");
        // Settings change after start and doConnect2 reads them each call: -4 with no OctoPrint
        // host and key, -5 for a host with two colons, -6 for a non-numeric port.
        assertEquals(-4, svc.doConnect2(false));
        assertTrue(svc.buffer.toString().contains("Please configure OctoPrint Hostname and API Key first"));
        Start.prefs("connectmode=4,octohost=a:b:c");
        assertEquals(-5, svc.doConnect2(false));
        Start.prefs("octohost=host:x");
        assertEquals(-6, svc.doConnect2(false));
        assertFalse(svc.hasLicense());
    }
}
