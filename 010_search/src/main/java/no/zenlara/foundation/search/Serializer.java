package no.zenlara.foundation.search;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
     * Utility for writing and reading values to and from byte arrays. The strings are encoded and decoded using
     * UTF-8.
     */
class Serializer {
    private static final String ENCODING = "UTF-8";
    /**
     * The constructor used sets exactly one of the two streams, so an instance either writes or
     * reads, never both.
     */
    private ByteArrayOutputStream m_outputStream = null;
    private ByteArrayInputStream m_inputStream = null;

    /**
     * This is only stored. No read or write method here consults it.
     */
    private int m_version;

    /**
     * Create an empty buffer for write methods.
     */
    public Serializer() {
       m_outputStream = new ByteArrayOutputStream();
    }

    /**
     * @param input The bytes to be read when using the read methods.
     */
    public Serializer(byte[] input) {
       m_inputStream = new ByteArrayInputStream(input);
    }

    public void setVersion(int version){
        m_version = version;
    }

    public int getVersion(){
        return m_version;
    }

    public byte[] getOutputBytes(){
        return m_outputStream.toByteArray();
    }

    /**
     * Write a value to the output in a compact format, taking up at most 4 bytes by only using the required number of
     * bytes. The value cannot be negative and must be smaller than 2^30.
     */
    public void writeValue(int value) {
        // #bytes used is encoded in the two first bits
        final char size2 = 1 << 6; // #bytes = 2
        // The top two bits of the first byte hold the number of extra bytes that follow, from 0 to
        // 3.
        final char size3 = 2 << 6; // #bytes = 3
        final char size4 = 3 << 6; // #bytes = 4
        final int badBitsMask = 3 << 30;
        final int byte1Mask = 63 << 24;
        final int byte2Mask = 255 << 16;
        final int byte3Mask = 255 << 8;
        final int byte4Mask = 255;
        // bits of the next byte that would collide with the size bits
        final int byte2CountMask = 3 << 22;
        final int byte3CountMask = 3 << 14;
        final int byte4CountMask = 3 << 6;
        final int byte1Offset = 24;
        final int byte2Offset = 16;
        final int byte3Offset = 8;
        final char byteMask = 0xFF;

        // check for valid value
        if (value < 0){
            throw new IllegalArgumentException("Negative values not allowed.");

        }else if ((value & badBitsMask) != 0){
            throw new IllegalArgumentException("Value too large for encoding: " + value);
        }

        boolean write = false;
        if ((value & byte1Mask) != 0 || (value & byte2CountMask) != 0){
            char byteValue = size4;
            byteValue |= (value & byte1Mask) >> byte1Offset;
            m_outputStream.write(byteValue & byteMask);
            write = true;
        }

        if (write || (value & byte2Mask) != 0 || (value & byte3CountMask) != 0){
            // Only the first byte written carries the size bits. Once a higher byte is out, the
            // later bytes are plain data.
            char byteValue = write ? 0 : size3;
            byteValue |= (value & byte2Mask) >> byte2Offset;
            m_outputStream.write(byteValue & byteMask);
            write = true;
        }

        if (write || (value & byte3Mask) != 0 || (value & byte4CountMask) != 0){
            char byteValue = write ? 0 : size2;
            byteValue |= (value & byte3Mask) >> byte3Offset;
            m_outputStream.write(byteValue & byteMask);
        }

        // The lowest byte is always written. For example, 300 (0x12C) becomes 0x41 0x2C: size 2
        // with 0x01, then 0x2C.
        char byteValue = (char) (value & byte4Mask);
        m_outputStream.write(byteValue & byteMask);
    }

    /**
     * Read an integer value from the input written with <code>writeValue</code>.
     */
    public int readValue() {
        final int sizeMask = 192; // bits 1-2
        final int firstByteMask = 63; // bits 3-8
        final int sizeOffset = 6;
        final int byteSize = 8;

        int first = m_inputStream.read();

        // For example, first byte 0x41 gives one extra byte and a start value of 1. After 0x2C
        // that is 1 * 256 + 44 = 300.
        int bytesLeft = (first & sizeMask) >> sizeOffset;
        int value = first & firstByteMask;
        while (bytesLeft-- > 0){
          value <<= byteSize;
          value += m_inputStream.read();
        }
        return value;
    }

    /**
     * Write a string value to the end of the internal buffer. Can be read by calling the <code>readString</code>-method
     * in the order it was written.
     * @throws IOException If something goes wrong with the encoding
     */
    public void writeString(String value) throws IOException {
        // Null and empty are both written as length 0, and readString returns "" for both, so null
        // does not survive a round trip.
        if (value == null || value.length() == 0){
            writeValue(0);
        }else{
            byte[] bytes = value.getBytes(ENCODING);
            // The prefix counts UTF-8 bytes, not characters, and writeValue limits it to 2^30 - 1.
            writeValue(bytes.length);
            m_outputStream.write(bytes);
        }
    }

    /**
     * Read a string value from the end of the internal buffer.
     * @throws IOException If something goes wrong with the decoding
     */
    public String readString() throws IOException {
        int length = readValue();
        if (length == 0){
            return "";
        }
        byte[] bytes = new byte[length];
        m_inputStream.read(bytes);
        return new String(bytes, ENCODING);
    }

    public void writeBoolean(boolean value) {
        m_outputStream.write(value ? 1 : 0);
    }

    public boolean readBoolean() {
        int value = m_inputStream.read();
        // Only the byte 1 reads as true. Any other value, including end of input (-1), reads as
        // false.
        return value == 1;
    }

    public void writeBytes(byte[] value) throws IOException {
        // The bytes are written with no length prefix, so the reader must know how many to expect.
        m_outputStream.write(value);
    }
}
