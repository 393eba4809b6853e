/*
 * Starts the host LDAP browser with workbench windows: main runs the host's Java and file checks
 * first, and createNewBrowser, which the host calls for each window, returns a JXWBrowser.
 */
package com.dorverix.jxworkbench;

import com.ca.directory.jxplorer.JXplorer;
import com.ca.directory.jxplorer.JXplorerBrowser;

/**
 * Starts the workbench: the host LDAP browser, whose browser windows are the workbench's.
 */
public class JXWorkbench extends JXplorer
{
    /**
     * Creates the workbench, opening its first browser window.
     */
    public JXWorkbench()
    {
        super(false);
    }

    /**
     * Starts the workbench after the host's own startup checks.
     * @param args not used
     */
    public static void main(String[] args)
    {
        // If either check fails, nothing is created and main simply returns.
        if (checkJavaEnvironment() && checkFileEnvironment())
            new JXWorkbench();
    }

    /**
     * Creates a workbench browser window.
     * @return the new window
     */
    @Override
    public JXplorerBrowser createNewBrowser(int x, int y, int width, int height)
    {
        JXplorerBrowser browser = new JXWBrowser();
        browser.setBounds(x, y, width, height);
        browser.init(this);
        // The new window goes into the host's browser list before it is returned.
        getBrowsers().add(browser);
        return browser;
    }
}
