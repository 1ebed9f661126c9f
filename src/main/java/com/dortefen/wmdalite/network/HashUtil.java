/*
 * Hashes strings with SHA-1 over their UTF-8 bytes and renders the 20-byte digest as 40 uppercase
 * hexadecimal characters.
 */
package com.dortefen.wmdalite.network;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashUtil {

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    private static String toHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255 before the shift and mask. For
            // example, byte -1 becomes 255, giving "FF", and byte 10 gives "0A".
            int b = 0xFF & bytes[i];
            result[i * 2] = HEX_CHARS[b >>> 4];
            result[i * 2 + 1] = HEX_CHARS[b & 0x0F];
        }
        return new String(result);
    }

    /**
     * 对一个字符串进行哈希运算，输出一个长度为40的字符串
     */
    public static String sha1(String data) {

        MessageDigest messageDigest = null;
        String result = null;
        // If SHA-1 or UTF-8 is unavailable, the stack trace is printed and null is returned. A
        // null data throws NullPointerException, which is not caught.
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = data.getBytes("UTF-8");
            messageDigest.update(buffer, 0, buffer.length);
            result = toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

}
