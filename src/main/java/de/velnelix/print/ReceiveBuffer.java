package de.velnelix.print;

/** Bytes as read from the printer */
public class ReceiveBuffer {
    public byte[] array;
    public int len;

    public ReceiveBuffer(byte[] array, int len) {
        this.array=array;
        this.len=len;
    }
}
