/*
 * Checks getMapOfParameters. Values are URL-decoded, with + as a space and %26 as &. The value of
 * f, "search$hits=10&Sort=", adds f=search plus its nested pairs, and a bare name such as Debug
 * maps to true. With true as the second argument, the flag is found under the lowercased key
 * debug.
 */
package no.zenlara.foundation.common;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class NXTUrlParamsTest {

    @Test
    public void parsesEncodedValuesNestedFunctionAndFlags() {
        Map map = NXTUrlParams.getMapOfParameters(
                "q=bl%C3%A5+b%C3%A6r%26co&f=search%24hits%3D10%26Sort%3D&Debug$xsl=");
        assertEquals("{Debug=true, Sort=, f=search, hits=10, q=blå bær&co, xsl=}", new TreeMap(map).toString());
        assertEquals(Boolean.TRUE, NXTUrlParams.getMapOfParameters("Debug", true).get("debug"));
    }
}
