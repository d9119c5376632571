/*
 * Frames a string as one packet: magic bytes F, C, K, C, a 2-byte request code, a 4-byte
 * big-endian payload length, then the UTF-8 payload. For example, "{}" gives a 12-byte packet,
 * while null or empty data returns null.
 */
package com.fc.share.net.protocol;

import android.text.TextUtils;

public class PacketEncoder {

    public static byte[] buildPacket( int requestCode, String data){
        if( !TextUtils.isEmpty(data)) {
            byte[] sd = ByteUtils.encodeString(data);
            int totalSize = 10 + sd.length;//身份码:4  请求码：2 长度：4  数据

            byte[] buffer = new byte[totalSize];
            int pos = 0;
            buffer[pos++] = 'F';
            buffer[pos++] = 'C';
            buffer[pos++] = 'K';
            buffer[pos++] = 'C';
            ByteUtils.writeShort(buffer,pos, requestCode);
            pos += 2;
            ByteUtils.writeInt(buffer,pos, sd.length);
            pos += 4;
            System.arraycopy(sd, 0, buffer, pos,sd.length);
            return buffer;
        }
        return null;
    }
}
