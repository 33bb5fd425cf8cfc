/*
 * Turns bytes into the hex dump that SiLog writes for binary data: one line per 16 bytes, with
 * the offset, the bytes in hex and their printable ASCII.
 */
package com.ixnotec.nmc.sihome.debug;

public class HexDump
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /** Returns the dump of the whole array, an empty string for null or empty input. */
    public static String dumpHexString(byte[] array) {
        if (array == null)
            return "";
        StringBuilder result = new StringBuilder();
        for (int offset = 0; offset < array.length; offset += 16) {
            int end = Math.min(offset + 16, array.length);
            result.append("\n0x").append(String.format("%08X", offset));
            for (int i = offset; i < offset + 16; i++) {
                if (i < end)
                    result.append(' ').append(HEX_DIGITS[(array[i] >> 4) & 0x0F]).append(HEX_DIGITS[array[i] & 0x0F]);
                else
                    result.append("   ");
            }
            result.append("  ");
            for (int i = offset; i < end; i++) {
                char c = (char) (array[i] & 0xFF);
                result.append(c >= ' ' && c <= '~' ? c : '.');
            }
        }
        return result.toString();
    }
}
