package com.novell.nam.common.ldap.jndi;

/**
 * Checked exception of the user store. The root is the javax.naming exception that caused it,
 * or null.
 */
public class JNDIException
	extends Exception
	{
	private Throwable m_root;

	public JNDIException()
		{
		super();
		}

	public JNDIException( Throwable root )
		{
		super( root );
		// Returned by getRoot. The no-argument constructor leaves it null.
		m_root = root;
		}

	public Throwable getRoot()
		{
		return m_root;
		}
	}
