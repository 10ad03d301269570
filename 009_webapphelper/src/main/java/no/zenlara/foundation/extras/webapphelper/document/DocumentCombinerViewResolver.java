/*
 * Builds a new DocumentCombinerView on each lookup of one configured view name and copies its own
 * settings into that view; any other name resolves to null, so Spring's chain can try the next
 * resolver. afterPropertiesSet checks at startup that the NXT option has the search engine and
 * security factory it needs. The block transfer size is never passed on, so views built here keep
 * their 65536 default.
 */
package no.zenlara.foundation.extras.webapphelper.document;

import java.util.Locale;

import no.zenlara.foundation.docaccess.IDocumentFactory;
import no.zenlara.foundation.search.ISearchEngine;
import no.zenlara.foundation.security.ISecurityFactory;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/**
 * This resolver is used to create and construct the DocumentCombinerView.
 */
public class DocumentCombinerViewResolver implements ViewResolver, Ordered, InitializingBean
{
    /**
     * Integer.MAX_VALUE is the lowest precedence in Spring's ordering, so by default this resolver
     * is asked after the others.
     */
    private int m_order = Integer.MAX_VALUE;
    private String m_viewName = "DocView";
    private IDocumentFactory m_docAccess = null;
    private boolean m_nxtLikeFunctionality = false;
    private ISecurityFactory m_securityFactory = null;
    private ISearchEngine m_searchEngine = null;
    private boolean m_transferAllRequestParams = false;

    public void setOrder( int order )
    {
        m_order = order;
    }

    /**
     * Set the view name that shall be used to trigger view resolving by this view resolver.
     *
     * @param viewName
     */
    public void setViewName( String viewName )
    {
        m_viewName = viewName;
    }

    public void setDocAccess( IDocumentFactory docAccessFactory )
    {
        m_docAccess = docAccessFactory;
    }

    public void setNxtLikeFunctionality(boolean nxtLike)
    {
        m_nxtLikeFunctionality = nxtLike;
    }

    public void setSecurityFactory(ISecurityFactory securityFactory)
    {
        m_securityFactory = securityFactory;
    }

    public void setSearchEngine(ISearchEngine searchEngine)
    {
        m_searchEngine = searchEngine;
    }

    public void setTransferAllRequestParameters(boolean transferAllRequestParams)
    {
        m_transferAllRequestParams = transferAllRequestParams;
    }
    public void afterPropertiesSet() throws IllegalStateException
    {

        // Without this check a missing dependency would not fail startup; the view would just skip
        // the NXT lookup.
        if( m_nxtLikeFunctionality )
        {
            if( m_searchEngine == null ) throw new IllegalStateException("Missing searchEngine property.");
            if( m_securityFactory == null ) throw new IllegalStateException("Missing securityFactory property.");
        }

    }

    /*
     * @see org.springframework.web.servlet.ViewResolver#resolveViewName(java.lang.String, java.util.Locale)
     */
    public View resolveViewName( String viewName, Locale locale )
    {
        // The match is exact and case-sensitive, and a new view is built on every matching call.
        if( viewName.equals( m_viewName ) )
        {
            DocumentCombinerView ret = new DocumentCombinerView();

            // Null collaborators are not passed on, which leaves the view with its own null
            // defaults.
            if( m_docAccess != null )ret.setDocAccess(m_docAccess);
            ret.setNxtLikeFunctionality(m_nxtLikeFunctionality);
            ret.setTransferAllRequestParameters(m_transferAllRequestParams);

            if( m_securityFactory != null ) ret.setSecurityFactory(m_securityFactory);
            if( m_searchEngine != null ) ret.setSearchEngine(m_searchEngine);

            return ret;
        }
        return null;
    }

    /*
     * @see org.springframework.core.Ordered#getOrder()
     */
    public int getOrder()
    {
        return m_order;
    }
}
