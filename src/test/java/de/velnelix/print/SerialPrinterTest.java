/*
 * Tests SerialPrinter's sending rules with an inline PrinterConnection. Its write records each
 * line and answers with whatever the test's function returns for that line. print turns off the
 * temperature watch, connects this printer and queues the codes. The tests check resending on
 * request and timeout handling in strict and non-strict mode.
 */
package de.velnelix.print;

import static org.junit.Assert.assertEquals;

import de.velnelix.gcodes.GCodeFactory;
import de.velnelix.gcodesimulator.Start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The engine's rules, on a printer that answers as a test says */
public class SerialPrinterTest extends ServiceTestBase {
    {
        // Instance initializers run in source order, so the service starts before sio is read
        // below.
        start("");
    }
    SerialPrinter sio=PrinterService.sio;
    final List<String> lines=new CopyOnWriteArrayList<String>();

    /** Connects a printer that answers each line with answer(line), and sends the codes */
    void print(final java.util.function.Function<String, String> answer, String... codes) throws Exception {
        sio.setTempWatchIntervall(0);
        sio.connect(new PrinterConnection(sio, sio.getConsole()) {
            public int open(int baud) { return 0; }
            public void write(String line) {
                lines.add(line);
                String a=answer.apply(line);
                // A null answer leaves the line unanswered, which the timeout test relies on.
                if (a!=null) answer(a);
            }
        }, 115200);
        for (String c:codes) sio.addToPrintQueue(GCodeFactory.getGCode(c, -900), false);
    }

    @Test
    public void resendGoesBackToTheLineAsked() throws Exception {
        sio.setChecksumEnabled(true);
        print(l -> l.startsWith("N2") && lines.indexOf(l)==lines.size()-1 ? "Resend: 1\nok\n" : "ok\n", "G28", "G1 X10", "M104 S200");
        Start.waitFor(() -> lines.size()==6);
        assertEquals(Arrays.asList("N0 M110 N0*125", "N1 G28*18", "N2 G1 X10*83", "N1 G28*18", "N2 G1 X10*83", "N3 M104 S200*100"), lines);
    }

    @Test
    public void timeoutSendsAgainOnlyInStrictMode() throws Exception {
        // With a 200 ms timeout, the first G28, which gets no answer, is sent again in strict
        // mode; the repeat is answered ok.
        sio.setTimeout(200);
        print(l -> lines.size()==1 ? null : "ok\n", "G28", "G1 X10");
        Start.waitFor(() -> lines.size()==3);
        assertEquals(Arrays.asList("G28", "G28", "G1 X10"), lines);
        sio.disconnect();
        lines.clear();
        // With strict mode off, a timeout moves on without resending; after another 300 ms still
        // only two lines have gone out.
        sio.setStrictMode(false);
        print(l -> lines.size()==1 ? null : "ok\n", "G28", "G1 X10");
        Start.waitFor(() -> lines.size()==2);
        Thread.sleep(300);
        assertEquals(Arrays.asList("G28", "G1 X10"), lines);
        // Only one sender thread is left after disconnecting and connecting again.
        assertEquals(1, threads("PrinterServiceSender"));
    }
}
