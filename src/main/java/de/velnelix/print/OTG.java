package de.velnelix.print;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** A USB printer through OTG: a CDC-ACM device on Android's USB host API, bulk out and in at the baud rate */
public class OTG extends PrinterConnection {
    Context ctx;
    UsbManager um;
    UsbDeviceConnection usb;
    UsbEndpoint outep;
    int baud;

    public OTG(SerialPrinter sio, Context ctx, ConsoleIf cons) {
        super(sio, cons);
        this.ctx=ctx;
        um=(UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /** @return the CDC data interface (bulk in and out) of a device, null for none */
    static UsbInterface dataInterface(UsbDevice d) {
        for (int i=0; i<d.getInterfaceCount(); i++) {
            UsbInterface f=d.getInterface(i);
            if (f.getInterfaceClass()==UsbConstants.USB_CLASS_CDC_DATA && f.getEndpointCount()>=2) return f;
        }
        return null;
    }

    public int open(int baud) {
        this.baud=baud;
        if (um.getDeviceList().isEmpty()) return -2;
        List<String> names=new ArrayList<String>();
        for (UsbDevice d:um.getDeviceList().values()) if (dataInterface(d)!=null) names.add(d.getDeviceName());
        if (names.isEmpty()) return -3;
        String[] n=names.toArray(new String[0]);
        int i=n.length==1?0:cons.chooseDialog(n, n, 0);
        return i<0?-1:connectTo(n[i]);
    }

    public int connectTo(String name) {
        close();
        UsbDevice d=um.getDeviceList().get(name);
        if (!um.hasPermission(d)) {
            um.requestPermission(d, PendingIntent.getBroadcast(ctx, 0, new Intent("de.velnelix.gcodesimulator.USB_PERMISSION"), 0));
            cons.appendText("Please allow the access to "+name+", then connect again");
            return -1;
        }
        usb=um.openDevice(d);
        int ctrl=0;
        for (int i=0; i<d.getInterfaceCount(); i++) {
            usb.claimInterface(d.getInterface(i), true);
            if (d.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_COMM) ctrl=d.getInterface(i).getId();
        }
        UsbInterface data=dataInterface(d);
        UsbEndpoint in=null;
        for (int i=0; i<data.getEndpointCount(); i++) {
            UsbEndpoint e=data.getEndpoint(i);
            if (e.getType()!=UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (e.getDirection()==UsbConstants.USB_DIR_IN) in=e;
            else outep=e;
        }
        byte[] coding={(byte) baud, (byte) (baud>>8), (byte) (baud>>16), (byte) (baud>>24), 0, 0, 8};
        usb.controlTransfer(0x21, 0x20, 0, ctrl, coding, coding.length, 1000); // SET_LINE_CODING 8N1
        if (sio.isResetoninit()) usb.controlTransfer(0x21, 0x22, 0, ctrl, null, 0, 1000); // DTR low resets the printer
        usb.controlTransfer(0x21, 0x22, 1, ctrl, null, 0, 1000); // DTR high
        final UsbRequest req=new UsbRequest();
        req.initialize(usb, in);
        final int size=in.getMaxPacketSize();
        final UsbDeviceConnection c=usb;
        startReader(new InputStream() {
            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] b) {
                ByteBuffer buf=ByteBuffer.allocate(size);
                if (!req.queue(buf) || c.requestWait()==null) return -1;
                buf.flip();
                int n=buf.remaining();
                buf.get(b, 0, n);
                return n;
            }
        });
        return 0;
    }

    public void write(String line) throws IOException {
        byte[] b=(line+"\n").getBytes();
        if (usb.bulkTransfer(outep, b, b.length, 1000)<0) throw new IOException("USB write failed");
    }

    public void close() {
        if (usb!=null) usb.close();
        usb=null;
    }
}
