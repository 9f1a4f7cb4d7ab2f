/*
 * Writes little-endian data by byte-reversing each multi-byte numeric value before a
 * DataOutputStream writes it high-first. writeFloat and writeDouble pass their raw bits through
 * writeInt and writeLong, and writeChars goes char by char through writeChar, so all of these end
 * up low byte first. Raw bytes, booleans, writeBytes and writeUTF pass straight through unchanged.
 */
package nl.bravara.robotsports.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutput over a stream that writes multi-byte values little-endian, low
 * byte first, as the robots' C code reads them.
 */
public class LEDataOutputStream implements DataOutput {

    private final DataOutputStream out;

    public LEDataOutputStream(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        // The cast keeps the low 16 bits; for example, 0x1234 is reversed to 0x3412 and so goes
        // out as 34 12.
        out.writeShort(Short.reverseBytes((short) v));
    }

    @Override
    public void writeChar(int v) throws IOException {
        out.writeChar(Character.reverseBytes((char) v));
    }

    @Override
    public void writeInt(int v) throws IOException {
        out.writeInt(Integer.reverseBytes(v));
    }

    @Override
    public void writeLong(long v) throws IOException {
        out.writeLong(Long.reverseBytes(v));
    }

    @Override
    public void writeFloat(float v) throws IOException {
        // The raw IEEE bits go through writeInt, which reverses them like any other int.
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    @Override
    public void writeBytes(String s) throws IOException {
        // Each char is written as its low byte only, with nothing to reorder.
        out.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        // Looping through writeChar puts every char low byte first, where
        // DataOutputStream.writeChars would write it high byte first.
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    @Override
    public void writeUTF(String s) throws IOException {
        // The length prefix of the UTF form is still written high-byte first.
        out.writeUTF(s);
    }
}
