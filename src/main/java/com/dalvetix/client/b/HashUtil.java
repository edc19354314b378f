package com.dalvetix.client.b;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Utility for creating hashes.
 */
public abstract class HashUtil {
    /**
     * Returns Sha1 of a string.
     *
     * @param value String
     * @return Hash code
     */
    public static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return toHex(digest.digest(value.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Returns SHA1 of two strings concatenated.
     *
     * @param prefix First string
     * @param postfix Second string
     * @return Hash code
     */
    public static String sha1Concat(String prefix, String postfix) {
        return sha1(prefix + postfix);
    }

    /**
     * Builds a secure parameter string of secret key and parameters.
     *
     * @param params Key-value parameters
     * @param secretKey Secret key
     * @return Hash code
     */
    public static String signParams(Map<String, String> params, String secretKey) {
        String unsignedParams = "";

        SortedSet<String> set = new TreeSet<String>();
        set.addAll(params.keySet());

        Iterator<String> iterator = set.iterator();
        int cnt = 0;
        int size = set.size();

        try {
            while (iterator.hasNext()) {
                cnt++;

                String key = iterator.next();
                String value = params.get(key);
                if (value == null) {
                    value = "null";
                }

                if (cnt == size) {
                    unsignedParams += String.format("%s=%s", key, URLEncoder.encode(value, "UTF-8"));
                } else {
                    unsignedParams += String.format("%s=%s&", key, URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return sha1Concat(unsignedParams, secretKey);
    }

    /**
     * Transforms bytes to hex string
     *
     * @param bytes Array of bytes
     * @return Hex string
     */
    public static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        String result = formatter.toString();

        formatter.close();
        return result;
    }
}
