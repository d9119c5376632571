/*
 * Big-endian helpers for the packet header: 4-byte int and 2-byte short reads and writes at an
 * index in a byte array, plus UTF-8 string encoding.
 */
package com.fc.share.net.protocol;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * Reads the most significant byte first, so 0x00 0x00 0x01 0x00 reads as 256; index+3 must lie
     * within b.
     */
    public static int readInt(byte[] b, int index) {
        return (b[index] & 0xff) << 24 | (b[index + 1] & 0xff) << 16
                | (b[index + 2] & 0xff) << 8 | (b[index + 3] & 0xff);
    }

    /**
     * Stores the four bytes most significant first; each byte cast keeps only the low 8 bits of
     * its shifted value.
     */
    public static void writeInt(byte[] b, int index, int data) {
        byte[] bt = new byte[4];
        bt[0] = (byte) ((data & 0xff000000) >> 24);
        bt[1] = (byte) ((data & 0xff0000) >> 16);
        bt[2] = (byte) ((data & 0xff00) >> 8);
        bt[3] = (byte) (data & 0xff);
        for (int i = 0; i < 4; i++) {
            b[index + i] = bt[i];
        }
    }

    public static byte[] encodeString(String str) {
        if (str == null)
            return null;

        byte[] s = null;
        try {

            s = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }


    /*****************************************************************************************************
    *  读和写short
    ******************************************************************************************************/
    public static int readShort(byte[] b, int index) {
        // Gives an unsigned result from 0 to 65535; for example, 0xFF 0xFF gives 65535.
        return (b[index] & 0xff) <<8 | (b[index + 1] & 0xff);
    }
     /**
      * Only the low 16 bits of data are stored.
      */
     public static void writeShort(byte[] b, int index, int data) {
        byte[] bt = new byte[2];
        bt[0] = (byte) ((data & 0xff00) >> 8);
        bt[1] = (byte) (data & 0xff);
        for (int i = 0; i < 2; i++) {
            b[index + i] = bt[i];
        }
    }

}
