package de.velnelix.print;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The link to a printer (USB, Bluetooth, WiFi, OctoPrint or the simulated one); answers go back to SerialPrinter */
public abstract class PrinterConnection {
    protected SerialPrinter sio;
    protected ConsoleIf cons;
    protected OutputStream out;
    protected Closeable link;

    protected PrinterConnection(SerialPrinter sio, ConsoleIf cons) {
        this.sio=sio;
        this.cons=cons;
    }

    /** @return 0 connected, -1 error, -2 no device, -3 unsupported device */
    public abstract int open(int baud);

    /** Connect the device a client chose, closing the link there is */
    public int connectTo(String device) {
        return -1;
    }

    public void write(String line) throws IOException {
        out.write((line+"\n").getBytes());
        out.flush();
    }

    public void close() {
        try {
            if (link!=null) link.close();
        } catch (IOException e) {
            Log.d("Serial", "Close: "+e);
        }
    }

    /** Hands text that the printer answers to SerialPrinter */
    protected void answer(String text) {
        byte[] b=text.getBytes();
        sio.received(new ReceiveBuffer(b, b.length));
    }

    /** The shared reader: hands each block the printer sends to SerialPrinter until the stream ends */
    protected void startReader(final InputStream in) {
        new Thread("PrinterReader") {
            public void run() {
                byte[] b=new byte[1024];
                try {
                    for (int n=in.read(b); n>=0; n=in.read(b)) sio.received(new ReceiveBuffer(b, n));
                } catch (IOException e) {
                    Log.d("Serial", "Reader ended: "+e);
                }
            }
        }.start();
    }
}
