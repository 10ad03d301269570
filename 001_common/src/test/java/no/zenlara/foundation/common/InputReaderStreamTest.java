/*
 * Checks that InputReaderStream gives the same bytes as String.getBytes for UTF-8 text whose
 * surrogate pair sits at indices 255 and 256, so a 256-character boundary would fall between its
 * halves.
 */
package no.zenlara.foundation.common;

import static org.junit.Assert.assertArrayEquals;

import java.io.StringReader;

import org.junit.Test;

public class InputReaderStreamTest {

    @Test
    public void surrogatePairAcrossChunksIsEncodedWhole() throws Exception {
        String text = "a".repeat(255) + "\uD83D\uDE00 after";
        InputReaderStream stream = new InputReaderStream(new StringReader(text), "UTF-8");
        assertArrayEquals(text.getBytes("UTF-8"), stream.readAllBytes());
    }
}
