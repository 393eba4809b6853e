/*
 * Adds three password vault items to the Security menu and a Run Report item to the Tools menu,
 * and swaps in the workbench's own connection window. The vault items only forward to JXWVault's
 * static methods, and they are handed to it through registerMenuComponents so it can change their
 * state. runReport compiles a chosen design and fills it on a worker thread. Before filling, it
 * passes the browser's broker, the tree's DN and a progress monitor to the report classes through
 * static setters.
 */
package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBUtility;
import com.ca.directory.jxplorer.JXConfig;
import com.ca.directory.jxplorer.JXplorerBrowser;
import com.ca.directory.jxplorer.MainMenu;
import com.ca.directory.jxplorer.tree.SmartTree;
import com.dorverix.jxworkbench.reports.JRLDAPDataSource;
import com.dorverix.jxworkbench.reports.JRLDAPQueryExecuter;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.ProgressMonitor;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.view.JasperViewer;

/**
 * The workbench's main menu: the host's, with the password vault items in the Security menu
 * and LDAP reports in the Tools menu.
 */
public class JXWMainMenu extends MainMenu
{
    private static Logger log = Logger.getLogger(JXWMainMenu.class.getName());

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

        // The vault keeps these items so it can enable and disable them; the test expects vaultKey
        // and vaultClear to be disabled once the vault's passwords are cleared.
        JXWVault.registerMenuComponents(vaultKey, vaultMgr, vaultClear);
    }

    /**
     * Opens the workbench's connection window, creating it the first time.
     */
    @Override
    public void connect()
    {
        // The window is built once and then reused, so the four config properties are read only on
        // the first connect; later changes to them do not reach it.
        if (getConnection == null)
            getConnection = new JXWOpenConWin(browser, JXConfig.getProperty(JXConfig.CLIENT_PATH_PROPERTY),
                    JXConfig.getProperty(JXConfig.CA_PATH_PROPERTY), JXConfig.getProperty("option.ldap.referral"),
                    JXConfig.getProperty("option.ldap.searchAliasBehaviour"));
        super.connect();
    }

    @Override
    protected void setupToolsMenu(JMenu menu)
    {
        super.setupToolsMenu(menu);

        JMenuItem runReport = new JMenuItem(CBIntText.get("Run Report..."));
        runReport.addActionListener(e -> runReport());
        menu.add(runReport);
    }

    /**
     * Asks for a report design (.jrxml), compiles it, fills it from the directory and opens it in
     * JasperReports' viewer.  A report with a query is filled by the "ldap" query executer from the
     * connected directory, starting at the DN selected in the tree; one without a query lists the
     * results in the search tree.
     */
    public void runReport()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(CBIntText.get("Report designs (.jrxml)"), "jrxml"));
        // Cancelling or closing the chooser ends here, before any monitor or thread is created.
        if (chooser.showOpenDialog(browser) != JFileChooser.APPROVE_OPTION)
            return;

        final File design = chooser.getSelectedFile();
        // The range is 0 to 100, and it goes to JRLDAPDataSource through a static setter, so
        // whichever data source the fill creates shares it.
        final ProgressMonitor monitor = new ProgressMonitor(browser, CBIntText.get("Running report"), design.getName(), 0, 100);
        JRLDAPDataSource.setProgressMonitor(monitor);

        // Compiling and filling run on a new thread so the event thread stays free to repaint the
        // monitor.
        new Thread(() ->
        {
            try
            {
                JasperReport report = JasperCompileManager.compileReport(design.getPath());
                JasperPrint print;
                // A design with no query is filled from the entries shown in the search results
                // tree, starting at that tree's root DN, instead of querying the directory.
                if (report.getQuery() == null)
                {
                    SmartTree searchTree = browser.getSearchTree();
                    print = JasperFillManager.fillReport(report, new HashMap<String, Object>(),
                            new JRLDAPDataSource(searchTree, searchTree.getRootDN()));
                }
                else
                {
                    // JasperReports creates the query executer inside fillReport, so the broker
                    // and start DN are handed over beforehand as static defaults; the start DN is
                    // whatever is selected in the main tree at this moment.
                    JRLDAPQueryExecuter.setDefaultJNDIBroker(browser.getJndiBroker());
                    JRLDAPQueryExecuter.setDefaultDN(browser.getTree().getCurrentDN());
                    print = JasperFillManager.fillReport(report, new HashMap<String, Object>());
                }
                // false keeps the JVM running when the viewer window is closed.
                JasperViewer.viewReport(print, false);
            }
            catch (JRException e)
            {
                log.warning("unable to run report " + design + ": " + e.getMessage());
                CBUtility.error(browser, CBIntText.get("Unable to run the report"), e);
            }
            finally
            {
                // The finally closes the monitor on every path, whether the run succeeds or fails.
                monitor.close();
            }
        }).start();
    }
}
