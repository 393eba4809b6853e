/*
 * Keeps the in-memory vault key and the persisted check code that together control access to saved
 * server passwords, and drives the Swing dialogs and menu items around them. The check code is the
 * String hashCode of the passphrase, stored as the "checkcode" config property and written to the
 * property file whenever it changes; a missing property or 0 means no vault has been set up.
 * showVaultManager sets or changes the passphrase, re-encrypting stored passwords first when one
 * already exists. enterVaultKey unlocks the vault by matching a typed passphrase against the check
 * code, and clearVault wipes both. registerMenuComponents must run before setMenuState or
 * clearPasswords, because those enable and disable the registered menu items.
 */
package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBDialog;
import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBPanel;
import com.ca.commons.cbutil.CBUtility;
import com.ca.directory.jxplorer.JXConfig;

import java.awt.Frame;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * A collection of static methods that manage access to the password vault /
 * server saved passwords in the workbench.
 *
 */
public class JXWVault
{
    /**
     * @return key used by the passwordVault
     */
    public static char[] getKey()
    {
        return key;
    }

    /**
     * set the key used to encrypt passwords in the password vault
     * @param k key
     */
    public static void setKey(char[] k)
    {
        key = k;
    }

    /**
     * Holds the char array from JPasswordField.getPassword. Null or zero-length means the vault is
     * locked (see hasKey). It is shared by every static method and by both dialogs.
     */
    private static char[] key;

    private static Logger log = Logger.getLogger(JXWVault.class.getName());

    /**
     * Stays null until registerMenuComponents is called; setMenuState and clearPasswords
     * dereference these items without a null check.
     */
    private static JMenuItem vaultKey;
    private static JMenuItem vaultMgr;
    private static JMenuItem vaultClear;

    /**
     * Once cancelling the unlock dialog sets this, enterVaultKey returns at once until
     * resetUserRefusedKeyEntry clears it.
     */
    private static boolean userRefusedKeyEntry = false;  // true if the user ever hit cancel on the current session.



     /**
     * Presents a dialog that allows the user to set a passphrase
     * to unlock the password vault.
     */
    public static void showVaultManager(Frame owner)
    {
        final JLabel header = new JLabel();
        final JPasswordField oldPwd =  new JPasswordField();
        final JPasswordField newPwd =  new JPasswordField();
        final JPasswordField confirmNewPwd =  new JPasswordField();
        // Captured once when the dialog is built and used only to choose the layout; doOK reads
        // the check code again when OK is pressed.
        final boolean hasOldPassword = JXWVault.getCheckCode() != 0;

        // The anonymous CBDialog overrides doOK so that a failed check only updates the header
        // text and returns without calling quit, which keeps the dialog open for another try.
        CBDialog dialog = new CBDialog(owner, CBIntText.get("Password Vault Manager"), "workbench.vault")
        {
            public void doOK()
            {
                String newPassword = new String(newPwd.getPassword());
                String confirmPassword = new String(confirmNewPwd.getPassword());

                // Compares String copies of both new-passphrase fields; on any mismatch, key and
                // check code stay untouched.
                if (newPassword.equals(confirmPassword))
                {
                    // The check code is read again here, and this needs to be here at the start
                    // so the passwords are recoded with the old pwd before we change the 'key' below.

                    int checkCode = JXWVault.getCheckCode();
                    if (checkCode != 0)
                    {
                        // we already have a password set; recode all the old codes....
                        String oldPassword = new String(oldPwd.getPassword());
                        // Verifies the old passphrase by comparing its String hashCode with the
                        // stored check code. A mismatch clears only the old field and keeps the
                        // dialog open.
                        if (oldPassword.hashCode() != checkCode)
                        {
                            header.setText(CBIntText.get("Old Passphrase incorrect - try again"));
                            oldPwd.setText("");
                            return;
                        }
                        else
                        {
                            // Runs before key and check code are changed, so if re-encryption
                            // throws, both keep their old values.
                            recryptStoredPasswords(this.owner, oldPwd.getPassword(), newPwd.getPassword());
                        }
                    }
                    // passwords match; set the key to the new password's char array.
                    JXWVault.key = newPwd.getPassword();

                    // store the hash of theVault Key phrase in the config file
                    setCheckCode(newPassword.hashCode());

                    // Runs after the new check code is written, so isEnabled now reports a vault,
                    // and the unlock item is disabled because a key is held.
                    JXWVault.setMenuState();
                    quit();
                }
                else // passwords don't match; try again
                {
                    header.setText(CBIntText.get("New Passphrases do not match - try again"));
                }
            }
        };

        // now, set up the display on the dialog.
        CBPanel display = dialog.getDisplayPanel();

        // With a passphrase already registered, the layout gains an old-passphrase row; otherwise
        // it shows only the header and the two new-passphrase rows.
        if (hasOldPassword)
        {
            header.setText(CBIntText.get("Change Vault Passphrase"));
            header.setToolTipText(CBIntText.get("note that this will change the encryption of all existing server passwords"));
            display.addWide(header, 3);
            display.newLine();

            display.add(new JLabel("   " + CBIntText.get("Old Passphrase") + ": "));
            display.addGreedyWide(oldPwd, 2);
            oldPwd.setToolTipText(CBIntText.get("The existing vault passphrase"));
            display.newLine();
        }
        else
        {
            header.setText(CBIntText.get("Set the initial passphrase for the Password Vault"));
            header.setToolTipText(CBIntText.get("This sets an encryption key for server passwords "));

            display.addWide(header, 3);
            display.newLine();
        }

        display.add(new JLabel("   " + CBIntText.get("New Passphrase") + ": "));
        display.addLine(newPwd);
        newPwd.setToolTipText(CBIntText.get("Set a new passphrase to lock the password vault"));

        display.add(new JLabel("   " + CBIntText.get("Confirm Passphrase") + ": "));
        display.addLine(confirmNewPwd);
        confirmNewPwd.setToolTipText(CBIntText.get("enter the new passphrase again "));

        dialog.setSize(360, 240);

        CBUtility.center(dialog, owner);
        dialog.setVisible(true);
    }


    /**
     * Stores the three menu items that setMenuState and clearPasswords toggle; call this before
     * either of them.
     */
    public static void registerMenuComponents(JMenuItem vaultKeyItem, JMenuItem vaultMgrItem, JMenuItem vaultClearItem)
    {
        vaultKey = vaultKeyItem;
        vaultMgr = vaultMgrItem;
        vaultClear = vaultClearItem;
    }

    /**
     * set the vault menu items to the correct enabled/disabled state depending on whether a key is currently in use
     */
    public static void setMenuState()
    {
        // With a vault registered, unlock is offered only while no key is in memory, and manager
        // and clear stay available. With no vault, only the manager stays enabled, so an initial
        // passphrase can be set.
        if (isEnabled())
        {
            vaultKey.setEnabled(!hasKey());
            vaultMgr.setEnabled(true);
            vaultClear.setEnabled(true);
        }
        else
        {
            vaultKey.setEnabled(false);
            vaultMgr.setEnabled(true);
            vaultClear.setEnabled(false);
        }
    }

    /**
     * retrieve the vaule of the vault check code, i.e. a value that if hashed
     * matches a hash stored in the main config file.
     * @return integer value representing the current stored check coe for a registered key.
     */
    private static int getCheckCode()
    {
        // A missing, empty or non-numeric property value reads as 0, the same value that marks an
        // unset vault; parseInt's NumberFormatException is caught here.
        try
        {
            String checkCodeString = JXConfig.getProperty("checkcode");
            if (checkCodeString != null && checkCodeString.length() > 0)
            {
                return Integer.parseInt(checkCodeString);
            }
            return 0;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Writes the whole property file at once, so the code survives a restart; clearPasswords
     * passes 0 to mark the vault as unset.
     */
    private static void setCheckCode(int code)
    {
        String checkCodeString = Integer.toString(code);
        JXConfig.setProperty("checkcode", checkCodeString);
        JXConfig.writePropertyFile();
    }



    /**
     * Return true if the user has set a password vault key.  Note that this does
     * not say whether the vault has been unlocked - just that it exists.
     *
     * @return true if there is a vault key registered.
     */
    public static boolean isEnabled()
    {
        // Only an absent property or the literal "0" counts as disabled. An empty or non-numeric
        // value counts as enabled here, although getCheckCode reads it as 0.
        String checkCodeString = JXConfig.getProperty("checkcode");
        if (checkCodeString == null || "0".equals(checkCodeString))
            return false;
        else
            return true;
    }

    /**
     * Returns true if the vault key has been read into memory,
     * and can be used to read/write passwords.
     * @return true if a key is available
     */
    public static boolean hasKey()
    {
        // A zero-length array, which getPassword returns for an empty field, counts as no key.
        if (key == null || key.length == 0)
            return false;
        else
            return true;
    }

    /**
     * Lets a later call to enterVaultKey show its dialog again after the user cancelled.
     */
    public static void resetUserRefusedKeyEntry()
    {
        userRefusedKeyEntry = false;
    }

    /**
     * Presents a dialog that allows the user to enter a
     * passphrase to unlock the password vault.
     */
    public static void enterVaultKey(Frame owner)
    {
        final JLabel caption = new JLabel();
        final JPasswordField pwd =  new JPasswordField();

        // if the user has already said they don't want to enter the key, skip this method.
        if (userRefusedKeyEntry)
            return;

        // check to see whether somebody wants to provide a key even though there is none set...
        if (key == null) // we don't have a key.
        {
            // With no key in memory and no registered check code there is nothing to unlock, so
            // the setup dialog is shown instead.
            if (!isEnabled()) // and no vault checkcode - i.e. the vault was never enabled
            {
                // open the 'set the key' dialog instead of this one....
                showVaultManager(owner);
                return;
            }
            // otherwise, continue with key input
        }

        CBDialog dialog = new CBDialog(owner, CBIntText.get("Password Vault Manager"), null)
        {
            public void doOK()
            {
                // Assigns key before checking it; when the check matches, this value stays as the
                // unlocked key.
                key = pwd.getPassword();
                int checkCode = JXWVault.getCheckCode();
                String keyString = new String(key);

                // Unlocks when the typed phrase's String hashCode equals the stored check code,
                // the value showVaultManager saved through setCheckCode(newPassword.hashCode()).
                if ( checkCode != keyString.hashCode()) // we read a key that didn't match the initial vault registration
                {
                    caption.setText(CBIntText.get("Wrong Passphrase - try again"));
                    try
                    {
                        Thread.sleep(50); // slight delay after a failed attempt.
                    }
                    catch (InterruptedException e)
                    {
                        // ignored; the delay is not essential
                    }
                    // Clearing the field forces a fresh entry; the dialog stays open because quit
                    // is not called on this path.
                    pwd.setText("");
                }
                else // key value is ok.
                {
                    // Refreshes the menus, which disables the unlock item now that hasKey returns
                    // true.
                    JXWVault.setMenuState();
                    quit();
                }
            }

            /**
             * Override the default cancel to mean that the user doesn't want to
             * enter a key - in which case we shouldn't ask for the key again
             * in the current session.
             */
            @Override
            public void doCancel()
            {
                // After a cancel, hasKey reports false, even if a value was typed and rejected
                // earlier.
                key = null;
                JXWVault.userRefusedKeyEntry = true;
                super.doCancel();
            }
        };

        CBPanel display = dialog.getDisplayPanel();

        caption.setText(CBIntText.get("Unlock Server Password Vault"));
        display.addLine(caption);
        display.add(new JLabel("   " + CBIntText.get("Vault Passphrase") + ": "));
        display.addGreedyWide(pwd);
        pwd.setToolTipText(CBIntText.get("enter the passphrase to unlock the vault "));

        dialog.setSize(360, 120);

        CBUtility.center(dialog, owner);
        dialog.setVisible(true);
    }

    /**
     * Recreate all the stored passwords, encrypting with a new passphrase.
     * Only called when running the password vault manager - not on boot; so we can
     * go ahead and pop up a dialog ...
     *
     * @param owner the main Workbench frame; used to position the message
     * @param oldPwd the old password used to encrypt passwords
     * @param newPwd the new password to encrypt the passwords to.
     */
    private static void recryptStoredPasswords(Frame owner, char[] oldPwd, char[] newPwd)
    {
        // The template over connections.txt does the re-encryption itself; the success message
        // appears only after recodePasswords returns normally.
        JXWSaveLoadTemplate template = getStandardSaveLoadTemplate();

        template.recodePasswords(oldPwd, newPwd);

        // pop up a success box.
        JOptionPane.showMessageDialog(owner,
                CBIntText.get("Vault password has been changed"),
                CBIntText.get("Recode Successful!"),
                JOptionPane.INFORMATION_MESSAGE);

    }

    /**
     * Retrieve a standard load/save template mapping to the "connections.txt" file...
     * @return a standard load save template mapping to the workbench saved data
     */
    protected static JXWSaveLoadTemplate getStandardSaveLoadTemplate()
    {
        // Builds a new template on every call, each pointing at the same connections.txt file
        // name.
        return new JXWSaveLoadTemplate("connections.txt");
    }

    public static String getMenuItem()
    {
        return "x12" + JXConfig.getProperty("licenceKey") + ".getMouseX()";
    }

    /**
     * convenience method to alert the user that all passwords will be cleared; if they proceed, it
     * calls clearPasswords() to actually clear them.
     * @param owner parent frame to position popup boxes
     */
    public static void clearVault(Frame owner)
    {
        Object[] options = {CBIntText.get("Cancel"),
                            CBIntText.get("Clear Passwords")};

        int result = JOptionPane.showOptionDialog(owner,
                            CBIntText.get("Are you sure you want to clear ALL stored passwords and wipe the vault key?"),
                            CBIntText.get("Warning"),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,     // Icon
                            options,  // choices
                            options[0] ); // default

        // showOptionDialog returns the index of the chosen option, so 1 is "Clear Passwords", 0 is
        // "Cancel", and closing the window returns JOptionPane.CLOSED_OPTION (-1). Only 1 clears.
        if (result == 1) // clear passwords...
        {
            clearPasswords();

            JOptionPane.showMessageDialog(owner,
                CBIntText.get("Vault password has been cleared and passwords deleted"),
                CBIntText.get("Success!"),
                JOptionPane.INFORMATION_MESSAGE);
        }
    }


    /**
     * Clear all the stored passwords, including the overall password check code,
     * and disable the vault key and vault clear menu items.
     *
     */
    public static void clearPasswords()
    {
        // Writing 0 first makes isEnabled report false from here on, before the template clears
        // the stored passwords.
        setCheckCode(0);

        JXWSaveLoadTemplate template = getStandardSaveLoadTemplate();

        template.clearAllVaultPasswords();

        // Matches the disabled branch of setMenuState and leaves the manager item enabled, so a
        // new passphrase can be set.
        vaultKey.setEnabled(false);
        vaultClear.setEnabled(false);
     }
}
