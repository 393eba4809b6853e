/*
 * Tests the three ways JXWSaveLoadTemplate keeps passwords, against a connections.txt in a
 * temporary config directory. The save and load helpers go through a panel holding a single
 * password field, and JXWVault is given a known key before each test.
 */
package com.dorverix.jxworkbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ca.directory.jxplorer.JXConfig;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saves and loads connection passwords through the workbench's template, the reporters
 * standing in for the connection window.
 */
public class JXWSaveLoadTemplateTest
{
    @ClassRule
    public static TemporaryFolder configDir = new TemporaryFolder();

    private final JPasswordField password = new JPasswordField();
    private final JPanel connectionPanel = new JPanel();
    private JXWSaveLoadTemplate window;  // the connection window's template

    @BeforeClass
    public static void setUpConfig()
    {
        // The property is set before setupProperties so that the config, and the connections file
        // the first test reads back, live in the temporary folder; the trailing separator is part
        // of the value.
        System.setProperty("jxplorer.config", configDir.getRoot().getPath() + File.separator);
        JXConfig.setupProperties();
    }

    @Before
    public void setUp()
    {
        // Each test gets a new template, but templates of one file share their Properties, so
        // entries saved by an earlier test are still present.
        window = new JXWSaveLoadTemplate("connections.txt");
        connectionPanel.add(password);
        JXWVault.setKey("first key".toCharArray());
    }

    private void save(String name, String pwd, JXWSaveLoadTemplate.PasswordStateReporter reporter)
    {
        // The reporter is read when the password is saved, so it must be set before
        // saveContainerInfo.
        window.setPasswordStateReporter(reporter);
        password.setText(pwd);
        window.saveContainerInfo(connectionPanel, name);
        window.saveToFile();
    }

    private String load(String name)
    {
        // The field is cleared first so that a value left over from the last save cannot pass the
        // assertion.
        password.setText("");
        window.loadContainerInfo(connectionPanel, name);
        return new String(password.getPassword());
    }

    @Test
    public void quickAndVaultPasswordsRoundTripAndVaultOnesAreNotPlain() throws Exception
    {
        save("quick", "quickSecret", new QuickSaveStateReporter(this));
        save("vault", "vaultSecret", new VaultSaveStateReporter(this));

        assertEquals("quickSecret", load("quick"));
        assertEquals("vaultSecret", load("vault"));
        String file = new String(Files.readAllBytes(new File(configDir.getRoot(), "connections.txt").toPath()));
        // The vault password must be encrypted in the file, not merely readable back.
        assertFalse(file.contains("vaultSecret"));
    }

    @Test
    public void passwordsRecodedByTheVaultReadWithTheNewKeyOnly()
    {
        save("vault", "vaultSecret", new VaultSaveStateReporterAlt(this));

        // The recoded entry reaches window through the shared Properties.
        JXWVault.getStandardSaveLoadTemplate().recodePasswords("first key".toCharArray(), "second key".toCharArray());

        JXWVault.setKey("second key".toCharArray());
        assertEquals("vaultSecret", load("vault"));
        JXWVault.setKey("first key".toCharArray());
        // Under the old key the value no longer decrypts, and the load gives an empty password.
        assertEquals("", load("vault"));
    }

    @Test
    public void clearingTheVaultDropsVaultPasswordsAndKeepsQuickOnes()
    {
        // A non-zero value is set so that clearPasswords' reset to 0 can be seen.
        JXConfig.setProperty("checkcode", "12345");
        JMenuItem vaultKey = new JMenuItem();
        JMenuItem vaultMgr = new JMenuItem();
        JMenuItem vaultClear = new JMenuItem();
        JXWVault.registerMenuComponents(vaultKey, vaultMgr, vaultClear);
        save("quick", "quickSecret", new QuickSaveStateReporter(this));
        save("vault", "vaultSecret", new VaultSaveStateReporter(this));

        JXWVault.clearPasswords();

        assertEquals("0", JXConfig.getProperty("checkcode"));
        assertFalse(JXWVault.isEnabled());
        assertFalse(vaultKey.isEnabled());
        assertFalse(vaultClear.isEnabled());
        assertEquals("quickSecret", load("quick"));
        assertEquals("", load("vault"));
    }
}
