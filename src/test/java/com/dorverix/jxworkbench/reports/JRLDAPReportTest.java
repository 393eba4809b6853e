/*
 * The directory and broker are built once and shared by every test, which is why a test that
 * changes the directory puts it back. fill compiles the example design, optionally with a replaced
 * query and extra String parameters, and returns the printed texts of the detail rows. The data
 * source tests instead step through rows with next and read fields by name and type.
 */
package com.dorverix.jxworkbench.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.commons.jndi.ConnectionData;
import com.ca.commons.naming.DN;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example report and the LDAP data source against an in-memory directory on 127.0.0.1
 * holding the example LDIF, through a host broker connected to it.
 */
public class JRLDAPReportTest
{
    private static InMemoryDirectoryServer server;
    private static JNDIDataBroker broker;

    @BeforeClass
    public static void startDirectory() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example");
        // The broker binds with these same credentials.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 lets the system pick a free port, which getListenPort then supplies for the
        // broker's URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(config);
        // true clears the directory before importing.
        server.importFromLDIF(true, "examples/people.ldif");
        server.startListening();

        ConnectionData connection = new ConnectionData();
        connection.version = 3;
        connection.setURL("127.0.0.1", server.getListenPort());
        connection.userDN = "cn=admin";
        connection.pwd = "secret".toCharArray();
        broker = new JNDIDataBroker();
        broker.openConnection(connection);
        // These are static defaults, set the way runReport sets them; with a null DN, a query that
        // names no DN starts at the broker's fallback root.
        JRLDAPQueryExecuter.setDefaultJNDIBroker(broker);
        JRLDAPQueryExecuter.setDefaultDN(null);
    }

    @AfterClass
    public static void stopDirectory()
    {
        server.shutDown(true);
    }

    private static List<String> fill(String query, Map<String, Object> parameters) throws Exception
    {
        JasperDesign design = JRXmlLoader.load("examples/people.jrxml");
        if (query != null)
            ((JRDesignQuery) design.getQuery()).setText(query);
        for (String name : parameters.keySet())
        {
            // Each map key is declared as a String parameter, so a $P{} of that name in the query
            // compiles and receives the value.
            JRDesignParameter parameter = new JRDesignParameter();
            parameter.setName(name);
            parameter.setValueClass(String.class);
            design.addParameter(parameter);
        }

        JasperPrint print = JasperFillManager.fillReport(JasperCompileManager.compileReport(design), new HashMap<String, Object>(parameters));

        List<String> cells = new ArrayList<String>();  // the detail rows' texts, below the column headers
        for (JRPrintPage page : print.getPages())
        {
            for (JRPrintElement element : page.getElements())
            {
                // Header texts sit at y 50 or above, so only detail cells are kept, page by page
                // in print order.
                if (element instanceof JRPrintText && element.getY() > 50)
                    cells.add(((JRPrintText) element).getFullText());
            }
        }
        return cells;
    }

    @Test
    public void reportInLdapLanguageFillsOneRowPerEntryAndExtraValue() throws Exception
    {
        // Each row has three cells, name, mail and parent DN: Bob has two mail values and so two
        // rows, and Carol has none and gets an empty cell, giving 4 rows and 12 cells.
        assertEquals(List.of("Alice Archer", "alice@example.org", "ou=people,o=example",
                             "Bob Baker", "bob@example.org", "ou=people,o=example",
                             "Bob Baker", "bob.baker@example.org", "ou=people,o=example",
                             "Carol Clark", "", "ou=people,o=example"), fill(null, Map.of()));

        // no DN in this query: the search starts at the broker's fallback root, not at the last query's DN
        assertEquals(List.of("example", "", ""), fill("(objectClass=organization)", Map.of()));
    }

    @Test
    public void queryTakesEachParameterValueAsGiven() throws Exception
    {
        // two parameters, and a value holding a filter escape (\65 is e)
        assertEquals(List.of("Bob Baker", "bob@example.org", "ou=people,o=example",
                             "Bob Baker", "bob.baker@example.org", "ou=people,o=example"),
                     fill("(&(objectClass=$P{ObjectClass})(cn=$P{Name})):ou=people,o=example", Map.of("Name", "Bob Bak\\65r")));
    }

    @Test
    public void dataSourceReadsDnPartsAndIndirectAttributes() throws Exception
    {
        JRLDAPDataSource source = new JRLDAPDataSource(broker, new DN("ou=people,o=example"), "(objectClass=inetOrgPerson)");

        assertTrue(source.next());
        // dn, rdn and parentdn split the entry's DN; rdn.attid and rdn.attval split its RDN.
        assertEquals("cn=Alice Archer,ou=people,o=example", source.getFieldValue(new TestField("dn", "string")));
        assertEquals("cn=Alice Archer", source.getFieldValue(new TestField("rdn", "string")));
        assertEquals("ou=people,o=example", source.getFieldValue(new TestField("parentdn", "string")));
        assertEquals("cn", source.getFieldValue(new TestField("rdn.attid", "string")));
        assertEquals("Alice Archer", source.getFieldValue(new TestField("rdn.attval", "string")));
        // A name after parentdn. reads that attribute from the parent entry instead.
        assertEquals("Example staff", source.getFieldValue(new TestField("parentdn.description", "string")));
        // An integer field turns the attribute's text into an Integer.
        assertEquals(101, source.getFieldValue(new TestField("employeeNumber", "integer")));
    }

    @Test
    public void dataSourceGivesARowPerExtraValueAndDefaultsForMissingValues() throws Exception
    {
        JRLDAPDataSource source = new JRLDAPDataSource(broker, new DN("ou=people,o=example"), "(objectClass=inetOrgPerson)");
        TestField mail = new TestField("mail", "string");
        // This skips Alice's row.
        source.next();

        assertTrue(source.next());
        assertEquals("bob@example.org", source.getFieldValue(mail));
        // Bob's second mail value is a row of its own, with his other attributes repeated.
        assertTrue(source.next());
        assertEquals("bob.baker@example.org", source.getFieldValue(mail));
        assertEquals("Bob Baker", source.getFieldValue(new TestField("cn", "string")));

        assertTrue(source.next());
        // Carol lacks these attributes, so strings default to an empty string and integers to -1.
        assertEquals("", source.getFieldValue(mail));
        assertEquals(-1, source.getFieldValue(new TestField("employeeNumber", "integer")));
        assertEquals(-1, source.getFieldValue(new TestField("telephoneNumber", "integer")));
        assertFalse(source.next());
    }

    @Test
    public void dataSourceGivesNoValuesForAnEntryItCannotRead() throws Exception
    {
        JRLDAPDataSource source = new JRLDAPDataSource(broker, new DN("ou=people,o=example"), "(objectClass=inetOrgPerson)");
        source.next();
        // Bob is deleted after Alice's row has been read, while his row is still due next.
        Entry bob = server.getEntry("cn=Bob Baker,ou=people,o=example");  // listed, but gone before his row is read
        server.delete(bob.getDN());
        try
        {
            assertTrue(source.next());
            // An entry that cannot be read still gives a row, with empty values.
            assertEquals("", source.getFieldValue(new TestField("cn", "string")));
        }
        finally
        {
            // Bob is restored because the server is shared with the other tests.
            server.add(bob);
        }
    }
}
