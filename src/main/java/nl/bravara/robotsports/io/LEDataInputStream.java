/*
 * Reads little-endian data by wrapping a DataInputStream and byte-reversing each multi-byte
 * numeric value it returns. readUnsignedShort, readFloat and readDouble build on the already
 * reversed readShort, readInt and readLong, so each value is swapped exactly once. Single-byte
 * reads, readFully, skipBytes, readLine and readUTF pass straight through in the wrapped stream's
 * own format.
 */
package nl.bravara.robotsports.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInput over a stream that reads multi-byte values little-endian, low
 * byte first, as the robots' C code writes them.
 */
public class LEDataInputStream implements DataInput {

    private final DataInputStream in;

    public LEDataInputStream(InputStream in) {
        this.in = new DataInputStream(in);
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        in.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return in.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return in.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        // DataInputStream assembles bytes high-first; for example, bytes 34 12 arrive as 0x3412
        // and are reversed to 0x1234, which is 4660.
        return Short.reverseBytes(in.readShort());
    }

    @Override
    public int readUnsignedShort() throws IOException {
        // Masking after the sign-extending short gives the unsigned value: bytes FF FF become −1,
        // then 65535.
        return readShort() & 0xFFFF;
    }

    @Override
    public char readChar() throws IOException {
        return Character.reverseBytes(in.readChar());
    }

    @Override
    public int readInt() throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    @Override
    public long readLong() throws IOException {
        return Long.reverseBytes(in.readLong());
    }

    @Override
    public float readFloat() throws IOException {
        // The byte order is fixed on the raw bits before they are reinterpreted, which a float
        // value itself cannot be swapped on.
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    @SuppressWarnings("deprecation")
    public String readLine() throws IOException {
        return in.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        // The two-byte length prefix of the UTF form stays high-byte first, since this call goes
        // to the wrapped stream unchanged.
        return in.readUTF();
    }
}
