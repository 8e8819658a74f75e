package com.belnovel.common;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between bytes, text and hex text.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * The bytes read as UTF-8 text, as string characteristics (manufacturer, model, serial number, revision) hold
     * them. A null array gives an empty string.
     */
    public static String bytesToString(byte[] bytes) {

        if (bytes == null) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Hex text, two digits a byte and either case, to bytes: "0A1b" gives {0x0A, 0x1B}. An odd length or a
     * character that is no hex digit throws IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String hex) {

        int length = hex.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("Hex text of odd length");
        }
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex text: " + hex);
            }
            data[i / 2] = (byte) ((high << 4) + low);
        }
        return data;
    }

    /**
     * Copies src into the start of dest; the rest of dest keeps its values.
     */
    public static void setByteArray(byte[] dest, byte[] src) {

        System.arraycopy(src, 0, dest, 0, src.length);
    }
}
