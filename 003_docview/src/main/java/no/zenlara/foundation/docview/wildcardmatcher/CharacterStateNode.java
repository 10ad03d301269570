/*
 * Holds one collation element of a pattern and matches an input element whose primary order is
 * equal, so secondary and tertiary differences are ignored.
 */
package no.zenlara.foundation.docview.wildcardmatcher;

import java.text.CollationElementIterator;

public class CharacterStateNode extends StateNode
{
	private int m_element;

	public CharacterStateNode(int element)
	{
		m_element = element;
	}

	public boolean doesMatch(int element)
	{
		// Only the primary component of each element is compared; the rest of each element is
		// discarded.
		if (CollationElementIterator.primaryOrder(element) ==
			CollationElementIterator.primaryOrder(m_element))
		{
			return true;
		}
		return false;
	}
}
