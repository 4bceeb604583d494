/*
 * Adds eDirectory's effective-rights support to the common plugin. It builds the extended request
 * for either the entry rights or the all-attributes rights of a trustee on an object, and it reads
 * the rights integer from the directory's reply. The has* methods then test single bits of that
 * integer. EffectivePrivileges serves as both the request sent through JNDI and the response that
 * JNDI builds from the reply, so a reply without a value reaches getRights as null and decodes to
 * 0 rights.
 */
package com.novell.nam.common.ldap.jndi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * The eDirectory plugin. eDirectory gives effective rights through its "Get Effective
 * Privileges" extended operation: the request value is three BER OCTET STRINGs in a row
 * (object DN, trustee DN, attribute name), the response value a BER INTEGER of rights bits.
 */
public class LDAPStorePluginEDirectory
	extends LDAPStorePlugin
	{
	private static final String GET_EFFECTIVE_PRIVILEGES_REQUEST = "2.16.840.1.113719.1.27.100.33";
	private static final String GET_EFFECTIVE_PRIVILEGES_RESPONSE = "2.16.840.1.113719.1.27.100.34";
	/**
	 * Bracketed pseudo-attribute names that ask for the rights on the entry itself rather than on
	 * one attribute.
	 */
	private static final String ENTRY_RIGHTS = "[Entry Rights]";
	private static final String ALL_ATTRIBUTES_RIGHTS = "[All Attributes Rights]";

	/**
	 * Entry-rights bits; a has* method is true when its bit is set, so 0x1F grants browse, add,
	 * delete, rename and supervisor.
	 */
	private static final int ENTRY_BROWSE = 0x1;
	private static final int ENTRY_ADD = 0x2;
	private static final int ENTRY_DELETE = 0x4;
	private static final int ENTRY_RENAME = 0x8;
	private static final int ENTRY_SUPERVISOR = 0x10;
	/**
	 * Attribute-rights bits. They overlap the entry bits in value but are tested against a
	 * separate integer, and 0x10 is not among them.
	 */
	private static final int ATTRIBUTE_COMPARE = 0x1;
	private static final int ATTRIBUTE_READ = 0x2;
	private static final int ATTRIBUTE_WRITE = 0x4;
	private static final int ATTRIBUTE_SELF = 0x8;
	private static final int ATTRIBUTE_SUPERVISOR = 0x20;

	private static final byte BER_OCTET_STRING = 0x04;
	private static final byte BER_INTEGER = 0x02;

	public LDAPStorePluginEDirectory()
		{
		// True makes onCreateConnection ask JNDI to return GUID as bytes.
		super( "eDirectory", "GUID", "member", "inetOrgPerson", "cn", true );
		}

	public boolean supportsEffectiveRightsRetrieval()
		{
		return true;
		}

	public ExtendedRequest getEntryEffectiveRightsExtendedRequest( String objectDN, String trusteeDN )
		{
		return getEffectivePrivilegesRequest( objectDN, trusteeDN, ENTRY_RIGHTS );
		}

	public ExtendedRequest getAttributeEffectiveRightsExtendedRequest( String objectDN, String trusteeDN )
		{
		return getEffectivePrivilegesRequest( objectDN, trusteeDN, ALL_ATTRIBUTES_RIGHTS );
		}

	public int getEntryEffectiveRights( ExtendedResponse response )
		{
		return getRights( response );
		}

	public int getAttributeEffectiveRights( ExtendedResponse response )
		{
		return getRights( response );
		}

	public boolean hasEntrySupervisorRights( int iEntryRights )
		{
		return 0 != ( iEntryRights & ENTRY_SUPERVISOR );
		}

	public boolean hasEntryBrowseRights( int iEntryRights )
		{
		return 0 != ( iEntryRights & ENTRY_BROWSE );
		}

	public boolean hasEntryRenameRights( int iEntryRights )
		{
		return 0 != ( iEntryRights & ENTRY_RENAME );
		}

	public boolean hasEntryDeleteRights( int iEntryRights )
		{
		return 0 != ( iEntryRights & ENTRY_DELETE );
		}

	public boolean hasEntryAddRights( int iEntryRights )
		{
		return 0 != ( iEntryRights & ENTRY_ADD );
		}

	public boolean hasAttributeCompareRights( int iAttributeRights )
		{
		return 0 != ( iAttributeRights & ATTRIBUTE_COMPARE );
		}

	public boolean hasAttributeReadRights( int iAttributeRights )
		{
		return 0 != ( iAttributeRights & ATTRIBUTE_READ );
		}

	public boolean hasAttributeWriteRights( int iAttributeRights )
		{
		return 0 != ( iAttributeRights & ATTRIBUTE_WRITE );
		}

	public boolean hasAttributeSelfRights( int iAttributeRights )
		{
		return 0 != ( iAttributeRights & ATTRIBUTE_SELF );
		}

	public boolean hasAttributeSupervisorRights( int iAttributeRights )
		{
		return 0 != ( iAttributeRights & ATTRIBUTE_SUPERVISOR );
		}

	public boolean hasObjectSearchRights( int iEntryRights, int iAttributeRights )
		{
		// Searching needs both browse on the entry and read on its attributes, so entry 0x1 with
		// attributes 0x2 gives true, while entry 0x1 with attributes 0 gives false.
		return hasEntryBrowseRights( iEntryRights ) && hasAttributeReadRights( iAttributeRights );
		}

	/**
	 * Concatenates the three values as BER OCTET STRINGs with no enclosing SEQUENCE, in the order
	 * object DN, trustee DN, attribute name.
	 */
	private static ExtendedRequest getEffectivePrivilegesRequest( String objectDN, String trusteeDN, String strAttributeName )
		{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String [] arValues = new String [] { objectDN, trusteeDN, strAttributeName };
		for ( int i=0; i<arValues.length; i++ )
			{
			// Lengths are counted in UTF-8 bytes, not characters, so a DN with non-ASCII
			// characters can move into a longer length form.
			byte [] arBytes = arValues[i].getBytes( StandardCharsets.UTF_8 );
			out.write( BER_OCTET_STRING );
			// Definite length: short form below 128, else the count of length bytes first.
			if ( arBytes.length < 0x80 )
				{
				// Short form, for example "cn=a" gives 0x04 0x04 followed by its 4 bytes.
				out.write( arBytes.length );
				}
			else if ( arBytes.length <= 0xFF )
				{
				// A 200-byte value gives 0x04 0x81 0xC8, then the bytes.
				out.write( 0x81 );
				out.write( arBytes.length );
				}
			else
				{
				// A 300-byte value gives 0x04 0x82 0x01 0x2C, high byte first.
				out.write( 0x82 );
				out.write( arBytes.length >> 8 );
				out.write( arBytes.length & 0xFF );
				}
			out.write( arBytes, 0, arBytes.length );
			}
		// The same class answers createExtendedResponse when JNDI receives the reply.
		return new EffectivePrivileges( GET_EFFECTIVE_PRIVILEGES_REQUEST, out.toByteArray() );
		}

	/*
	The rights are the response's BER INTEGER; a response without one gives no rights.
	*/
	private static int getRights( ExtendedResponse response )
		{
		// A null response or a null value both end in the 0-rights return below.
		byte [] arValue = ( null != response ) ? response.getEncodedValue() : null;
		// Requires the tag byte, a length byte and at least one content byte, an INTEGER tag, and
		// as many content bytes as the length byte declares.
		if ( null == arValue || arValue.length < 3 || BER_INTEGER != arValue[0] || arValue.length < 2 + arValue[1] )
			{
			return 0;
			}
		// Two's complement, most significant byte first.
		int iRights = arValue[2];
		for ( int i=3; i<2 + arValue[1]; i++ )
			{
			// Masking keeps each later byte unsigned before it is OR-ed into the shifted total.
			iRights = ( iRights << 8 ) | ( arValue[i] & 0xFF );
			}
		return iRights;
		}

	/*
	The request, and the response that it makes.
	*/
	private static class EffectivePrivileges
		implements ExtendedRequest, ExtendedResponse
		{
		private static final long serialVersionUID = 1L;

		private String m_strId;
		private byte [] m_arValue;

		public EffectivePrivileges( String strId, byte [] arValue )
			{
			m_strId = strId;
			m_arValue = arValue;
			}

		public String getID()
			{
			return m_strId;
			}

		public byte [] getEncodedValue()
			{
			return m_arValue;
			}

		/**
		 * JNDI calls this with the raw reply. Only the iLength bytes starting at iOffset are
		 * copied, and a reply with no value gives a response whose value is null.
		 */
		public ExtendedResponse createExtendedResponse( String strId, byte [] arBerValue, int iOffset, int iLength )
			{
			byte [] arValue = null;
			if ( null != arBerValue )
				{
				arValue = new byte[iLength];
				System.arraycopy( arBerValue, iOffset, arValue, 0, iLength );
				}
			return new EffectivePrivileges( strId, arValue );
			}
		}
	}
