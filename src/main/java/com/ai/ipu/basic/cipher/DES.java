package com.ai.ipu.basic.cipher;

import com.ai.ipu.basic.string.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) for values kept encrypted in configuration, as Base64 text.
 */
public class DES {

    // Null when there is nothing to decrypt, as callers pass unset values; a cipher failure is
    // thrown unchecked, as configuration setters declare no exceptions.
    public static String decryptString(String encrypted, String key) {
        // Null or empty input returns null instead of failing, so unset values pass through.
        if (StringUtil.isEmpty(encrypted) || StringUtil.isEmpty(key)) {
            return null;
        }
        try {
            // DESKeySpec uses the first 8 key bytes; a key under 8 UTF-8 bytes throws, and that is
            // wrapped below.
            DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
            // Malformed Base64 or a wrong key fails here, and is rethrown unchecked.
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt with the key", e);
        }
    }

}
