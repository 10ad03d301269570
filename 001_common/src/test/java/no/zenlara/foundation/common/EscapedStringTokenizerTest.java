/*
 * Checks TYPE_DOUBLECHAR, where a doubled delimiter stands for one delimiter character:
 * ",,a,b,,,c,,,,d,,e," splits at the single commas into ",a", "b," and "c,,d,e", and the trailing
 * comma adds no empty token.
 */
package no.zenlara.foundation.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EscapedStringTokenizerTest {

    @Test
    public void doubledDelimitersAreEscapedCharacters() {
        EscapedStringTokenizer t = new EscapedStringTokenizer(",,a,b,,,c,,,,d,,e,",
                ",", EscapedStringTokenizer.TYPE_DOUBLECHAR);
        assertEquals(3, t.countTokens());
        assertEquals(",a", t.nextToken());
        assertEquals("b,", t.nextToken());
        assertEquals("c,,d,e", t.nextToken());
        assertFalse(t.hasMoreTokens());
    }
}
