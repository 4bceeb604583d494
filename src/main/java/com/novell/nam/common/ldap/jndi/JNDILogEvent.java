package com.novell.nam.common.ldap.jndi;

import com.novell.nam.common.util.StringUtil;

import java.util.logging.Level;

/**
 * A log event of the user store, written by JNDIUserStoreManager.fireLogEvent. Level 1 is a
 * warning, 3 a trace.
 */
public class JNDILogEvent
	{
	private String m_strMessage;
	private Object [] m_arParameters;
	private int m_iLevel;

	public JNDILogEvent( String strMessage, int iLevel )
		{
		this( strMessage, null, iLevel );
		}

	public JNDILogEvent( String strMessage, Object [] arParameters, int iLevel )
		{
		m_strMessage = strMessage;
		m_arParameters = arParameters;
		m_iLevel = iLevel;
		}

	/*
	No message catalogue is kept: the id stands for the message.
	*/
	public JNDILogEvent( int iMessageId, Object [] arParameters, int iLevel )
		{
		this( "Message " + iMessageId, arParameters, iLevel );
		}

	public Level getLevel()
		{
		// Every level other than 1 logs at FINEST, so level 3 and unknown levels both trace.
		return ( 1 == m_iLevel ) ? Level.WARNING : Level.FINEST;
		}

	/*
	The message followed by the parameters, e.g. "Message 1 [7, Store]".
	*/
	public String toString()
		{
		// Null or empty parameters give the bare message, without brackets.
		if ( null == m_arParameters || 0 == m_arParameters.length )
			{
			return m_strMessage;
			}
		String [] arParameters = new String[m_arParameters.length];
		for ( int i=0; i<m_arParameters.length; i++ )
			{
			// valueOf prints a null parameter as "null" instead of failing.
			arParameters[i] = String.valueOf( m_arParameters[i] );
			}
		return m_strMessage + " [" + StringUtil.toSingleString( arParameters ) + "]";
		}
	}
