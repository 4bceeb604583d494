/*
 * Supplies the directory-type-specific settings and steps that a JNDIUserStore relies on: the
 * attribute and class names it uses, the JNDI environment additions for a new connection, the
 * attributes for a new user account, and the handling of failed connections. Stores ask the plugin
 * when connecting and when creating accounts. The effective-rights methods build extended
 * requests, decode their responses, and test the rights bits. In this base class they return null,
 * 0 or false, so a caller should check supportsEffectiveRightsRetrieval before using any of them.
 */
package com.novell.nam.common.ldap.jndi;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * Does the tasks of a JNDIUserStore that depend on the directory type. The built-in types are
 * made by LDAPStoreTypeManager; a custom type is a subclass with a constructor without
 * parameters. Effective rights are not supported unless a subclass says otherwise.
 */
public class LDAPStorePlugin
	{
	/**
	 * JNDI LDAP environment key whose value lists the attributes to return as byte arrays instead
	 * of strings.
	 */
	private static final String BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";

	private String m_strDirectoryName;
	private String m_strGUIDAttributeName;
	private String m_strMemberAttributeName;
	private String m_strUserClassName;
	private String m_strUserNamingAttrName;
	/**
	 * True when the directory stores its GUID as raw bytes; onCreateConnection reads this flag.
	 */
	private boolean m_bBinaryGUID;

	public LDAPStorePlugin( String strDirectoryName, String strGUIDAttributeName,
		String strMemberAttributeName, String strUserClassName, String strUserNamingAttrName,
		boolean bBinaryGUID )
		{
		m_strDirectoryName = strDirectoryName;
		m_strGUIDAttributeName = strGUIDAttributeName;
		m_strMemberAttributeName = strMemberAttributeName;
		m_strUserClassName = strUserClassName;
		m_strUserNamingAttrName = strUserNamingAttrName;
		m_bBinaryGUID = bBinaryGUID;
		}

	public String getDirectoryName()
		{
		return m_strDirectoryName;
		}

	public String getGUIDAttributeName()
		{
		return m_strGUIDAttributeName;
		}

	public String getMemberAttributeName()
		{
		return m_strMemberAttributeName;
		}

	public String getUserClassName()
		{
		return m_strUserClassName;
		}

	public String getUserNamingAttrName()
		{
		return m_strUserNamingAttrName;
		}

	/*
	A binary GUID is read as bytes, not as a string.
	*/
	public void onCreateConnection( Hashtable<String, Object> environment )
		{
		// A string GUID needs no environment entry. Hashtable.put replaces any value already held
		// under BINARY_ATTRIBUTES, so after this call only the GUID attribute is named there.
		if ( m_bBinaryGUID )
			{
			environment.put( BINARY_ATTRIBUTES, m_strGUIDAttributeName );
			}
		}

	public Attributes preUserAccountCreation( String strCorrelationId, String name, String password, String context )
		{
		// True makes the attribute IDs case-insensitive, so a later lookup of "objectclass" finds
		// the "objectClass" entry.
		Attributes attrs = new BasicAttributes( true );
		attrs.put( "objectClass", m_strUserClassName );
		attrs.put( m_strUserNamingAttrName, name );
		// The surname takes the account name too, because the person classes of the standard LDAP
		// schema require an sn value.
		attrs.put( "sn", name );
		attrs.put( "userPassword", password );
		return attrs;
		}

	/*
	The changes to make once the account exists: none for the built-in types.
	*/
	public Hashtable<String, Object> postUserAccountCreation( String strCorrelationId, String name, String password, String context )
		{
		return new Hashtable<String, Object>();
		}

	public void onCreateConnectionException( AuthenticationException ae )
		throws JNDIException
		{
		// Wraps the failure so that callers catch a single exception type; a subclass can override
		// this to react to a refused bind instead.
		throw new JNDIException( ae );
		}

	public void onCreateConnectionException( OperationNotSupportedException onse )
		throws JNDIException
		{
		throw new JNDIException( onse );
		}

	public boolean supportsEffectiveRightsRetrieval()
		{
		// False here, which means the effective-rights methods below yield null, 0 or false
		// whatever they are given.
		return false;
		}

	public ExtendedRequest getEntryEffectiveRightsExtendedRequest( String objectDN, String trusteeDN )
		{
		return null;
		}

	public ExtendedRequest getAttributeEffectiveRightsExtendedRequest( String objectDN, String trusteeDN )
		{
		return null;
		}

	public int getEntryEffectiveRights( ExtendedResponse response )
		{
		return 0;
		}

	public int getAttributeEffectiveRights( ExtendedResponse response )
		{
		return 0;
		}

	public boolean hasEntrySupervisorRights( int iEntryRights )
		{
		return false;
		}

	public boolean hasEntryBrowseRights( int iEntryRights )
		{
		return false;
		}

	public boolean hasEntryRenameRights( int iEntryRights )
		{
		return false;
		}

	public boolean hasEntryDeleteRights( int iEntryRights )
		{
		return false;
		}

	public boolean hasEntryAddRights( int iEntryRights )
		{
		return false;
		}

	public boolean hasAttributeCompareRights( int iAttributeRights )
		{
		return false;
		}

	public boolean hasAttributeReadRights( int iAttributeRights )
		{
		return false;
		}

	public boolean hasAttributeWriteRights( int iAttributeRights )
		{
		return false;
		}

	public boolean hasAttributeSelfRights( int iAttributeRights )
		{
		return false;
		}

	public boolean hasAttributeSupervisorRights( int iAttributeRights )
		{
		return false;
		}

	public boolean hasObjectSearchRights( int iEntryRights, int iAttributeRights )
		{
		// The base class grants no search right, even for all-bits input such as (-1, -1).
		return false;
		}
	}
