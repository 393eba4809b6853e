/*
 * Adds a Save Password choice to the host's connection window and makes the window's save/load
 * template a JXWSaveLoadTemplate. At save time that template asks the window, as its
 * PasswordStateReporter, how to store the password. The combo box's items map by index onto the
 * PwdHandling constants.
 */
package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBJComboBox;
import com.ca.commons.cbutil.CBSaveLoadTemplate;
import com.ca.commons.cbutil.CBUtility;
import com.ca.directory.jxplorer.JXOpenConWin;
import com.ca.directory.jxplorer.JXplorerBrowser;

import javax.swing.JLabel;

/**
 * The workbench's connection window: the host's, with a choice of how the password
 * of a saved connection is kept, and saving and loading through a {@link JXWSaveLoadTemplate}.
 */
public class JXWOpenConWin extends JXOpenConWin implements JXWSaveLoadTemplate.PasswordStateReporter
{
    /**
     * This field must stay without an initializer: an initializer would run after the host's
     * constructor returns and wipe the value that initGUI set.
     */
    private CBJComboBox passwordHandling;  // set in initGUI, while the host's constructor runs

    /**
     * Creates the connection window of a browser window.
     * @param browser the browser window that connects
     * @param clientCerts the client keystore path
     * @param caCerts the trusted CA keystore path
     * @param referral how referrals are handled
     * @param aliasHandling how aliases are handled while searching
     */
    public JXWOpenConWin(JXplorerBrowser browser, String clientCerts, String caCerts, String referral, String aliasHandling)
    {
        super(browser, browser.getDisplayLabel(), clientCerts, caCerts, referral, aliasHandling);
        // The window is packed after the host's constructor has built the panels, so the added row
        // counts in its size.
        pack();
        CBUtility.center(this, browser);
    }

    @Override
    protected void initGUI(String help, JLabel statusDisplay)
    {
        super.initGUI(help, statusDisplay);

        // The item order must match PwdHandling: index 0 is NOSAVE, 1 is QUICKSAVE and 2 is
        // VAULTSAVE.
        passwordHandling = new CBJComboBox(new String[] {CBIntText.get("Not Saved"),
                                                         CBIntText.get("Quick Save"),
                                                         CBIntText.get("Save in Vault")});
        passwordHandling.setToolTipText(CBIntText.get("how the password is kept when the connection is saved"));
        securityPanel.add(new JLabel(CBIntText.get("Save Password") + ": "));
        securityPanel.addLine(passwordHandling);
    }

    @Override
    protected CBSaveLoadTemplate getNewCBSaveLoadTemplate(String applicationName, String fileName)
    {
        JXWSaveLoadTemplate template = new JXWSaveLoadTemplate(fileName);
        // The window itself is the reporter, so the combo's current choice decides each save.
        template.setPasswordStateReporter(this);
        return template;
    }

    /**
     * @return how the password is to be saved, as chosen in the window
     */
    public JXWSaveLoadTemplate.PwdHandling getPasswordHandling()
    {
        // The selected index picks the constant by ordinal; for example, Quick Save at index 1
        // gives QUICKSAVE.
        return JXWSaveLoadTemplate.PwdHandling.values()[passwordHandling.getSelectedIndex()];
    }
}
