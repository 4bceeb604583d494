package com.novell.nam.common.datasource;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A simple writable data source that remembers the keys in the order they
 * were set in.
 */
public class SimpleOrderedDataSource extends SimpleWritableDataSource
{
    /**
     * Records key order beside the inherited map; every write must update both.
     */
    protected OrderedSet keys = new OrderedSet(); 

    public SimpleOrderedDataSource(String n)
    {
        super(n);
    }

    /**
     * Stores a single value in the specified data value.
     * 
     * @param attrName the data value to write
     */
    public void setValue(String attrName, String value)
        throws Exception
    {
        super.setValue(attrName, value);
        // Added after the superclass write, so a name that fails validation is never recorded.
        keys.add(attrName);
    }

    /**
     * Stores the provided values for the specified data value.
     * 
     * @param attrName the data value to write
     * @param values the values to store
     */
    public void setValues(String attrName, String[] values)
        throws Exception
    {
        super.setValues(attrName, values);
        keys.add(attrName);
    }

    /**
     * Get a Set<String> of all the contained attributes in the order they
     * were added.
     * 
     * @return A set with the attribute names
     */
    public Set getContainedAttributeNames()
    {
        // Unlike the superclass, this set does not follow removals made straight on the map.
        return keys;
    }  

    public void clear()
    {
        super.clear();
        keys.clear();
    }
   
    /** 
     * A Set that keeps elements in the order they are added.
     */
    class OrderedSet extends AbstractSet
    {
        /**
         * Duplicates are kept out by add, which scans linearly, so each add costs O(n).
         */
        private List keys = new ArrayList();
               
        public OrderedSet() { super(); }
        
        /**
         * Iterator	Returns an iterator over the elements in this set.
         */
        public Iterator iterator()
        {
            return keys.iterator();
        }
        
        /**
         * int	Returns the number of elements in this set (its cardinality).
         */
        public int size() 
        { 
            return keys.size();
        }
        
        /**
         * Adds the specified element to this set if it is not already present.
         * @param 	o   element to be added to this set.
         * @return	true value unless the element is already present in this set.
         */
        public boolean add(Object o) {
            int size = keys.size();
            for (int i = 0; i < size; i++) {
                // A null element throws NullPointerException here.
                if (o.equals(keys.get(i))) {
                    return false;
                }                
            }
            keys.add(o);
            return true;            
        }
            
         
    }
}
