/*
 * Encrypts and decrypts byte arrays with a random 256-bit AES key that is stored in the default
 * shared preferences only in RSA-wrapped, Base64 form. The constructor loads the Android keystore,
 * creates the RSA key pair under the alias if it is absent, and then creates and stores the
 * wrapped AES key if none is saved, so both exist before encrypt or decrypt runs. Each encrypt or
 * decrypt call reads the stored string, unwraps it with the keystore's private key and uses the
 * result as the AES key for GCM. The keystore field is shared by every RSA step.
 */
package dorberix.anoclite.utility.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    private static final String PREF_NAME_KEYS_ENCRYPTED_KEY = "EncryptedKey";
    /**
     * The AES key is 32 random bytes, which gives AES-256.
     */
    private static final int KEY_LENGTH = 32;
    private static final String AES = "AES";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String ENCRYPTION_KEY_ALIAS = "login";
    /**
     * This mode must match the PKCS1 encryption padding set on the key pair in setupKeyStore, or
     * the keystore key rejects the cipher.
     */
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String AES_MODE = "AES/GCM/NoPadding";
    // Values stored by earlier versions were encrypted with ECB; decrypt still reads them.
    private static final String LEGACY_AES_MODE = "AES/ECB/PKCS5Padding";
    /**
     * Every encrypt output starts with this many IV bytes, and decrypt takes the IV from the same
     * leading 12 bytes.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * The tag length is in bits, so 16 bytes: a 10-byte input encrypts to 12 + 10 + 16 = 38 bytes.
     */
    private static final int GCM_TAG_LENGTH = 128;


    private Context context;
    private KeyStore keyStore = null;

    public Encryption(Context c) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        this.context = c;

        keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // Loading with null opens the platform keystore without a stream, and it must happen
        // before containsAlias or getEntry is called.
        keyStore.load(null);

        // The order matters, because generateAndStoreAesKey calls encryptRsa, which needs the key
        // pair created here.
        setupKeyStore();
        generateAndStoreAesKey();

    }

    /**
     * Unwraps the stored AES key with the private key of the alias; this works only for bytes
     * wrapped by the public key of that same pair.
     */
    private byte[] decryptRsa(byte[] secured) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ENCRYPTION_KEY_ALIAS, null);
        Cipher c = getCipher(RSA_MODE);
        c.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
        return c.doFinal(secured);
    }

    /**
     * Wraps with the public key from the entry's certificate; 2048-bit RSA with PKCS1 padding
     * takes at most 245 bytes, and the 32-byte key fits.
     */
    private byte[] encryptRsa(byte[] key) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ENCRYPTION_KEY_ALIAS, null);
        Cipher c = getCipher(RSA_MODE);
        c.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
        return c.doFinal(key);
    }

    /**
     * Creates a key only when the preference is missing, and otherwise returns the stored string
     * unchanged; the result is always the Base64 text of the wrapped key, never the raw key.
     */
    private String generateAndStoreAesKey() throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String keyString = preferences.getString(PREF_NAME_KEYS_ENCRYPTED_KEY, null);
        if (null == keyString) {
            byte[] key = new byte[KEY_LENGTH];
            SecureRandom s = new SecureRandom();
            s.nextBytes(key);

            keyString = Base64.encodeToString(encryptRsa(key), Base64.DEFAULT);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_NAME_KEYS_ENCRYPTED_KEY, keyString);
            editor.apply();
        }
        return keyString;
    }

    private Cipher getCipher(String mode) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(mode);
    }

    /**
     * Reads the preferences of the passed context, and creates a new key if the entry is gone;
     * data encrypted under an earlier key then no longer unwraps to the same AES key.
     */
    private Key getSecretKey(Context c) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String secured = prefs.getString(PREF_NAME_KEYS_ENCRYPTED_KEY, null);
        if (null == secured) {
            secured = generateAndStoreAesKey();
        }
        // Base64.DEFAULT here matches the flag used by encodeToString when the key was stored.
        byte[] securedByteArray = Base64.decode(secured, Base64.DEFAULT);
        byte[] key = decryptRsa(securedByteArray);
        return new SecretKeySpec(key, AES);
    }

    private void setupKeyStore() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // An existing pair is kept, because a new pair could not unwrap the AES key already in the
        // preferences.
        if (!keyStore.containsAlias(ENCRYPTION_KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE);
            KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(ENCRYPTION_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();
            generator.initialize(parameterSpec);
            generator.generateKeyPair();
        }
    }

    /**
     * Reads what encrypt wrote (the IV, then the GCM ciphertext and tag); a value whose tag does
     * not verify is read as an ECB value of an earlier version.
     */
    public byte[] decrypt(byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The GCM spec reads the IV from bytes 0 to 11, and doFinal decrypts the rest with the tag
        // at its end: a 38-byte input gives 26 bytes of ciphertext and tag, and 10 bytes of
        // plaintext.
        Key k = getSecretKey(context);
        try {
            Cipher c = getCipher(AES_MODE);
            c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(GCM_TAG_LENGTH, encrypted, 0, GCM_IV_LENGTH));
            return c.doFinal(encrypted, GCM_IV_LENGTH, encrypted.length - GCM_IV_LENGTH);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            // The fallback runs when GCM throws a tag or block-size error, since a tag mismatch is
            // a subclass of BadPaddingException. It decrypts the whole array with no IV prefix,
            // and if that also fails the exception reaches the caller.
            Cipher c = getCipher(LEGACY_AES_MODE);
            c.init(Cipher.DECRYPT_MODE, k);
            return c.doFinal(encrypted);
        }
    }

    /**
     * Returns a new random IV followed by the GCM ciphertext and tag.
     */
    public byte[] encrypt(byte[] password) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A fresh random IV is drawn on every call, because reusing an IV with the same GCM key
        // breaks GCM's guarantees.
        Cipher c = getCipher(AES_MODE);
        Key k = getSecretKey(context);
        byte[] iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        byte[] encrypted = c.doFinal(password);
        // The layout is IV first, then ciphertext with tag, which is the layout decrypt expects.
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }
}
