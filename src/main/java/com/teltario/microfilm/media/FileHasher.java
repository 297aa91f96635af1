/*
 * Computes the SHA-1 digest of a file's contents and returns it as a lowercase hexadecimal string,
 * 40 characters for the 20 digest bytes.
 */
package com.teltario.microfilm.media;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class FileHasher {

    public static String computeSha1(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        try (InputStream fs = new BufferedInputStream(new FileInputStream(file))) {
            // Reads in 1024-byte chunks; only the first len bytes of each read go to the digest,
            // since the last chunk is usually shorter.
            byte[] input = new byte[1024];
            int len;
            while ((len = fs.read(input)) != -1) {
                digest.update(input, 0, len);
            }

            fs.close();
        }

        // Format the hash byte to string
        try (Formatter formatter = new Formatter()) {
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so a byte 0x0a becomes "0a", and negative bytes print
                // as their unsigned two-digit form.
                formatter.format("%02x", b);
            }

            return formatter.toString();
        }
    }
}
