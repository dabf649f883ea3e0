/*
 * Turns bytes into hex text, two characters per byte with the high nibble first, and decodes such
 * text back. Bad input throws the checked DecoderException.
 */
package com.sellerio.sdk.utils;

/**
 * Lower-case hex encoding of byte arrays and its inverse.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {}

    public static class DecoderException extends Exception {
        public DecoderException(String message) {
            super(message);
        }
    }

    public static String encodeHexString(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xf after the shift drops the sign extension, so byte -1 (0xff) gives
            // 'f' and 'f'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
        return new String(out);
    }

    public static byte[] decodeHex(String data) throws DecoderException {
        return decodeHex(data.toCharArray());
    }

    /**
     * Accepts either case. An odd length or a non-hex character throws.
     */
    public static byte[] decodeHex(char[] data) throws DecoderException {
        // Each byte needs two characters, so an odd length is rejected before any decoding.
        if (data.length % 2 != 0) {
            throw new DecoderException("odd number of characters");
        }
        byte[] out = new byte[data.length / 2];
        for (int i = 0; i < out.length; i++) {
            // The first character of each pair is the high nibble: "a5" gives 0xa5, which the cast
            // stores as the byte -91.
            out[i] = (byte) ((digit(data[2 * i]) << 4) | digit(data[2 * i + 1]));
        }
        return out;
    }

    private static int digit(char c) throws DecoderException {
        // Character.digit returns -1 for a character that is not a digit in radix 16.
        int digit = Character.digit(c, 16);
        if (digit < 0) {
            throw new DecoderException("illegal hex character " + c);
        }
        return digit;
    }
}
