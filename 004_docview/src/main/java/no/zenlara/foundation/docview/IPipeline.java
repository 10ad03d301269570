/*
 * A named unit that turns a parameter map into a document response.
 */
package no.zenlara.foundation.docview;

import java.util.Map;

public interface IPipeline {
    String getName();

    IDocViewResponse execute(Map parameters) throws DocViewException;

} // interface IPipeline
