/*
 * Parses a hex string two characters at a time into bytes, the reverse of the encoding that
 * patternToString writes.
 */
package com.android.jalvirex.gesturelock.util;

public class ByteUtils {

    /**
     * 十六进制字符串转字节数组，每两个字符一个字节，如 "0004" -> {0, 4}
     */
    public static byte[] hexString2ByteArray(String hexString) {
        // Integer division drops a trailing odd character.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
