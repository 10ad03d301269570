/*
 * Bundles the per-request inputs a transform needs: the stylesheet resolver, the forced and
 * default stylesheet references, the request parameters, a table of compiled stylesheets and a
 * security factory. Values are set once in the constructor and afterwards only read through
 * getters. The template cache is the very table the caller passed in, so entries a transform adds
 * through it are visible to the caller.
 */
package no.zenlara.foundation.docview.xmltransformer;

import java.util.Hashtable;
import java.util.Map;

import no.zenlara.foundation.security.ISecurityFactory;

/**
 * Used to hold all the servlet state that is needed when doing a transform.
 */
class RequestState
{
    //================================================================
    //================================================================
    //                      constructor
    //================================================================
    //================================================================

    public RequestState(
        IStyleSheetResolver   styleSheetResolver,
        String                forcedStyleSheet,
        String                defaultStyleSheet,
        Map                   parameters,
        Hashtable             templateCache,
        ISecurityFactory      securityFactory
    ) {
        m_styleSheetResolver = styleSheetResolver;
        m_forcedStyleSheet   = forcedStyleSheet;
        m_defaultStyleSheet  = defaultStyleSheet;
        m_parameters         = parameters;
        // The table is kept by reference, not copied, which is what lets compiled stylesheets be
        // reused by any other state built on the same table.
        m_templateCache      = templateCache;
        m_securityFactory    = securityFactory;
    }

    //================================================================
    //================================================================
    //                         attributes
    //================================================================
    //================================================================

    private ISecurityFactory    m_securityFactory    = null;
    private IStyleSheetResolver m_styleSheetResolver = null;
    private Map                 m_parameters         = null;
    private Hashtable           m_templateCache      = null;
    private String              m_defaultStyleSheet  = null;
    private String              m_forcedStyleSheet   = null;

    //================================================================
    //================================================================
    //                        public methods
    //================================================================
    //================================================================

    /**
     * Get an object that can resolve, list and get the content of
     * style sheets.
     */
    public IStyleSheetResolver getStyleSheetResolver() {
        return m_styleSheetResolver;
    }

    /**
     * This gets the doc id.
     */
    public String getDocID() {
        // The document ID is the "id" entry of the parameter map; TransformedStream uses it as the
        // base reference when resolving a stylesheet named inside the document.
        return (String)m_parameters.get("id");
    }

    public String getDefaultStyleSheet() {
        return m_defaultStyleSheet;
    }

    public String getForcedStyleSheet() {
        // When non-null, this reference overrides both the stylesheet named in the document and
        // the default.
        return m_forcedStyleSheet;
    }

    public Hashtable getTemplateCache() {
        return m_templateCache;
    }

    public ISecurityFactory getSecurityFactory() {
        return m_securityFactory;
    }
}
