/*
 * Makes the host's browser window build a JXWMainMenu instead of the host's menu, and brings the
 * vault menu items into line with the vault when the window first opens.
 */
package com.dorverix.jxworkbench;

import com.ca.directory.jxplorer.JXplorerBrowser;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A workbench browser window: the host's browser window with the workbench's main menu.
 */
public class JXWBrowser extends JXplorerBrowser
{
    /**
     * Creates the window; the vault menu items get their state when it opens.
     */
    public JXWBrowser()
    {
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                // AWT fires windowOpened only the first time the window is made visible, so this
                // runs once per window.
                JXWVault.setMenuState();
            }
        });
    }

    @Override
    protected void setupMenu()
    {
        mainMenu = new JXWMainMenu(this);
    }
}
