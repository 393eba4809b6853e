/*
 * Connects the ldap query language to JasperReports: for each dataset whose query is in that
 * language, JasperReports asks this factory for a JRLDAPQueryExecuter built from the context, the
 * dataset and its parameter values.
 */
package com.dorverix.jxworkbench.reports;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.AbstractQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

/**
 * Creates the query executers for reports in the "ldap" query language; registered by
 * jasperreports.properties.
 */
public class JRLDAPQueryExecuterFactory extends AbstractQueryExecuterFactory
{
    /**
     * @return no built in parameters
     */
    public Object[] getBuiltinParameters()
    {
        // The empty array adds no parameters to the report.
        return new Object[0];
    }

    /**
     * @return an LDAP query executer for the dataset's query
     */
    public JRQueryExecuter createQueryExecuter(JasperReportsContext context, JRDataset dataset,
                                               Map<String, ? extends JRValueParameter> parameters) throws JRException
    {
        return new JRLDAPQueryExecuter(context, dataset, parameters);
    }

    /**
     * @return true: parameter values are put into the query as text
     */
    public boolean supportsQueryParameterType(String className)
    {
        // Returning true for every class lets a $P{} parameter of any type appear inside an ldap
        // query.
        return true;
    }
}
