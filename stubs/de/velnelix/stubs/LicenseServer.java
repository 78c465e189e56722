// Stand-in for the licence server, which can't be had here: it refuses every request.
package de.velnelix.stubs;

public class LicenseServer {
    public static boolean check(String packageName) {
        return false;
    }
}
