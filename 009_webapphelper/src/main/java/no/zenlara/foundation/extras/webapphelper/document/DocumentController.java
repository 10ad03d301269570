/*
 * Decides for each request whether to redirect to another controller or hand the request to the
 * document view. When a function map is configured and the query string has an f parameter whose
 * lower-cased value is a key in that map, it builds a redirect URL under the context path. That
 * URL carries all parsed query parameters plus the original path info as dvpath. In every other
 * case it returns the configured view name, which by default is the same "DocView" name the
 * resolver matches.
 */
package no.zenlara.foundation.extras.webapphelper.document;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.zenlara.foundation.common.NXTUrlParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The document controller is used to control views for document content.
 */
public class DocumentController implements Controller
{
    private static final Log LOGGER = LogFactory.getLog(DocumentController.class);

    // Default values that will be checked for.
    private String m_repositoryViewName = "DocView";
    /**
     * Keys must be lower case to be found, because the f value is lower-cased before the lookup;
     * values are the paths placed after the context path in the redirect.
     */
    private Map m_nxtFunctionMap = null;

    public void setDocumentViewName(String viewName)
    {
        m_repositoryViewName = viewName;
    }

    public void setNxtFunctionMap(Map nxtFunctionMap)
    {
        m_nxtFunctionMap = nxtFunctionMap;
    }

    /**
     * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.debug("handleRequest - start");

        String queryString = request.getQueryString();

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("querystring=" + queryString);
        }

        if ((queryString != null) && (m_nxtFunctionMap != null))
        {
            //Check to see if we are calling a nxt style framework url. Do this by
            // looking for f=xxx.
            LOGGER.debug("Checking for NXT style component function request.");

            Map urlParameters = NXTUrlParams.getMapOfParameters(queryString);

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("NXT style parsed: " + urlParameters);
            }

            String nxtAction = (String) urlParameters.get("f");
            if ((nxtAction != null) && (nxtAction.length() > 0))
            {
                if (LOGGER.isInfoEnabled())
                {
                    LOGGER.info("NXT style component function request found: " + nxtAction);
                }

                if (m_nxtFunctionMap.containsKey(nxtAction.toLowerCase()) == true)
                {
                    // Example: context path /app, map entry print -> tools/print and query f=Print
                    // give the prefix "/app/tools/print?".
                    StringBuffer redirect = new StringBuffer(request.getContextPath() + "/" + m_nxtFunctionMap.get(nxtAction.toLowerCase()) + "?");
                    StringBuffer redirectQueryParams = new StringBuffer();

                    // Every parsed parameter is passed on, f included, in the map's iteration
                    // order; keys are appended as they stand, while String values are URL-encoded
                    // as UTF-8.
                    Iterator iterParams = urlParameters.keySet().iterator();
                    while (iterParams.hasNext() == true)
                    {
                        String key = (String) iterParams.next();
                        Object valueObj = urlParameters.get(key);
                        if( valueObj instanceof String )
                        {
                            String value = (String) urlParameters.get(key);
                            redirectQueryParams.append(key + "=");

                            if (value != null)
                            {
                                redirectQueryParams.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                            }
                        }
                        else // No string value; pass only the key.
                        {
                            redirectQueryParams.append(key);
                        }

                        redirectQueryParams.append("&");
                    }

                    // Ends the query with dvpath, the encoded path info or an empty value when
                    // there is none, e.g. /docs/a.xml becomes dvpath=%2Fdocs%2Fa.xml.
                    redirectQueryParams.append("dvpath=" + URLEncoder.encode(request.getPathInfo() == null ? "" : request.getPathInfo(), StandardCharsets.UTF_8));

                    redirect.append(redirectQueryParams.toString());

                    LOGGER.debug("Found nxt function; redirecting to: " + redirect.toString());
                    LOGGER.debug("handleRequest - end");

                    return new ModelAndView(new RedirectView(redirect.toString()));
                }
                else
                {
                    // An unknown f value is only logged; the request still falls through to the
                    // document view.
                    if (LOGGER.isInfoEnabled())
                    {
                        LOGGER.info("Unable to find nxt function \"" + nxtAction + "\" (" + queryString + ")");
                    }
                }
            }
        }

        // If the called was unable to be transferred by another view return the default view.
        LOGGER.debug("handleRequest - end");

        return new ModelAndView(m_repositoryViewName);
    }
}
