package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBIntText;
import com.ca.directory.jxplorer.JXConfig;
import com.ca.directory.jxplorer.JXplorerBrowser;
import com.ca.directory.jxplorer.MainMenu;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The workbench's main menu: the host's, with the password vault items in the Security menu.
 */
public class JXWMainMenu extends MainMenu
{
    /**
     * Creates the menu bar of a workbench browser window.
     * @param jxplorerBrowser the window the menu belongs to
     */
    public JXWMainMenu(JXplorerBrowser jxplorerBrowser)
    {
        super(jxplorerBrowser);
    }

    @Override
    protected void setupSSLMenu(JMenu menu)
    {
        super.setupSSLMenu(menu);

        JMenuItem vaultKey = new JMenuItem(CBIntText.get("Enter Vault Key"));
        JMenuItem vaultMgr = new JMenuItem(CBIntText.get("Password Vault Manager"));
        JMenuItem vaultClear = new JMenuItem(CBIntText.get("Clear Vault"));

        vaultKey.addActionListener(e ->
        {
            JXWVault.resetUserRefusedKeyEntry();
            JXWVault.enterVaultKey(browser);
        });
        vaultMgr.addActionListener(e -> JXWVault.showVaultManager(browser));
        vaultClear.addActionListener(e -> JXWVault.clearVault(browser));

        menu.addSeparator();
        menu.add(vaultKey);
        menu.add(vaultMgr);
        menu.add(vaultClear);

        JXWVault.registerMenuComponents(vaultKey, vaultMgr, vaultClear);
    }

    /**
     * Opens the workbench's connection window, creating it the first time.
     */
    @Override
    public void connect()
    {
        if (getConnection == null)
            getConnection = new JXWOpenConWin(browser, JXConfig.getProperty(JXConfig.CLIENT_PATH_PROPERTY),
                    JXConfig.getProperty(JXConfig.CA_PATH_PROPERTY), JXConfig.getProperty("option.ldap.referral"),
                    JXConfig.getProperty("option.ldap.searchAliasBehaviour"));
        super.connect();
    }
}
