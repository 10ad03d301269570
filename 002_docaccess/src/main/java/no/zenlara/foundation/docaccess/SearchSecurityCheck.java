package no.zenlara.foundation.docaccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenlara.foundation.search.BoundaryOperator;
import no.zenlara.foundation.search.ISearch;
import no.zenlara.foundation.search.ISearchEngine;
import no.zenlara.foundation.search.ISearchResults;
import no.zenlara.foundation.search.SearchFactory;
import no.zenlara.foundation.security.ISecurityFactory;
import no.zenlara.foundation.security.MeterActionException;
import no.zenlara.foundation.security.NoUserConfiguredException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class performs an execution of a query string to determine if
 * some user action has been taken on a document. Usually this means that
 * that query applied to a document will return a result meaning that the
 * user has access to this document.
 */
public class SearchSecurityCheck implements IDocumentAccessSecurityCheck, InitializingBean
{
    /** Logging object */
    private static final Log LOGGER = LogFactory.getLog(SearchSecurityCheck.class);

    //  Properties

    /** The security factory */
    private ISecurityFactory m_securityFactory = null;

    /** The search engine queried */
    private ISearchEngine m_searchEngine = null;

    /** The meter fields to meter by */
    private List m_meterFields = null;

    /** The security right to query with */
    private String m_querySecurityRight = "query";

    /** The result view to apply to this query */
    private String m_resultView = null;

    //  Instance Variables

    /** Whether or not this object has been initialized */
    private boolean m_initialized = false;

    /**
     * Sets the security factory to use
     * 
     * @param securityFactory The security factory to use.
     */
    public void setSecurityFactory(ISecurityFactory securityFactory)
    {
        m_securityFactory = securityFactory;
    }

    /**
     * Sets the search engine
     * 
     * @param searchEngine The search engine to use
     */
    public void setSearchEngine(ISearchEngine searchEngine)
    {
        m_searchEngine = searchEngine;
    }

    /**
     * Sets the meter fields to use
     * 
     * @param meterFields List of strings containing the fields.
     */
    public void setMeterFields(List meterFields)
    {
        m_meterFields = meterFields;
    }

    /**
     * Sets the security right to use when querying for rights.
     * 
     * @param securityRight The security right to use when querying for rights. Default is "query".
     */
    public void setQuerySecurityRight(String securityRight)
    {
        // Null or empty values are ignored and the previous right is kept, "query" by default.
        if (securityRight != null && securityRight.length() > 0)
        {
            m_querySecurityRight = securityRight;
        }
    }

    /**
     * Sets the result view to use when querying for content.
     * 
     * @param resultView The result view to use
     */
    public void setResultView(String resultView)
    {
        // Null or empty values are ignored. While no view is set, the search's own result view is
        // left untouched.
        if (resultView != null && resultView.length() > 0)
        {
            m_resultView = resultView;
        }
    }

    /**
     * This method should be called to ensure that the bean was configured properly.
     */
    public void afterPropertiesSet()
    {
        // Meter fields and the result view are optional; only the factory and the engine are
        // required.
        if (m_securityFactory == null)
        {
            m_initialized = false;
            throw new IllegalStateException("Missing securityFactory property.");
        }
        if (m_searchEngine == null)
        {
            m_initialized = false;
            throw new IllegalStateException("Missing searchEngine property.");
        }
        m_initialized = true;
    }

    /**
     * Returns true if a result is returned for the query and the action can be metered. Add a filter for all documents
     * where the URL equals the document retrieval URL.
     * 
     * @param path The path for the retrieval document request.
     * @param action The action that is taken for this document, used to name the metered action.
     * @return True if we allow this action. False if we disallow this.
     */
    public boolean hasRightsToDocument(String path, String action)
    {
        if (!m_initialized)
        {
            throw new IllegalStateException("You must call afterPropertiesSet first.");
        }
        ISearch rightsQuery = SearchFactory.createSearch();
        rightsQuery.setComplexFeatures(0); // We send the query in.

        // Set the result view to the given query.
        if (m_resultView != null)
        {
            rightsQuery.setResultView(m_resultView);
        }

        // Filter to get the one document.
        rightsQuery.setUserSearch(new BoundaryOperator("url", path, true, true, true));
        try
        {
            // The search runs under the configured security right and is limited to the requested
            // path by the url filter above. A document it does not find is treated as not visible
            // to the user.
            ISearchResults rightsResult = m_searchEngine.executeSearch(rightsQuery, m_querySecurityRight, true);
            // Finding the document is not enough on its own. Access is granted only if the meter
            // action below also allows it.
            if (rightsResult.getDocumentCount() > 0)
            { // Access to the document, meter if possible.
                // Result numbering starts at 1 here; only the first result supplies meter field
                // values.
                no.zenlara.foundation.search.IDocument doc = rightsResult.getDocument(1);
                Map meterProps = new HashMap();
                meterProps.put("doc_url", path);
                // doc_url is always metered. Configured fields that are absent from the document
                // or have null values are left out.
                if (m_meterFields != null)
                { // Meter fields defined, add it to the meter filter.
                    for (int i = 0; i < m_meterFields.size(); i++)
                    {
                        String meterFieldName = (String)m_meterFields.get(i);
                        if (doc.hasField(meterFieldName))
                        {
                            String value = doc.getFieldValue(meterFieldName);
                            if (value != null)
                            {
                                meterProps.put(meterFieldName, value);
                            }
                        }
                    }
                }
                LOGGER.debug("Metering document view request.");
                // The meter result is the final answer. The action name is prefixed, e.g. "view"
                // is metered as "doc_view".
                return m_securityFactory.getCurrentUserSecurity().meterAction("doc_" + action, meterProps);
            }
            else
            { // Document doesn't exist for the user,
                return false;
            }
        }
        catch (MeterActionException mae)
        {
            // Every failure below denies access instead of propagating. Meter failures are logged
            // as errors; a missing user or an I/O problem is logged as a warning.
            LOGGER.error("Unable to process meter action request.", mae);
            return false;
        }
        catch (NoUserConfiguredException nuce)
        {
            LOGGER.warn("Unable to determine if user has rights to document at path: " + path, nuce);
            return false;
        }
        catch (IOException ioe)
        {
            LOGGER.warn("Unable to determine if user has rights to document at path: " + path, ioe);
            return false;
        }
    }
}
