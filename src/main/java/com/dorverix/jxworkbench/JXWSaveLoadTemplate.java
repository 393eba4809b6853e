/*
 * Stores saved connection passwords as the connection window chooses. A quick save keeps the text
 * readable behind the {quick} marker. A vault save encrypts it with AES-GCM, under a key derived
 * from the vault key, behind the {vault} marker. Anything else is left to the host. Templates of
 * one file share one Properties object through a static map, so the vault's recodePasswords and
 * clearAllVaultPasswords change the same entries the connection window reads and writes.
 */
package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBSaveLoadTemplate;
import com.ca.directory.jxplorer.JXplorer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

/**
 * The workbench's save/load template for saved connections.  Passwords are
 * saved as the window's {@link PasswordStateReporter} says: not at all (the
 * host's default), quick saved without the vault, or encrypted with the
 * password vault key.
 */
public class JXWSaveLoadTemplate extends CBSaveLoadTemplate
{
    /**
     * How the password of the connection being saved is to be stored.
     */
    public enum PwdHandling
    {
        /** the password is not saved (the host's default) */
        NOSAVE,
        /** the password is saved without the vault */
        QUICKSAVE,
        /** the password is saved encrypted with the vault key */
        VAULTSAVE
    }

    /**
     * Reports how the password being saved is to be handled.
     */
    public interface PasswordStateReporter
    {
        /**
         * @return the password handling chosen for the password being saved
         */
        PwdHandling getPasswordHandling();
    }

    private static final String QUICK_PREFIX = "{quick}";
    private static final String VAULT_PREFIX = "{vault}";
    /**
     * Vault values are laid out as 16 salt bytes, then 12 IV bytes, then the ciphertext with its
     * 16-byte GCM tag; encrypt and decrypt both rely on these lengths.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    private static Logger log = Logger.getLogger(JXWSaveLoadTemplate.class.getName());

    /**
     * The map is keyed by configFile, with one entry per file that lasts for the life of the JVM.
     */
    private static final Map<String, Properties> openFiles = new HashMap<String, Properties>();

    private PasswordStateReporter reporter;

    /**
     * Creates a template that saves to, and loads from, a file in the host's config directory.
     * @param fileName the name of the file, e.g. "connections.txt"
     */
    public JXWSaveLoadTemplate(String fileName)
    {
        super(JXplorer.APPLICATION_NAME, fileName);

        // the templates of one file share its contents, so that the connection window's template
        // sees, and does not write back over, the vault's recoding and clearing.
        Properties shared = openFiles.putIfAbsent(configFile, templates);
        // putIfAbsent returns null for the first template of a file, which keeps its own
        // Properties; each later template drops its own object and uses the shared one.
        if (shared != null)
            templates = shared;
    }

    /**
     * Sets what reports how the password being saved is to be handled.
     * @param passwordStateReporter the reporter, usually the connection window
     */
    public void setPasswordStateReporter(PasswordStateReporter passwordStateReporter)
    {
        reporter = passwordStateReporter;
    }

    @Override
    protected String getPasswordDataToSave(String password)
    {
        // With no reporter set, the host's default applies and the password is not saved.
        PwdHandling handling = (reporter == null ? PwdHandling.NOSAVE : reporter.getPasswordHandling());

        // For example, a quick save of pw stores {quick}pw, which stays readable in the file.
        if (handling == PwdHandling.QUICKSAVE)
            return QUICK_PREFIX + password;

        // If no vault key is given, a VAULTSAVE falls through to the host's default rather than
        // being stored unencrypted.
        if (handling == PwdHandling.VAULTSAVE && unlockVault())
            return encrypt(password, JXWVault.getKey());

        return super.getPasswordDataToSave(password);
    }

    @Override
    protected String getPasswordDataFromLoad(String data)
    {
        if (data != null && data.startsWith(QUICK_PREFIX))
            return data.substring(QUICK_PREFIX.length());

        // When decryption fails, for example because the value was written under another key, the
        // data goes on to the host; the tests expect an empty password in that case.
        if (data != null && data.startsWith(VAULT_PREFIX) && unlockVault())
        {
            try
            {
                return decrypt(data, JXWVault.getKey());
            }
            catch (GeneralSecurityException e)
            {
                log.warning("unable to decrypt a vault saved password: " + e.getMessage());
            }
        }

        return super.getPasswordDataFromLoad(data);
    }

    /**
     * Re-encrypts every vault saved password in the file from the old key to the new one,
     * and writes the file.
     * @param oldKey the key the passwords are encrypted with now
     * @param newKey the key to encrypt them with
     */
    public void recodePasswords(char[] oldKey, char[] newKey)
    {
        for (Map.Entry<Object, Object> entry : templates.entrySet())
        {
            // Every property in the file is scanned, but only values carrying the vault marker are
            // changed.
            String value = entry.getValue().toString();
            if (value.startsWith(VAULT_PREFIX))
            {
                try
                {
                    // A value that fails to decrypt under oldKey is logged and left as it was,
                    // still encrypted under the old key.
                    entry.setValue(encrypt(decrypt(value, oldKey), newKey));
                }
                catch (GeneralSecurityException e)
                {
                    log.warning("unable to recode vault saved password " + entry.getKey() + ": " + e.getMessage());
                }
            }
        }
        saveToFile();
    }

    /**
     * Removes every vault saved password from the file, keeping quick saved ones,
     * and writes the file.
     */
    public void clearAllVaultPasswords()
    {
        for (Map.Entry<Object, Object> entry : templates.entrySet())
        {
            if (entry.getValue().toString().startsWith(VAULT_PREFIX))
                entry.setValue("");
        }
        saveToFile();
    }

    /**
     * @return true if the vault key is held, after asking the user for it if it was not.
     */
    private boolean unlockVault()
    {
        if (!JXWVault.hasKey())
            JXWVault.enterVaultKey(JOptionPane.getFrameForComponent(this));

        return JXWVault.hasKey();
    }

    private static String encrypt(String password, char[] key)
    {
        try
        {
            // A fresh salt and IV are drawn on every call, so the same password saved twice
            // encodes differently.
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(128, iv));
            byte[] cipherText = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

            // For example, the 11-byte vaultSecret gives 27 ciphertext bytes (11 plus the 16-byte
            // tag), 55 bytes in all, which Base64 turns into 76 characters after the marker.
            ByteBuffer buffer = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length);
            buffer.put(salt).put(iv).put(cipherText);
            return VAULT_PREFIX + Base64.getEncoder().encodeToString(buffer.array());
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("unable to encrypt password", e);
        }
    }

    private static String decrypt(String data, char[] key) throws GeneralSecurityException
    {
        // This reverses encrypt's layout; a wrong key fails GCM's tag check with an
        // AEADBadTagException, which is a GeneralSecurityException for the caller to handle.
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(data.substring(VAULT_PREFIX.length())));
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        buffer.get(salt).get(iv);
        byte[] cipherText = new byte[buffer.remaining()];
        buffer.get(cipherText);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec deriveKey(char[] key, byte[] salt) throws GeneralSecurityException
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // PBKDF2 runs 10000 iterations to give a 256-bit AES key; because the salt is stored with
        // each value, the same vault key re-derives it, and changing these numbers would leave
        // existing values undecryptable.
        byte[] keyBytes = factory.generateSecret(new PBEKeySpec(key, salt, 10000, 256)).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }
}
