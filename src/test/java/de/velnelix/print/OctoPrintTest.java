/*
 * Runs the service against OctoPrintStub, a local server that accepts a single API key and records
 * the commands it receives. startWithKey starts the stub with key1 and points the service's
 * settings at the stub's port; the @After method stops the stub.
 */
package de.velnelix.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.velnelix.gcodes.GCodeFactory;
import de.velnelix.gcodesimulator.SimulatorActivity;
import de.velnelix.gcodesimulator.Start;
import de.velnelix.stubs.OctoPrintStub;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

public class OctoPrintTest extends ServiceTestBase {
    OctoPrintStub octo;

    @After
    public void stopOctoPrint() {
        octo.stop();
    }

    PrinterService startWithKey(String key) throws Exception {
        octo=new OctoPrintStub(0, "key1");
        // The port the stub actually uses is read back through port() and goes into octohost.
        return start("connectmode=3,tempwatch=0,octokey="+key+",octohost=127.0.0.1:"+octo.port());
    }

    @Test
    public void printsThroughOctoPrint() throws Exception {
        final PrinterService svc=startWithKey("key1");
        assertEquals(0, svc.doConnect2(false));
        assertEquals("Connected", svc.laststate);
        svc.loadModel(gcode("G28\nG1 X10 ; move\nM104 S210\n"));
        PrinterService.sio.printModel(null, null, false, 0);
        Start.waitFor(() -> svc.laststate.equals("Print finished"));
        // The comment after G1 X10 is not part of the command the stub receives.
        assertEquals(Arrays.asList("G28", "G1 X10", "M104 S210"), octo.commands);
        final SimulatorActivity a=Start.launch(sc).get();
        PrinterService.sio.addToPrintQueue(GCodeFactory.getGCode("M105", -900), false);
        // An M105 sent outside a print returns temperatures that reach the console, here 210 from
        // the earlier M104.
        Start.waitFor(() -> Start.console(a).contains("T:210.0 /210.0 B:0.0 /0.0"));
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        PrinterService svc=startWithKey("key2");
        // The stub refuses key2: doConnect2 returns -1, the log names the HTTP 403 on
        // /api/version, and no command gets through.
        assertEquals(-1, svc.doConnect2(false));
        assertTrue(svc.buffer.toString().contains("refused: HTTP 403 on /api/version"));
        assertTrue(octo.commands.isEmpty());
    }
}
