/*
 * Wraps a private SharedPreferences file so each value is stored AES-encrypted and Base64-encoded,
 * and keys optionally too. All three ciphers use a key derived as the SHA-256 hash of the given
 * salt. Values use a CBC pair; keys use an ECB cipher, whose repeatable output lets the stored key
 * be recomputed for every lookup. Every failure surfaces as an unchecked EncryptionException.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class EncryptedPreferences
{
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final Cipher keyCipher;
    private final SharedPreferences preferences;
    /**
     * When false, keys are stored as given and only values are encrypted.
     */
    private final boolean encryptKeys;

    public EncryptedPreferences(Context context, String prefsFileName, String uniqueEncryptionSalt, boolean encryptKeys)
    {
        try
        {
            // encryptCipher must exist before initCiphers runs, because createIv takes the IV
            // length from its block size.
            encryptCipher= Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher= Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
            initCiphers(uniqueEncryptionSalt);
        }
        catch (GeneralSecurityException ex)
        {
            throw new EncryptionException(ex);
        } catch (UnsupportedEncodingException ex)
        {
            throw new EncryptionException(ex);
        }

        this.preferences= context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
    }

    private static byte[] doFinal(Cipher cipher,byte[] data)
    {
        try
        {
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            throw new EncryptionException(e);
        }
    }

    private void putEncrypted(String key, String value)
    {
        // commit writes synchronously, so the value is on disk before this returns.
        preferences.edit().putString(key, encrypt(value, encryptCipher)).commit();
    }

    private String encryptKey(String key)
    {
        return encryptKeys ? encrypt(key, keyCipher) : key;
    }

    /**
     * A missing key returns defValue without decrypting. A stored plaintext that is not a decimal
     * integer makes parseInt throw NumberFormatException.
     */
    public int getInt(String key, int defValue)
    {
        String ekey=encryptKey(key);
        if (preferences.contains(ekey))
            return Integer.parseInt(decrypt(preferences.getString(ekey,"")));
        else
            return defValue;
    }

    protected String encrypt(String value, Cipher cipher)
    {
        byte[] bytes;
        try
        {
            bytes = doFinal(cipher, value.getBytes("UTF-8"));
        }
        catch(UnsupportedEncodingException e)
        {
            throw new EncryptionException(e);
        }

        // NO_WRAP keeps the ciphertext on one line, so it can be stored as a single preference
        // string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Fills the IV with the first block-size bytes (16 for AES) of a constant string. The string
     * must be at least that long or arraycopy throws.
     */
    protected IvParameterSpec createIv()
    {
        byte[] ivData=new byte[encryptCipher.getBlockSize()];
        System.arraycopy(("fldsjfodasjifudslfjdsaofshaufihadsf").getBytes(), 0, ivData, 0, encryptCipher.getBlockSize());
        return new IvParameterSpec(ivData);
    }

    /**
     * Both value ciphers get the same key and IV, so decryptCipher reverses encryptCipher. The ECB
     * key cipher takes no IV.
     */
    protected void initCiphers(String uniqueEncryptionSalt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
    {
        IvParameterSpec ivSpec=createIv();
        SecretKeySpec key=createKeySpec(uniqueEncryptionSalt);
        encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        keyCipher.init(Cipher.ENCRYPT_MODE, key);
    }

    public void putString(String key, String value)
    {
        // Storing null removes the entry, so a later getString returns its default.
        if(value == null)
        {
            preferences.edit().remove(encryptKey(key)).commit();
        } else
        {
            putEncrypted(encryptKey(key), value);
        }
    }

    public String getString(String key, String defValue)
    {
        String ekey=encryptKey(key);
        if (preferences.contains(ekey))
        {
            return decrypt(preferences.getString(ekey,""));
        }
        else
            return defValue;
    }

    /**
     * SHA-256 always yields 32 bytes, so a salt of any length maps to an AES-256 key.
     */
    protected SecretKeySpec createKeySpec(String uniqueEncryptionSalt)
            throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        byte hash[] = sha256(uniqueEncryptionSalt);
        return new SecretKeySpec(hash, "AES/CBC/PKCS5Padding");
    }

    protected byte[] sha256(String s)
            throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest.digest(s.getBytes("UTF-8"));
    }

    /**
     * Reverses encrypt by Base64-decoding and then decrypting. Input not produced with the same
     * salt makes doFinal throw, wrapped as EncryptionException.
     */
    protected String decrypt(String base64)
    {
        byte[] bytes=Base64.decode(base64, Base64.NO_WRAP);
        byte[] decrypted=doFinal(decryptCipher, bytes);
        try
        {
            return new String(decrypted, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new EncryptionException(e);
        }
    }

}
