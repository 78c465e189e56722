/*
 * Base for Robolectric tests of PrinterService: start keeps the controller from Start.service in
 * sc, and the After hook destroys it, so every test must call start once before it ends.
 */
package de.velnelix.print;

import de.velnelix.gcodesimulator.Start;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/** Starts PrinterService for a test as the app does, and destroys it after */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    ServiceController<PrinterService> sc;

    PrinterService start(String prefs) {
        sc=Start.service(prefs);
        return sc.get();
    }

    @After
    public void stop() {
        sc.destroy();
    }

    /**
     * Counts live JVM threads whose name equals the given one exactly.
     */
    static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    /**
     * Writes the text to a temp file that is removed at JVM exit and returns its path, ready for
     * loadModel.
     */
    static String gcode(String text) throws Exception {
        File f=File.createTempFile("part", ".gcode");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }
}
