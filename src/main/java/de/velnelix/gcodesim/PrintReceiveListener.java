package de.velnelix.gcodesim;

import java.io.InputStream;

/** What NetworkPrinter hands each request to; the boolean is answered ok or failed */
public interface PrintReceiveListener {
    boolean printreceived(String name, InputStream in, boolean start, boolean autostart, int fileformat);
    boolean printrecv_executeGcode(String gcode);
    boolean printrecv_setconnected(boolean connect);
    boolean printrecv_stopprint();
}
