/*
 * Checks that scrub removes each run from "<" up to the next ">", keeping the ">", also when the
 * "<" is encoded as %3c, and that it drops encoded NUL and CR. Also checks that scrubSQL drops
 * quotes, "=" and ";".
 */
package no.zenlara.foundation.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLParamTest {

    @Test
    public void scrubRemovesTagsAndControlCodesEvenWhenNested() {
        assertEquals("q=>alert(1)>x y", URLParam.scrub("q=<scr<SCRIPTipt>alert(1)%3c object>x%00%0d y"));
    }

    @Test
    public void scrubSQLKeepsOnlySafeCharacters() {
        assertEquals("OBrien OR 11 -- a.b_c+d@e", URLParam.scrubSQL("O'Brien\" OR 1=1; -- a.b_c+d@e"));
    }
}
