/*
 * Converts byte arrays to lowercase hexadecimal text and back, two characters per byte, with
 * hexCharValue mapping one digit of either case to its value.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class HexUtils {
    public static String toHex(byte[] data) {
        if (data == null)
            return null;
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The & 15 removes sign extension: byte -1 shifted right stays -1 but masks to 15, so
            // it prints "ff".
            sb.append("0123456789abcdef".charAt((data[i] >> 4) & 15));
            sb.append("0123456789abcdef".charAt(data[i] & 15));
        }
        return sb.toString();
    }

    public static byte[] fromHex(String hexCharacters) {
        if (hexCharacters == null)
            return null;
        int len = hexCharacters.length();
        // An odd-length string fails with StringIndexOutOfBoundsException at its last character,
        // and any non-hex character throws from hexCharValue.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((hexCharValue(hexCharacters.charAt(i)) << 4) | (hexCharValue(hexCharacters
                    .charAt(i + 1))));
        }
        return out;
    }

    public static int hexCharValue(char ch) {
        if ((ch >= '0') && (ch <= '9'))
            return ch - '0';
        if ((ch >= 'A') && (ch <= 'F'))
            return ch - 'A' + 10;
        if ((ch >= 'a') && (ch <= 'f'))
            return ch - 'a' + 10;
        throw new RuntimeException("invalid hex char '" + ch + "'");
    }
}
