/*
 * Static helpers that work on objects by their runtime class: copy an Enumeration into a
 * LinkedList, strip the package prefix from a class name, and split a list into one list per
 * runtime class. The methods share no state.
 */
package com.novell.nam.common.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ClassUtil {
    
    /**
     * Returns null rather than an empty list when the enumeration is null or already exhausted, so
     * callers must check for null before use.
     */
    public static LinkedList<Object> enumToList(Enumeration<Object> enumeration) {
	LinkedList<Object> rv = null;
	if (enumeration != null && enumeration.hasMoreElements()) {
	    rv = new LinkedList<Object>();
	    while(enumeration.hasMoreElements()) {
		rv.add(enumeration.nextElement());
	    }
	}
	return rv;
    }
    
    @SuppressWarnings("unchecked")
    public static String extractJustClassName(Class c) {
        String strClassName = c.getName();
        // lastIndexOf gives -1 when there is no dot, so iIdx becomes 0 and the whole name is kept;
        // for "java.util.Date" the last dot is at 9, so the substring starts at 10 and yields
        // "Date".
        int iIdx = strClassName.lastIndexOf(".") + 1;  // 1 is the length of "."
        strClassName = strClassName.substring(iIdx);
        return(strClassName);
    }// public static String extractJustClassName(Class c)
    
    @SuppressWarnings("unchecked")
    public static ArrayList[] seperateByClass(ArrayList al) {
        HashMap hm = new HashMap();
        for (int i=0; i< al.size(); i++){
            Object oo = al.get(i);
            // Groups by fully qualified class name, so a null element throws NullPointerException
            // here. Input order is kept within each group, but the order of the groups in the
            // result follows HashMap iteration. An empty list gives a zero-length array.
            ArrayList alOfClass = (ArrayList) hm.get(oo.getClass().getName()); 
            if (null == alOfClass) {
                alOfClass = new ArrayList();
                hm.put(oo.getClass().getName(), alOfClass);
            }
            alOfClass.add(oo);
        }
        int iIdx = 0;
        ArrayList[] arResult = new ArrayList[hm.size()];
        Iterator iter = hm.keySet().iterator();
        while(iter.hasNext()){
            String strClassName = (String)iter.next();
            ArrayList alOfClass = (ArrayList)hm.get(strClassName);
            arResult[iIdx++] = alOfClass;
        }
        return(arResult);
    }// public static ArrayList[] seperateByClass(ArrayList al)
    
}
