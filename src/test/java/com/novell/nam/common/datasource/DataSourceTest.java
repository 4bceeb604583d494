/*
 * Checks the read, compare and write behaviour of the simple data sources through their DataSource
 * interface. Each test starts from a source filled by fill(), holding one "cn" value and the two
 * "age" values 7 and 42, in that order. The compare tests record how values are matched: with no
 * data type, equality ignores case and age is ordered as numbers; with an explicit type, the
 * comparison follows that type.
 */
package com.novell.nam.common.datasource;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DataSourceTest
{
    /**
     * A field initialiser, so JUnit's new instance per test gives each test a fresh source before
     * fill() runs.
     */
    private SimpleWritableDataSource ds = new SimpleWritableDataSource("person");

    @Before
    public void fill() throws Exception
    {
        ds.setValue("cn", "Alice");
        ds.setValues("age", new String[] { "7", "42" });
    }

    @Test
    public void readValues()
    {
        DataSource source = ds;
        // getValue gives the first of several values, here "7" from {"7", "42"}; an absent name
        // gives null from both getters.
        assertEquals("7", source.getValue("age"));
        assertArrayEquals(new String[] { "Alice" }, source.getValues("cn"));
        assertNull(source.getValue("mail"));
        assertNull(source.getValues("mail"));
        assertTrue(source.containsAttribute("cn"));
        assertFalse(source.containsAttribute("mail"));
        assertEquals(new HashSet<String>(Arrays.asList("cn", "age")), source.getContainedAttributeNames());

        final List<Object> values = new ArrayList<Object>();
        SimpleAttribute attribute = new SimpleAttribute()
        {
            public List getValues() { return values; }
            public boolean hasValues() { return !values.isEmpty(); }
            public void addValue(Object value) { values.add(value); }
            public String getValueName() { return "cn"; }
            public void setValueName(String valueName) {}
            public String getName() { return "name"; }
            public String getNamespace() { return null; }
            public String getType() { return null; }
        };
        // Fills the attribute with the values of the name given by getValueName ("cn"), not of
        // getName ("name").
        source.getValueSet(Arrays.asList(attribute));
        assertEquals(Arrays.asList("Alice"), values);
    }

    @Test
    public void compareWithOperator()
    {
        assertTrue(ds.compareValue("cn", "alice", DataSource.OP_EQ));
        assertTrue(ds.compareValue("cn", "Bob", DataSource.OP_NE));
        assertFalse(ds.compareValue("cn", "ALICE", DataSource.OP_NE));
        // With no data type, the age values are ordered as numbers: 7 < 10 is enough for LT to
        // hold, and neither 7 nor 42 exceeds 42, so GT fails.
        assertTrue(ds.compareValue("age", "10", DataSource.OP_LT));
        assertTrue(ds.compareValue("age", "42", DataSource.OP_GE));
        assertFalse(ds.compareValue("age", "42", DataSource.OP_GT));
        // A non-numeric value is expected to fail an ordering operator, even though "Alice" sorts
        // before "B".
        assertFalse(ds.compareValue("cn", "B", DataSource.OP_LT));
        assertFalse(ds.compareValue("mail", "x", DataSource.OP_EQ));
        assertFalse(ds.compareValue("cn", null, DataSource.OP_EQ));
    }

    @Test
    public void compareWithOperatorAndDataType()
    {
        // DT_STRING matches case, so "Alice" against "alice" fails EQ and passes NE; DT_CISTRING
        // reverses both results.
        assertFalse(ds.compareValue("cn", "alice", DataSource.OP_EQ, DataSource.DT_STRING));
        assertTrue(ds.compareValue("cn", "alice", DataSource.OP_NE, DataSource.DT_STRING));
        assertFalse(ds.compareValue("cn", "Alice", DataSource.OP_LT, DataSource.DT_STRING));
        assertTrue(ds.compareValue("cn", "alice", DataSource.OP_EQ, DataSource.DT_CISTRING));
        assertFalse(ds.compareValue("cn", "alice", DataSource.OP_NE, DataSource.DT_CISTRING));
        assertTrue(ds.compareValue("age", "8", DataSource.OP_LE, DataSource.DT_INT));
        // "8.5" is not an integer, so the DT_INT comparison is false rather than true for 7.
        assertFalse(ds.compareValue("age", "8.5", DataSource.OP_LE, DataSource.DT_INT));
        // Under DT_FLOAT, 42 > 41.5 is enough; "Alice" cannot be read as a float, so EQ against
        // "1" fails.
        assertTrue(ds.compareValue("age", "41.5", DataSource.OP_GT, DataSource.DT_FLOAT));
        assertFalse(ds.compareValue("cn", "1", DataSource.OP_EQ, DataSource.DT_FLOAT));
    }

    @Test
    public void writeValues() throws Exception
    {
        ds.addValue("cn", "Ally");
        ds.addValue("mail", "a@example.com");
        assertArrayEquals(new String[] { "Alice", "Ally" }, ds.getValues("cn"));
        assertEquals("a@example.com", ds.getValue("mail"));

        SimpleWritableDataSource copy = new SimpleWritableDataSource("copy");
        copy.setValue("cn", "Old");
        // add replaces copy's "Old" value with ds's values for the same name rather than appending
        // to it.
        copy.add(ds);
        assertArrayEquals(new String[] { "Alice", "Ally" }, copy.getValues("cn"));
        assertArrayEquals(new String[] { "a@example.com" }, copy.getValues("mail"));

        copy.clear();
        assertTrue(copy.getContainedAttributeNames().isEmpty());

        // Once valid names are set, writing any other name throws an exception that reports the
        // source name and the attribute.
        copy.setValidAttributeNames(new HashSet<String>(Arrays.asList("cn")));
        copy.setValue("cn", "ok");
        try
        {
            copy.addValue("mail", "x");
            fail("invalid name written");
        }
        catch (InvalidAttributeException e)
        {
            assertEquals("copy", e.getSource());
            assertEquals("mail", e.getAttributeName());
        }
    }

    @Test
    public void orderedDataSourceKeepsNamesInTheOrderSet() throws Exception
    {
        SimpleOrderedDataSource ordered = new SimpleOrderedDataSource("ordered");
        ordered.setValue("z", "1");
        ordered.setValues("a", new String[] { "2" });
        ordered.addValue("m", "3");
        // Setting "z" again replaces its value but keeps its first position in the order.
        ordered.setValue("z", "4");
        assertEquals(Arrays.asList("z", "a", "m"), new ArrayList<Object>(ordered.getContainedAttributeNames()));
        assertEquals("4", ordered.getValue("z"));
        ordered.clear();
        assertTrue(ordered.getContainedAttributeNames().isEmpty());
    }
}
