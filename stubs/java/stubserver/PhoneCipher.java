// Stand-in replacement for the app's backend (in memory, for tests and local runs):
// the shared phone/location cipher, phone canonicalisation and phone digest.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class PhoneCipher {
    private static final SecretKeySpec KEY =
            new SecretKeySpec("pipi-server-key1".getBytes(StandardCharsets.US_ASCII), "AES");

    private PhoneCipher() {}

    static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, KEY);
            byte[] out = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the text does not decode or decrypt. Padding is optional. */
    static String decrypt(String text) {
        if (text == null) return null;
        try {
            byte[] raw = Base64.getUrlDecoder().decode(text.trim());
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, KEY);
            return new String(c.doFinal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts "+ICC:number" and returns the canonical "+ICC:digits", or null if invalid. */
    static String canonicalPhone(String cipherText) {
        String plain = decrypt(cipherText);
        if (plain == null) return null;
        int colon = plain.indexOf(':');
        if (colon < 0) return null;
        String head = plain.substring(0, colon).trim();
        String rest = plain.substring(colon + 1).trim();
        if (!head.startsWith("+")) return null;
        String icc = head.substring(1);
        if (icc.isEmpty() || !icc.chars().allMatch(Character::isDigit)) return null;
        String digits = rest.replaceAll("[^0-9]", "");
        if (rest.startsWith("+") && digits.startsWith(icc)) digits = digits.substring(icc.length());
        if (digits.isEmpty()) return null;
        return "+" + icc + ":" + digits;
    }

    /** phonehash of a canonical "+ICC:digits": SHA-1 hex of "ICC digits". */
    static String phoneHash(String canonical) {
        int colon = canonical.indexOf(':');
        return sha1(canonical.substring(1, colon) + " " + canonical.substring(colon + 1));
    }

    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
