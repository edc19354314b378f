/*
 * Hashes a string with SHA-1 and returns the digest as 40 lowercase hexadecimal characters, or an
 * empty string when hashing throws.
 */
package com.weltaren.appdown;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;

public abstract class Crypto {
    public static String sha1(String string) {
        String ret;
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // charset's encoding.
            crypt.update(string.getBytes());
            ret = new BigInteger(1, crypt.digest()).toString(16);
            // restore leading zeros dropped by BigInteger (SHA-1 is 40 hex chars)
            while (ret.length() < 40) {
                ret = "0" + ret;
            }
        } catch (Exception e) {
            Log.v("GENERATE_HASH_FAIL", "GenerateHashFail");
            ret = "";
        }
        return ret;

    }
}
