/*
 * A growable character array that appends characters at the end, can pop the last one and renders
 * the filled part as a String.
 */
package no.zenlara.foundation.docview.pdfhithighlighter;

import java.nio.BufferUnderflowException;

public class DynamicCharBuffer
{
	private char[] m_buffer = null;
	private int m_bufferSize = 0;
	private int m_position = 0;

	public DynamicCharBuffer( int initialSize)
	{
		m_buffer = new char[initialSize];
		m_bufferSize = initialSize;
		m_position = 0;
	}

	public DynamicCharBuffer()
	{
		this( 20);
	}

	public void add( char ch)
	{
		if( m_position >= m_bufferSize)
		{
			// Grows by a fixed 100 characters rather than doubling, so an initial size of 0 still
			// works because the first add allocates 100.
			int newBufferSize = m_bufferSize + 100;
			char[] newBuffer = new char[ newBufferSize];
			for( int i = 0; i < m_bufferSize; ++i)
			{
				newBuffer[i] = m_buffer[i];
			}
			m_buffer = newBuffer;
			m_bufferSize = newBufferSize;
		}

		m_buffer[m_position++] = ch;
	}

	public void add( String s)
	{
		for( int i = 0; i < s.length(); ++i)
		{
			add( s.charAt( i));
		}
	}

	public char removeLast()
	{
		if( m_position < 1)
		{
			throw new BufferUnderflowException();
		}

		// Pre-decrement keeps m_position equal to the count of stored characters, and an empty
		// buffer throws instead of reading index -1.
		return m_buffer[--m_position];
	}

	public int length()
	{
		return m_position;
	}
	
	public String toString()
	{
		return new String( m_buffer, 0, m_position);
	}
}
