/*
 * Turns a JasperReports query string into an LDAP search and hands it to JRLDAPDataSource. Once
 * $P{name} parameters are replaced by their values, the text is read as filter:dn, and each part
 * may carry a filter= or dn= prefix. Without a colon the whole text is the filter, and the root
 * comes from the broker's fallback roots. The broker and default DN are static, so
 * setDefaultJNDIBroker, and optionally setDefaultDN, must be called before an executer is built,
 * and one setting serves every report.
 */
package com.dorverix.jxworkbench.reports;

import com.ca.commons.naming.DN;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;

import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

public class JRLDAPQueryExecuter extends JRAbstractQueryExecuter
{

    protected static JNDIDataBroker broker; // the server to query
    protected static DN dn; // the default root dn to query from
    /**
     * Copied from the static default when the instance is created. If a default DN was set,
     * parseQueryString keeps it and ignores any DN in the query.
     */
    protected DN searchDN = dn; // the root dn this query searches from
    /**
     * Set by parseQueryString; stays null if parsing failed before reaching the assignment.
     */
    protected String filter;

    private static Logger log = Logger.getLogger(JRLDAPQueryExecuter.class.getName());


    protected JRLDAPQueryExecuter(JasperReportsContext context, JRDataset dataset, Map<String, ? extends JRValueParameter> parametersMap)
    {
        super(context, dataset, parametersMap);
        parseQueryString(dataset.getQuery().getText(), parametersMap);
        System.out.println("*** JRLDAPQueryExecuter (constructor I)");
    }


    public void parseQueryString(String query, Map<String, ? extends JRValueParameter> parametersMap)
    {
        // expand any $P{...} parameter references.
        Matcher m = Pattern.compile("\\$P\\{(\\S+?)\\}").matcher(query);
        StringBuffer buffy = new StringBuffer();

        while(m.find())
        {
            // Replaces each $P{name} with String.valueOf of the parameter's value;
            // quoteReplacement stops $ or \ in a value from being read as group references. A name
            // missing from parametersMap throws a NullPointerException here, outside the try
            // below.
            m.appendReplacement(buffy, Matcher.quoteReplacement(String.valueOf(parametersMap.get(m.group(1)).getValue())));
        }
        m.appendTail(buffy);

        query = buffy.toString();

        try
        {
            // Uses only the first two colon-separated parts; "filter=(cn=a*):dn=o=x" gives filter
            // (cn=a*) and DN o=x once the prefixes are stripped.
            String[] components = query.split(":");
            // handle LDAP paths
            if (components.length > 1)
            {
                filter = components[0];

                if (filter.toLowerCase().startsWith("filter="))
                    filter = filter.substring(7);

                String dnString = components[1];

                if (dnString.toLowerCase().startsWith("dn="))
                    dnString = dnString.substring(3);

                if (searchDN == null)
                    searchDN = new DN(dnString);
            }
            else
            {
                filter = query;

                if (searchDN == null)
                {
                    // Takes the first of the broker's fallback roots, so the static broker must
                    // already be set.
                    searchDN = broker.readFallbackRoot()[0];
                    log.warning("no dn provided: read default root as: " + searchDN.toString());
                }
            }

            System.out.println("FILTER: " + filter + " DN: " + searchDN.toString());
        }
        catch (Exception e)
        {
            log.severe("unable to parse query string: " + query + ".  Expected (filter):dn ; e.g. '(objectClass=person):ou=legal,o=examplecorp'");
        }
    }


    public static void setDefaultJNDIBroker(JNDIDataBroker defaultBroker)
    {
        broker = defaultBroker;
    }

    public static void setDefaultDN(DN defaultDN)
    {
        dn = defaultDN;
    }


    /**
     * Does not call parseQueryString, so filter stays null and searchDN keeps the static default;
     * JRLDAPDataSource then searches with (objectClass=*).
     */
    protected JRLDAPQueryExecuter(JRDataset dataset, Map<String, ? extends JRValueParameter> parametersMap)
    {
        super(dataset, parametersMap);
    }

    /**
     *Returns a JRLDAPDataSource that contains the LDAP search results...
     * @return a JRLDAPDataSource that contains the LDAP search results...
     * @throws net.sf.jasperreports.engine.JRException
     */
    @Override
    public JRDataSource createDatasource() throws JRException
    {
        // run the LDAP search
        return new JRLDAPDataSource(broker, searchDN, filter);
    }

    @Override
    protected String getParameterReplacement(String s)
    {
        return null;
    }

    /**
     * @see net.sf.jasperreports.engine.query.JRAbstractQueryExecuter#parseQuery()
     */
    @Override
    protected void parseQuery()
    {
        super.parseQuery();
    }

    /**
     * Nothing to finish off here.
     */
    public void close()
    {
    }

    @Override
    public boolean cancelQuery() throws JRException
    {
        return false;  // can't cancel queries at the moment.
    }
}
