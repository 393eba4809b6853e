/*
 * Feeds JasperReports rows from LDAP entries. A list of entry DNs is built up front, either from
 * search-result nodes in a SmartTree or from a subtree search through a JNDIDataBroker, and each
 * call to next reads the following entry in full through the broker. getFieldValue maps a field
 * name to a DN shortcut, to an indirect lookup of the form reference.attribute, or to an attribute
 * of the current entry, then converts the value to the field's declared String or Integer type.
 * When an attribute has several values, next repeats the same entry once per value and
 * getNextValue returns successive values, so every multi-valued field follows one shared row
 * index. A static, optional ProgressMonitor is moved from 50 up to just below 75 as rows are read.
 */
package com.dorverix.jxworkbench.reports;

import com.ca.commons.naming.DN;
import com.ca.commons.naming.DXAttribute;
import com.ca.commons.naming.DXEntry;
import com.ca.commons.naming.DXNamingEnumeration;
import com.ca.directory.jxplorer.broker.DataBroker;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;
import com.ca.directory.jxplorer.tree.SmartTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.swing.ProgressMonitor;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * This class provides an interface so that JasperReports can pull values from LDAP directory entries.
 * for each field, a corresponding attribute in the entry is looked up; if there is more than one
 * value, then the multiple values are assigned to the same column in multiple rows of the source.
 *
 */
public class JRLDAPDataSource implements JRDataSource
{
    private SmartTree tree;
    /**
     * DNs of the entries to report, read in order by next; built once in the constructor.
     */
    private ArrayList<DN> nodes;
    private boolean isSearchResult;
    /**
     * Starts at -1, so the first call to next moves to entry 0.
     */
    private int index = -1;
    /**
     * Entry for the current row. Null when reading it failed; every field then gets its type's
     * default value.
     */
    private DXEntry currentEntry;

    /**
     * next also uses it to read each entry in full.
     */
    private DataBroker broker;  // used to look up referenced attributes....

    // these need to be maintained to handle multiple values...
    private boolean handlingMultipleValues = false;
    /**
     * Value lists cached per attribute name for the current multi-valued entry; null outside that
     * state.
     */
    private HashMap<String, ArrayList> multiVals = null;
    /**
     * Length of the longest value list seen for the current entry, which sets how many rows that
     * entry spans.
     */
    private int multiValsSize = 0;
    /**
     * Position within the cached lists for the current repeated row; 0 is the entry's first row.
     */
    private int multiValsIndex = 0;

    private static Logger log = Logger.getLogger(JRLDAPDataSource.class.getName());


    /**
     * Static, so one monitor is shared by every instance in the JVM; every use checks it for null
     * first.
     */
    private static ProgressMonitor progressMonitor;         // optional progress bar for UI apps.

    /**
     * constructor that initialises a set of LDAP entries for use in JasperReports
     * @param sourceTree the tree containing the entries to display.
     * @param rootNode the top level entry to start displaying from.  Note that all the cild entries flagged as
     * 'search results' under this entry will be returned.
     */
    public JRLDAPDataSource(SmartTree sourceTree, DN rootNode)
    {
        tree = sourceTree;
        nodes = tree.getAllSearchResultNodes(rootNode);
        // The tree's data source becomes the broker for every later entry read and indirect
        // lookup.
        broker = tree.getDataSource();

        if (progressMonitor != null)
            progressMonitor.setProgress(50);
    }

    /**
     * constructor that initialises a set of LDAP entries for use in JasperReports
     * @param jndiBroker the broker to retrieve the selected entries from
     * @param rootDN the top level DN to search from
     * @param searchFilter results to this LDAP (search) filter
     */
    public JRLDAPDataSource(JNDIDataBroker jndiBroker, DN rootDN, String searchFilter)
    {
        // A null filter falls back to matching every entry in the subtree.
        if (searchFilter == null)
        {
            searchFilter = "(objectClass=*)";
        }

        broker = jndiBroker;

        if (progressMonitor != null)
        {
            progressMonitor.setProgress(30);
            progressMonitor.setNote("searching directory");
        }

        // Runs synchronously and asks only for DNs; attributes are read later, one entry per call
        // to next.
        DXNamingEnumeration results = jndiBroker.unthreadedSearch(rootDN, searchFilter, SearchControls.SUBTREE_SCOPE, JNDIDataBroker.RETURN_ONLY_DN);

        ArrayList<SearchResult> resultList = results.getArrayList();

        nodes = new ArrayList<DN>(resultList.size());

        if (progressMonitor != null)
            progressMonitor.setNote("sorting " + resultList.size() + " results");

        // Skips null results, so nodes can end up shorter than resultList.
        for (SearchResult dn : resultList)
        {
            if (dn != null)
                nodes.add(new DN(dn.getName()));
        }

        // Sorts by DN's natural ordering, so rows come out in DN order rather than server order.
        Collections.sort(nodes);

        if (progressMonitor != null)
            progressMonitor.setNote("filling report");
    }


    /**
     * If reports are being generated using a progress monitor (because the
     * broker is UI based), assign that feedback object here.
     * @param pbar a progress monitor object to display feedback.
     */
    public static void setProgressMonitor(ProgressMonitor pbar)
    {
        // All instances read this one static field, so the monitor applies both to running data
        // sources and to those created later.
        progressMonitor = pbar;
    }

    /**
     * @return the current progress monitor being used to display feedback
     * (or null if none set).
     */
    public static ProgressMonitor getProgressMonitor()
    {
        return progressMonitor;
    }
    /**
     * update the note printed on the progressbar; this has no effect if no
     * progress bar is being used o(i.e. if it is null).
     * @param note the text to display
     */
    public static void setNote(String note)
    {
        if (progressMonitor != null)
            progressMonitor.setNote(note);
    }

    /**
     * update the progress shown on the progressbar; this has no effect if no
     * progress bar is being used o(i.e. if it is null).
     * @param i the new progress value
     */
    public static void setProgress(int i)
    {
        if (progressMonitor != null)
            progressMonitor.setProgress(i);
    }


    /**
     * Implementation of the JRDataSource.next method.  This needs to return the next row available from the
     * data source, or fail if no more rows are available.  In the case of multi-value LDAP attributes, it
     * is handled by returning the same entry, but with subsequent index values for each multi-value.  So if
     * we had three entries, we might get:
     *
     * Entry 1
     * Entry 2: 'mail' value 1
     * Entry 2: 'mail' value 2 (repeat entry info)
     * Entry 2: 'mail' value 3 (repeat entry info)
     * Entry 3
     *
     * @return true if there is another value available, false if the data source is spent.
     */
    public boolean next() throws JRException
    {
        // if we are in the middle of handling a set of multiple values...
        if (handlingMultipleValues)
        {
            // Moves through a multi-valued entry: while the index is below the longest list
            // length, the same currentEntry is returned as a new row. With three mail values, rows
            // use multiValsIndex 0, 1 and 2, and the fourth call falls through to the next entry.
            multiValsIndex++;
            if ((multiValsIndex) < multiValsSize) // we have another multivalue to handle
                return true;
            else
            {
                // reset multiVals stuff and proceed to next record.
                handlingMultipleValues = false;
                // The reset must happen before index++, so the next entry starts in single-value
                // mode with no cached lists.
                multiValsIndex = 0;
                multiValsSize = 0;
                multiVals = null;
            }
        }

        index++;
        if (index < nodes.size())
        {
            if (progressMonitor != null)
                progressMonitor.setProgress(50 + (index * 25/nodes.size()));

            DN nextDN = nodes.get(index);
            try
            {
                // Requests all user attributes ("*"), all operational attributes ("+") and a list
                // of named operational attributes, so report fields can refer to any of them by
                // name.
                currentEntry = broker.unthreadedReadEntry(nextDN, new String[] {"*", "+",
                                                                            "createTimeStamp",
                                                                            "creatorsName",
                                                                            "entryFlags",
                                                                            "federationBoundary",
                                                                            "localEntryID",
                                                                            "modifiersName",
                                                                            "modifyTimeStamp",
                                                                            "structuralObjectClass",
                                                                            "subordinateCount",
                                                                            "subschemaSubentry"});
            }
            catch (NamingException e)
            {
                // A failed read still returns true, so the row is produced with default values
                // instead of ending the report.
                currentEntry = null;
                log.warning("error reading LDAP entry (" + nextDN.toString() + "): " + e.getMessage());
            }
            return true;
        }
        else
            return false;
    }


    /**
     * get the value of the designated field (i.e. DB column) in the current row/entry (in this case, a LDAP attribute)
     * @param field contains the name of the field (i.e. LDAP attribute) to look up in the entry.
     * @return the value of the field in the current LDAP entry, or a default value of the field's type if no value is readable.
     */
    public Object getFieldValue(JRField field) throws JRException
    {
        try
        {
            // A null or empty entry goes straight to the type-based default value.
            if (currentEntry != null && currentEntry.size() > 0)
            {
                String fieldName = field.getName();
                // Shortcut names are matched case-insensitively; ordinary attribute names are
                // passed on unchanged.
                String lowerCaseFieldName = fieldName.toLowerCase();

                // handle special case shortcuts that allow parsing the DN format.
                if (lowerCaseFieldName.equals("rdn"))
                {
                    return currentEntry.getDN().getLowestRDN().toString();
                }
                else if (lowerCaseFieldName.equals("rdn.attid"))
                {
                    return currentEntry.getDN().getLowestRDN().getAttID();
                }
                else if (lowerCaseFieldName.equals("rdn.attval"))
                {
                    return currentEntry.getDN().getLowestRDN().getRawVal();
                }
                else if (lowerCaseFieldName.equals("dn"))
                {
                    return currentEntry.getDN().toString();
                }
                else if (lowerCaseFieldName.equals("rdn"))
                {
                    return currentEntry.getDN().getLowestRDN().toString();
                }
                else if (lowerCaseFieldName.equals("parentdn"))
                {
                    return currentEntry.getDN().parentDN().toString();
                }

                // Apply indirect value attribute lookup tag expansion.  That is, if the attribute name matches the
                // format <ATTRDN>.<ATTRIBUTE> then we need to look up the dn specified by <ATTRDN>, and replace the
                // <ATTRDN>.<ATTRIBUTE> with the value retrieved.
                if (fieldName.contains("."))
                {
                    try
                    {
                        // Splits the name on dots and uses only the first two parts. For
                        // "manager.mail", the DN comes from the current entry's manager attribute
                        // and mail is read from that entry. Because the reference goes through
                        // getNextValue, a multi-valued reference attribute also turns on row
                        // repetition.
                        String[] components = fieldName.split("\\.");

                        String dnReferenceString = components[0];
                        String attReference = components[1];

                        DN referencedDN;
                        if (dnReferenceString.toLowerCase().equals("dn"))
                            referencedDN = currentEntry.getDN();
                        else if (dnReferenceString.toLowerCase().equals("parentdn"))
                            referencedDN = currentEntry.getDN().parentDN();
                        else
                            referencedDN = new DN(getNextValue(dnReferenceString).toString());

                        // for efficiency:
                        if (attReference.toLowerCase().equals("rdn"))
                            return referencedDN.getLowestRDN().toString();
                        else if (attReference.toLowerCase().equals("attid"))
                            return referencedDN.getLowestRDN().getAttID();
                        else if (attReference.toLowerCase().equals("attval"))
                            return referencedDN.getLowestRDN().getRawVal();

                        // if we got here, then it's a 'real' attribute we need to get from the directory.
                        DXEntry newEntry = broker.unthreadedReadEntry(referencedDN, new String[] {attReference});
                        // If the read or the attribute lookup fails, the catch below logs it and
                        // control falls through to the direct lookup of the whole dotted name.
                        DXAttribute att = newEntry.get(attReference);

                        return att.get().toString(); // note that this is only getting the first value for this node!!

                    }
                    catch (Exception e)
                    {
                        log.warning("error trying to evaluate indirect field lookup for " +  fieldName
                                + " on entry: " + currentEntry.getDN().toString() + "\n error was: " + e.getMessage());
                    }
                }

                // A present attribute goes through getNextValue, so a multi-valued one joins the
                // row repetition, and the value is then coerced to the field's type.
                if (currentEntry.get(fieldName) != null)
                {
                    return formatFieldValue(field, getNextValue(fieldName));
                }
                // if we get to here, some sort of problem has occurred or no value was found; drop through and return
                // appropriate data depending on class type.

            }
        }
        catch (NamingException e)
        {
            // Only a NamingException from the branches above arrives here. currentEntry is
            // non-null on this path, because nothing in the try can throw before the null check
            // passes.
            log.warning("error reading field: " + field.getName() + " for entry: " + currentEntry.getDN().toString() +
                        ".  Error was: " + e.getMessage());
        }

        // if we get here, return a value of appropriate type to ensure we don't get a ClassCastException.
        return returnErrorValue(field);
    }

    /**
     * this manages multiple values at each attribute...
     * if the attribute only has one value, then read it and return it (runs fast in this case)
     * if the attribute has multiple values, then grab them all and remember them...
     * allows the 'table' to step through the values one-by-one until there is no attribute.
     * for single valued attributes, this should return them normally.
     * @param attName the name of the attribute to read from the current entry.
     * @return the next value of the attribute, or null if there is no value at the current index.
     * @throws NamingException if there is some problem reading the value.
     */
    public Object getNextValue(String attName) throws NamingException
    {
        // if there are multiple values for this attribute, retrieve them!
        if (handlingMultipleValues)
        {
            // First request for this attribute on a repeated row: its whole value list is cached
            // and may raise the number of rows the entry spans. A 5-valued attribute found while a
            // 3-valued one is active raises multiValsSize to 5.
            if (!multiVals.containsKey(attName)) // haven't seen this attribute in this iteration
            {
                // value lists of different lengths are stepped through together; shorter lists
                // return null once they run out.
                ArrayList valueList = getArrayList(attName);

                // remember them!
                multiVals.put(attName, valueList);
                if (multiValsSize < valueList.size())
                    multiValsSize = valueList.size(); // remember largest values size

                return (valueList.size() > 0 ? valueList.get(0) : null);
            }
            else // we have already cached a value list for this attribute
            {
                // grab it
                ArrayList valueList = multiVals.get(attName);
                // A list shorter than the current row index yields null, which formatFieldValue
                // turns into "" or -1.
                return (multiValsIndex < valueList.size() ? valueList.get(multiValsIndex) : null); // check we aren't running off the end here
            }
        }
        else // we're just reading a new entry
        {
            Attribute att = currentEntry.get(attName);
            // A single value is returned directly, with no caching and no row repetition.
            if (att.size() == 0)
                return null;
            else if (att.size() == 1)
                return  currentEntry.get(attName).get();
            else // multi-valued attribute
            {
                // turn on multivalued attribute handling, and remember what
                // we expect to workk with.
                handlingMultipleValues = true;
                // Enters multi-valued mode with a fresh map, caches the first list and sets the
                // row count to its length, so next repeats this entry for each remaining value.
                multiVals = new HashMap<String, ArrayList>();
                ArrayList valueList = getArrayList(attName);
                multiVals.put(attName, valueList);
                multiValsSize = valueList.size();
                multiValsIndex = 0;
                return valueList.get(0);
            }
        }
    }

    /**
     * private Cheap and nasty enumeration-to-arraylist converter.
     * @param attName name of the attribute to convert to arralist
     * @return an ArrayList of values from the retrieved attribute.
     * @throws NamingException if we can't get all the values.
     */
    private ArrayList getArrayList(String attName) throws NamingException
    {
        // Collects every value of the attribute from the current entry in enumeration order.
        ArrayList valueList = new ArrayList();
        NamingEnumeration vals = currentEntry.get(attName).getAll();
        while (vals.hasMore())
        {
            valueList.add(vals.next());
        }
        return valueList;
    }

    /**
     * return a default value of the correct type, for use when we can't
     * retrieve an actual value.
     * @param field the field whose value class determines the default
     * @return a default value of the correct type
     */
    private Object returnErrorValue(JRField field)
    {
        // if we get here, and we couldn't turn anything up, we need to return appropriate data depending on class type.
        if (field.getValueClassName().equals("java.lang.String"))
            return "";
        else if (field.getValueClassName().equals("java.lang.Integer"))
            return new Integer(-1);
        else
            return null;
    }


    /**
     * Check to see if the retrieved value is the expected type, and if not cast it appropriately.  If the value
     * is null, return the default value for that object type.
     * @param field the field object needed to check what class type it expects...
     * @param value the object to be checked...
     * @return the object either as the class type described by 'field', or some appropriate default value in that type.
     */
    private Object formatFieldValue(JRField field, Object value)
    {
        // Converts only String and Integer fields; a field of any other declared class gets the
        // raw value unchanged.
        if (field.getValueClassName().equals("java.lang.String"))
        {
            // A null value, such as a short value list running out on a repeated row, becomes an
            // empty string.
            return (value == null ? "" : value.toString());
        }
        else if (field.getValueClassName().equals("java.lang.Integer"))
        {
            try
            {
                if (value == null)
                    return new Integer(-1);
                else
                {
                    // Parses the value's toString, so "42" becomes 42, while "4x" goes to the
                    // catch and becomes -1.
                    Integer intVal = Integer.valueOf(value.toString());
                    if (intVal != null)
                        return intVal;
                    else
                        return new Integer(-1);
                }
            }
            catch (java.lang.NumberFormatException e)
            {
                return new Integer(-1);
            }
        }
        else
            return value;
    }
}
