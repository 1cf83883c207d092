/*
 * Symmetric encryption and key helpers built on javax.crypto. symmetricCipher checks key and IV
 * lengths for AES, DESede and DES, fills in a default IV, and passes CBC mode with PKCS5 padding
 * to runCipher. runCipher reports any cipher failure as a null result rather than throwing.
 * deriveKey stretches a password into key bytes with PBKDF2, and toHex and fromHex convert byte
 * arrays to and from hex text.
 */
package app.util;

import android.util.Log;

import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("all")
public class CipherUtils {
    public static final String TAG = "CipherUtils";

    public static byte[] aesCipher(boolean encode, byte[] key, byte[] iv, byte[] message) {
        return symmetricCipher("AES", encode, key, iv, message);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 gives "ff" rather than a
            // sign-extended string, and one-digit values get a leading '0' so every byte takes two
            // characters, e.g. 10 gives "0a".
            String hexString = Integer.toHexString(b & 0xFF);
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * Builds the transformation "algorithm/mode/padding", e.g. "AES/CBC/PKCS5Padding", and runs it
     * in one doFinal call. Any failure, such as a bad key, a wrong IV length or bad padding on
     * decrypt, is logged and returned as null, so callers must check for null.
     */
    public static byte[] runCipher(String algorithm, String mode, String padding, boolean encode, byte[] key, byte[] iv, byte[] message) {
        SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
        String transformation = algorithm + "/" + mode + "/" + padding;
        int cipherOpMode = encode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // ECB takes no IV, so in that mode the IV is dropped even when one is passed.
            if (iv != null && !"ECB".equals(mode)) {
                cipher.init(cipherOpMode, keySpec, new IvParameterSpec(iv));
            } else {
                cipher.init(cipherOpMode, keySpec);
            }
            return cipher.doFinal(message);
        } catch (Exception e) {
            Log.e(TAG, "Ciphers dencrypt failed", e);
            return null;
        }
    }

    // Without an IV, a fixed IV made of ASCII '0' characters is used.
    public static byte[] symmetricCipher(String algorithm, boolean encode, byte[] key, byte[] iv, byte[] message) {
        String mode = "CBC";
        String padding = "PKCS5Padding";
        if ("AES".equals(algorithm)) {
            if (key.length != 16 && key.length != 24 && key.length != 32) {
                throw new IllegalArgumentException("AES only supports 128/192/256 bit key.");
            }
            if (iv == null) {
                iv = "0000000000000000".getBytes();
            } else if (iv.length != 16) {
                throw new IllegalArgumentException("AES IV must be 16 bytes long.");
            }
        } else if ("DESede".equals(algorithm)) {
            if (key.length != 16 && key.length != 24) {
                throw new IllegalArgumentException("3DES only supports 128/192 bit key.");
            }
            if (iv == null) {
                iv = "00000000".getBytes();
            } else if (iv.length != 8) {
                throw new IllegalArgumentException("3DES IV must be 8 bytes long.");
            }
        } else if ("DES".equals(algorithm)) {
            if (key.length != 8) {
                throw new IllegalArgumentException("DES only supports 64 bit key.");
            }
            if (iv == null) {
                iv = "00000000".getBytes();
            } else if (iv.length != 8) {
                throw new IllegalArgumentException("DES IV must be 8 bytes long.");
            }
        }
        // Algorithms other than the three checked above reach runCipher with their key and IV
        // unchecked.
        return runCipher(algorithm, mode, padding, encode, key, iv, message);
    }

    /**
     * Returns keyBitSize bits of PBKDF2-HMAC-SHA1 output over 1000 iterations, or null if the key
     * factory fails. The salt must hold exactly keyBitSize / 8 bytes, so a 256-bit key needs a
     * 32-byte salt. A null salt throws NullPointerException, and an empty or mismatched salt
     * throws IllegalArgumentException.
     */
    public static byte[] deriveKey(String password, byte[] salt, int keyBitSize) {
        Objects.requireNonNull(salt, "the salt parameter must be non-null");
        if (salt.length == 0) {
            throw new IllegalArgumentException("the salt parameter must not be empty");
        } else if (salt.length * 8 != keyBitSize) {
            throw new IllegalArgumentException("the salt length should be the same as keyBitSize / 8");
        } else {
            int iterations = 1000;
            char[] chars = password == null ? null : password.toCharArray();
            PBEKeySpec pbeKeySpec = new PBEKeySpec(chars, salt, iterations, keyBitSize);
            try {
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                return secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();
            } catch (Exception e) {
                Log.e(TAG, "Ciphers genKey failed", e);
                return null;
            }
        }
    }

    /**
     * Parses two hex characters per output byte, so "0aff" gives {10, -1}, because parseInt yields
     * 0..255 and the cast wraps values above 127. An odd length throws IllegalArgumentException,
     * and a non-hex pair throws NumberFormatException.
     */
    public static byte[] fromHex(String hex) {
        byte[] bytes = hex.getBytes();
        if (bytes.length % 2 != 0) {
            throw new IllegalArgumentException("Length is not even.");
        } else {
            byte[] ret = new byte[bytes.length / 2];
            for (int i = 0; i < bytes.length; i += 2) {
                String byteString = new String(bytes, i, 2);
                ret[i / 2] = (byte) Integer.parseInt(byteString, 16);
            }
            return ret;
        }
    }
}
