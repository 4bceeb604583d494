package com.novell.nam.common.ldap.jndi;

/**
 * Objects that report their state as XML and as HTML.
 */
public interface IJNDIXML
	{
	/**
	 * A replica nests its reservations and restart causes inside its Replica element.
	 */
	public String toXML();

	public String toHTML();
	}
