/*
 * Stand-in for the account service library's SRP helper: only its hex encoding is used here.
 */
package com.motorola.blur.service.blur;

public class SRPUtil {

    public static String tohex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
