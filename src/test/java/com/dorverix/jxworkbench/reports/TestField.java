/*
 * Minimal JRField for tests that carries only a name and a value class name, the two things
 * JRLDAPDataSource reads to choose a field's value and default. The other JRField methods return
 * null or false, or do nothing.
 */
package com.dorverix.jxworkbench.reports;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPropertiesHolder;
import net.sf.jasperreports.engine.JRPropertiesMap;

class TestField implements JRField
{
    String name;
    String valueClassName;


    public TestField(String name, String valueClassName)
    {
        this.name = name;

        // Expands "string" and "integer", in any case, to the fully qualified names that
        // formatFieldValue and returnErrorValue compare against; any other name is kept as given.
        if (valueClassName.equalsIgnoreCase("string"))
            valueClassName = "java.lang.String";
        if (valueClassName.equalsIgnoreCase("integer"))
            valueClassName = "java.lang.Integer";

        this.valueClassName = valueClassName;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return null;
    }

    public void setDescription(String s)
    {
    }

    public Class<?> getValueClass()
    {
        return null;
    }

    public String getValueClassName()
    {
        return valueClassName;
    }

    public boolean hasProperties()
    {
        return false;
    }

    public JRPropertiesMap getPropertiesMap()
    {
        return null;
    }

    public JRPropertiesHolder getParentProperties()
    {
        return null;
    }

    public Object clone()
    {
        return null;
    }
}
