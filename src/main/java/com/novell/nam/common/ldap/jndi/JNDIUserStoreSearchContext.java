package com.novell.nam.common.ldap.jndi;

/**
 * A search context of a user store: the DN searched and its order among the contexts.
 */
public class JNDIUserStoreSearchContext
	implements IJNDIXML
	{
	private String m_strDN;
	private int m_iOrder;

	public JNDIUserStoreSearchContext( String strDN, int iOrder )
		{
		m_strDN = strDN;
		m_iOrder = iOrder;
		}

	public int getOrder()
		{
		return m_iOrder;
		}

	public String toXML()
		{
		// 125 is a starting capacity only; a longer DN grows the buffer.
		StringBuffer sb = new StringBuffer( 125 );
		sb.append( "<" ).append( "SearchContext" ).append( " " );
		// Only the DN goes through toXMLAttributeValue; the order is an int and is written as is.
		sb.append( "dn" ).append( "=\"" ).append( JNDIUserStore.toXMLAttributeValue( m_strDN ) ).append( "\" " );
		sb.append( "order" ).append( "=\"" ).append( m_iOrder ).append( "\" " );
		sb.append( "/>\n" );
		return sb.toString();
		}

	public String toHTML()
		{
		// This text becomes one td cell of the store's HTML table, e.g. "<b>DN: </b>ou=users
		// <b>Order: </b>1".
		return "<b>DN: </b>" + m_strDN + " <b>Order: </b>" + m_iOrder;
		}
	}
