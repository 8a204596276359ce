package callara.client.android.utils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5Padding. The key is the given bytes cut or zero-padded to 16 bytes, and the
 * same 16 bytes serve as the IV.
 */
public class AESHelper {

    public static byte[] encrypt(byte[] content, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, content, key);
    }

    public static byte[] decrypt(byte[] content, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, content, key);
    }

    private static byte[] crypt(int mode, byte[] content, byte[] key) {
        try {
            byte[] k = Arrays.copyOf(key, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
            return cipher.doFinal(content);
        } catch (GeneralSecurityException e) {
            throw new ClientException(e);
        }
    }
}
