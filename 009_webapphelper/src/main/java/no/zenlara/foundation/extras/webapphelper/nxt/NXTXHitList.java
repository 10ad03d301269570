package no.zenlara.foundation.extras.webapphelper.nxt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.zenlara.foundation.common.NXTUrlParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

/**
 * nxt xhitlist controller that redirects to the template controller with search service parameters.
 * This controller requires the following request parameters:
 * xhitlist_q: nxt query.
 * xhitlist_x: this parameter should be set to "advanced"
 * xhitlist_xsl: to lookup correct xsl view in template controller (view query parameter)
 * The following parameters are not required, but are used:
 * xhitlist_md: metadata filter name.
 * xhitlist_d: Domain to restrict search to.
 */
public class NXTXHitList implements Controller {
  private static final Log LOGGER = LogFactory.getLog(NXTXHitList.class);


  private static final String EQUALS = "=";
  private static final String QUESTION = "?";
  private static final String AMP = "&";
  private static final String TRUE = "true";

  //request parameters
  private static final String XHITLIST_X_NAME = "xhitlist_x";
  private static final String XHITLIST_D_NAME = "xhitlist_d";
  private static final String XHITLIST_Q_NAME = "xhitlist_q";
  private static final String XHITLIST_XSL_NAME = "xhitlist_xsl";
  private static final String XHITLIST_OPT_NAME = "xhitlist_opt";
  private static final String XHITLIST_VPC_NAME = "xhitlist_vpc";
  private static final String XHITLIST_MD_NAME = "xhitlist_md";
  private static final String XHITLIST_MH_NAME = "xhitlist_mh";
  private static final String XHITLIST_MT_NAME = "xhitlist_mt";
  private static final String XHITLIST_HC_NAME = "xhitlist_hc";
  private static final String XHITLIST_NCD_NAME = "xhitlist_ncd";
  private static final String XHITLIST_PCD_NAME = "xhitlist_pcd";


  private static final String SEARCH_SERVICE_SIMPLE_FILTER = "s_filter";
  private static final String SEARCH_SERVICE_COMPOSITE_FILTER = "s_compositeFilter";
  private static final String SEARCH_SERVICE_PAGE_NUMBER = "s_pageNum";
  private static final String SEARCH_SERVICE_SEARCH_ACTION = "s_action";
  private static final String SEARCH_SERVICE_FILTER_AS_TERMS = "s_filterAsTerms";
  private static final String SEARCH_SERVICE_CONTEXT = "s_context";
  private static final String SEARCH_SERVICE_REMOVE_DEFAULT_FILTER = "s_ignoreDefaultFilter";

  private static final String SEARCH_SERVICE_NEW_SEARCH_ACTION = "NewSearch";
  private static final String SEARCH_SERVICE_FIND_SEARCH_ACTION = "FindSearch";
  private static final String SEARCH_SERVICE_FIRST_PAGE_NUMBER = "1";
  private static final String SEARCH_SERVICE_SIMPLE_FILTER_TYPE = "simple";
  private static final String SEARCH_SERVICE_SIMPLE_FILTER_ALL = "all";
  private static final String SEARCH_SERVICE_SIMPLE_FILTER_PHRASE = "phrase";
  private static final String SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR = "|";

  private static final String SIMPLE_FILTER_NAME_PREFIX = "sf";
  private static final String COMPOSITE_FILTER_NAME_PREFIX = "cf";

  private static final String SEARCH_SERVICE_COMPOSITE_AND_OPERATOR = "AND";
  private static final String SEARCH_SERVICE_COMPOSITE_ANDNOT_OPERATOR = "ANDNOT";
  private static final String SEARCH_SERVICE_COMPOSITE_OR_OPERATOR = "OR";


  private static final String SEARCH_SERVICE_INCLUDE_FILTER = "true";

  private static final String TEMPLATE_CONTROLLER_VIEW = "view";


  private static final String XHITLIST_X_ADVANCED_VALUE = "advanced";

  private String m_controller = "/template.htm";
  /**
   * Value sent in place of a term when a field is given without one.
   */
  private String m_fieldExistsToken = "1";
  private Properties m_nxtFieldMap = null;
  private String m_searchContext = null;
  private String m_domainFieldName = "nxthomecollectionid";
  private List m_styleSheetRequiringFullSearch = new ArrayList();


  public NXTXHitList() {
    // Default stylesheet that triggers FindSearch; styleSheetsRequiringFullSearch replaces this
    // list entirely.
    m_styleSheetRequiringFullSearch.add("objectlink.xsl");
  }

  /**
   * Specify the controller to use in the redirect URL
   *
   * @param controller controller to use
   */
  public void setController(final String controller) {
    // Null or empty keeps the default "/template.htm". A leading '/' is added because the value is
    // appended directly after the context path.
    if (controller != null && controller.length() > 0) {
      if (controller.charAt(0) != '/') {
        m_controller = "/" + controller;
      } else {
        m_controller = controller;
      }
    }
  }

  /**
   * Specify the field name used to store the home collection id.
   *
   * @param domainFieldName field name used to store the home collection id.
   */
  public void setDomainFieldName(final String domainFieldName) {
    this.m_domainFieldName = domainFieldName;
  }

  /**
   * Set a list containing the requested style sheet names that should be associated with using the admin search.
   * This allows result filtering based on the user's home domain.
   *
   * @param styleSheetsRequiringFullSearch styleSheetsRequiringFullSearch
   */
  public void styleSheetsRequiringFullSearch(final List styleSheetsRequiringFullSearch) {
    // Replaces the default list instead of adding to it; null turns the full-search check off.
    this.m_styleSheetRequiringFullSearch = styleSheetsRequiringFullSearch;
  }

  /**
   * Set the properties used in the mapping from NXT to FAST fieldNames
   *
   * @param props properties used in the mapping from NXT to FAST fieldNames
   */
  public void setNxtFieldMap(final Properties props) {
    m_nxtFieldMap = props;
  }

  /**
   * Set the search context passed on in the redirect URL. Null or empty values are ignored.
   *
   * @param searchContext searchContext
   */
  public void setSearchContext(final String searchContext) {
    // Null or empty leaves the previous value, so a context once set cannot be cleared here.
    if (searchContext != null && searchContext.length() > 0) {
      m_searchContext = searchContext;
    }
  }

  /**
   * Handle a nxt xhitlist request
   *
   * @param request  request
   * @param response response
   * @return returns a model and view for the redirect.
   * @throws IOException throws IOException
   */
  public ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    LOGGER.debug("handleRequest - start");
    String queryString;

    // Parameters come only from the query string. A POST body is never read, so a request without
    // a query string fails even if it carries form data.
    queryString = request.getQueryString();
    if (queryString != null && queryString.length() != 0) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("handleRequest - querystring=" + queryString);
      }
    } else {
      LOGGER.info("No Query String, checking post data");
      LOGGER.warn("request parameters could not be retrieved.");
      throw new IllegalArgumentException("Missing request parameters.");
    }
    Map urlParameters = NXTUrlParams.getMapOfParameters(queryString, true);

    //handle xhitlist_q
    if (!urlParameters.containsKey(XHITLIST_Q_NAME)) {
      LOGGER.warn("No " + XHITLIST_Q_NAME + " query parameter");
      throw new IllegalArgumentException("Missing " + XHITLIST_Q_NAME + " request parameter.");
    } else if (((String) urlParameters.get(XHITLIST_Q_NAME)).length() == 0) {
      throw new IllegalArgumentException("Missing " + XHITLIST_Q_NAME + " request parameter.");
    }

    //handle xhitlist_x
    if (!urlParameters.containsKey(XHITLIST_X_NAME)) {
      throw new IllegalArgumentException("Missing " + XHITLIST_X_NAME + " request parameter.");
    } else if (!((String) urlParameters.get(XHITLIST_X_NAME)).equalsIgnoreCase(XHITLIST_X_ADVANCED_VALUE)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("invalid \"" + XHITLIST_X_NAME + "\" parameter value: " + urlParameters.get(XHITLIST_X_NAME));
      }
      throw new IllegalArgumentException("Unsupported " + XHITLIST_X_NAME + " request parameter.");
    }

    //handle xhitlist_xsl
    if (!urlParameters.containsKey(XHITLIST_XSL_NAME)) {
      throw new IllegalArgumentException("Missing " + XHITLIST_XSL_NAME + " request parameter.");
    } else if (((String) urlParameters.get(XHITLIST_XSL_NAME)).length() == 0) {
      throw new IllegalArgumentException("Missing " + XHITLIST_XSL_NAME + " request parameter.");
    }

    String searchServiceParams = convertNXTQuery((String) urlParameters.get(XHITLIST_Q_NAME),
        (String) urlParameters.get(XHITLIST_D_NAME));

    //put all of this into a ModelAndView
    String requestedStyleSheet = (String) urlParameters.get(XHITLIST_XSL_NAME);
    boolean everythingSearch = false;
    // Matching ignores case. A match switches the action to FindSearch and adds
    // s_ignoreDefaultFilter=true below.
    if (m_styleSheetRequiringFullSearch != null && requestedStyleSheet != null && requestedStyleSheet.length() > 0) {
      Iterator styleSheetNameIter = m_styleSheetRequiringFullSearch.iterator();
      while (styleSheetNameIter.hasNext()) {
        String curStyleSheetName = (String) styleSheetNameIter.next();
        if (curStyleSheetName.equalsIgnoreCase(requestedStyleSheet)) {
          everythingSearch = true;
        }
      }
    }
    StringBuffer redirect = new StringBuffer();
    redirect.append(request.getContextPath());
    redirect.append(m_controller);
    redirect.append(QUESTION);
    //TEMPLATE_CONTROLLER_VIEW
    StringBuffer redirectQueryString = new StringBuffer();
    redirectQueryString.append(TEMPLATE_CONTROLLER_VIEW);
    redirectQueryString.append(EQUALS);
    redirectQueryString.append(encodeParameterValue(requestedStyleSheet));
    redirectQueryString.append(AMP);
    //SEARCH_SERVICE_SEARCH_ACTION
    redirectQueryString.append(SEARCH_SERVICE_SEARCH_ACTION);
    redirectQueryString.append(EQUALS);
    if (everythingSearch) {
      redirectQueryString.append(SEARCH_SERVICE_FIND_SEARCH_ACTION);
    } else {
      redirectQueryString.append(SEARCH_SERVICE_NEW_SEARCH_ACTION);
    }
    // Appended without URL encoding, so the configured context must already be valid in a query
    // string.
    if (m_searchContext != null && m_searchContext.length() > 0) {
      redirectQueryString.append(AMP);
      redirectQueryString.append(SEARCH_SERVICE_CONTEXT);
      redirectQueryString.append(EQUALS);
      redirectQueryString.append(m_searchContext);
    }
    redirectQueryString.append(AMP);
    redirectQueryString.append(SEARCH_SERVICE_PAGE_NUMBER);
    redirectQueryString.append(EQUALS);
    redirectQueryString.append(SEARCH_SERVICE_FIRST_PAGE_NUMBER);
    // Needed because searchServiceParams starts without '&'.
    redirectQueryString.append(AMP);
    //query filter parameters
    redirectQueryString.append(searchServiceParams);
    if (everythingSearch) {
      //ignore default filter
      redirectQueryString.append(AMP);
      redirectQueryString.append(SEARCH_SERVICE_REMOVE_DEFAULT_FILTER);
      redirectQueryString.append(EQUALS);
      redirectQueryString.append(TRUE);
    }
    //include "xhitlist_md"?
    String metadata = (String) urlParameters.get(XHITLIST_MD_NAME);
    // Passed on under its own name, encoded; an empty value is dropped.
    if (metadata != null && metadata.length() > 0) {
      redirectQueryString.append(AMP);
      redirectQueryString.append(XHITLIST_MD_NAME);
      redirectQueryString.append(EQUALS);
      redirectQueryString.append(encodeParameterValue(metadata));
    }

    String redirectURL = redirect.toString() + redirectQueryString.toString();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Redirecting to: " + redirectURL);
    }
    // contextRelative is false because the context path was prepended by hand above.
    // http10Compatible true makes Spring send a plain 302 through sendRedirect.
    return new ModelAndView(new RedirectView(redirectURL, false, true));
  }

  /**
   * Convert this nxt query into the search service filter parameters.
   *
   * @param nxtQuery  nxt query
   * @param nxtDomain nxt domain
   * @return the augmented query
   */
  private String convertNXTQuery(final String nxtQuery, final String nxtDomain) {
    StringBuffer ret = new StringBuffer();
    int simpleFilterIndex = 0;
    StringBuffer lastFieldName = new StringBuffer();
    StringBuffer lastTerm = new StringBuffer();
    String currentOperator = SEARCH_SERVICE_COMPOSITE_AND_OPERATOR;

    StringBuffer compositeFilter = new StringBuffer();

    boolean parseFieldName = false;
    boolean startFieldValue = false;
    boolean inPhrase = false;


    // Single-pass parser over the nxt query. "[field name:terms]" ties terms to a field, and bare
    // words outside brackets become filters with no field. Each filter gets the next sfN index and
    // an entry in the composite filter. Example: "[field title:cat] OR dog" yields sf0 (title=cat,
    // operator AND) and sf1 (field "null", value dog, operator OR), so the composite becomes
    // "cf0|sf0|AND|sf1|OR|true".
    for (int i = 0; i < nxtQuery.length(); i++) {
      char nextChar = nxtQuery.charAt(i);
      if (nextChar == '[') {
        startFieldValue = false;
        //start of new entry
        parseFieldName = true;
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("checking for field: " + nxtQuery.substring(i + 1, Math.min(i + 10, nxtQuery.length())));
        }

        if (!nxtQuery.startsWith("field ", i + 1)) {
          throw new IllegalStateException(
              "Invalid nxt query.  " + "Expected field qualifier at index " + (i + 1) + " (" + nxtQuery + ")");
        }
        // Skips "field" and its trailing space; the loop increment then lands on the first
        // character of the field name. A '[' not followed by exactly "field ", including a '[' at
        // the end of the query, throws above.
        i += 6;

        inPhrase = false;
      } else if (nextChar == ']') {
        // Flushes a field entry when ':' was just seen with nothing after it, or when a term has
        // accumulated. Both "[field x:]" and "[field x]" (branch below) become a match on the
        // field with m_fieldExistsToken as the value.
        if (startFieldValue && lastTerm.length() == 0 || !startFieldValue && lastTerm.length() > 0) {
          //found query
          simpleFilterIndex = addFieldElement(ret, lastFieldName.toString(), lastTerm.toString(), simpleFilterIndex, compositeFilter,
              currentOperator);
        } else if (parseFieldName) {
          //It is possible for the query to miss the :.  This case is handled here.
          if (lastFieldName.length() == 0) {
            throw new IllegalStateException("Invalid nxt query.  " + "Expected fieldname at index " + (i) + " (" + nxtQuery + ")");
          }
          //found field with no term
          simpleFilterIndex = addFieldElement(ret, lastFieldName.toString(), "", simpleFilterIndex, compositeFilter, currentOperator);
          parseFieldName = false;
        }
        //end of entry
        lastFieldName = new StringBuffer();
        lastTerm = new StringBuffer();
        startFieldValue = false;
        inPhrase = false;
      } else if (parseFieldName && nextChar == ':') {
        //verify that we have a fieldname
        if (lastFieldName.length() == 0) {
          throw new IllegalStateException("Invalid nxt query.  " + "Expected fieldname at index " + (i) + " (" + nxtQuery + ")");
        }
        if (startFieldValue) {
          //found top field with no term
          throw new IllegalStateException("Invalid nxt query.  Expected field value at index " + (i) + " (" + nxtQuery + ")");
        }
        parseFieldName = false;
        startFieldValue = true;
        inPhrase = false;
      } else if (nextChar == ' ' && !inPhrase) {
        //perform check to see if the last token was a boolean operator.
        startFieldValue = false;
        // Spaces inside a phrase never reach this branch; they stay in lastTerm. Operator words
        // match case-insensitively, and any term whose first character is &, |, ^ or ~ is taken as
        // an operator, not a search term. The operator applies to every filter added after it
        // until the next operator.
        if (lastTerm.length() > 0) {
          //lastTerm is not empty, otherwise we do not need to add term to query (also don't change composite operator)
          //do this before we do anything else because the next character can be an operator
          //handle nxt logical operators
          if (lastTerm.toString().equalsIgnoreCase("AND") || lastTerm.charAt(0) == '&') {
            currentOperator = SEARCH_SERVICE_COMPOSITE_AND_OPERATOR;
          } else if (lastTerm.toString().equalsIgnoreCase("OR") || lastTerm.charAt(0) == '|') {
            currentOperator = SEARCH_SERVICE_COMPOSITE_OR_OPERATOR;
          } else if (lastTerm.toString().equalsIgnoreCase("not") || lastTerm.charAt(0) == '^') {
            // A not with no earlier filter is rejected; simpleFilterIndex 0 means nothing has been
            // added yet.
            if (simpleFilterIndex == 0) {
              throw new IllegalStateException("Unsupported query. " + "Previous query contains a not operator as the first operator (" + nxtQuery +
                  ")");
            }
            currentOperator = SEARCH_SERVICE_COMPOSITE_ANDNOT_OPERATOR;
          } else if (lastTerm.toString().equalsIgnoreCase("xor") || lastTerm.charAt(0) == '~') {
            if (simpleFilterIndex == 0) {
              throw new IllegalStateException("Unsupported query. " + "Previous query contains a exclusive or operator (" + nxtQuery + ")");
            }
            //otherwise the operator is ignored
          } else {
            //add the accumulated word to the query
            simpleFilterIndex = addQueryElement(ret, lastFieldName.toString(), lastTerm.toString(), SEARCH_SERVICE_SIMPLE_FILTER_ALL,
                simpleFilterIndex, compositeFilter, currentOperator);
          }
          //reset the buffer.
          lastTerm = new StringBuffer();
        }
      } else if (nextChar == '\'' || nextChar == '\"') {
        startFieldValue = false;
        //toggle in phrase
        if (lastTerm.length() > 0) {
          if (inPhrase) {
            //add query with type phrase
            simpleFilterIndex = addQueryElement(ret, lastFieldName.toString(), lastTerm.toString(), SEARCH_SERVICE_SIMPLE_FILTER_PHRASE,
                simpleFilterIndex, compositeFilter, currentOperator);
            lastTerm = new StringBuffer();
          } else {
            //add accumulated query with type phrase
            simpleFilterIndex = addQueryElement(ret, lastFieldName.toString(), lastTerm.toString(), SEARCH_SERVICE_SIMPLE_FILTER_PHRASE,
                simpleFilterIndex, compositeFilter, currentOperator);
            lastTerm = new StringBuffer();
          }
        }
        inPhrase = !inPhrase;
      } else {
        // Spaces while reading a field name are taken by the space branch and dropped, so "[field
        // my title:x]" reads the name as "mytitle". A ':' outside the field-name part stays in the
        // term.
        if (parseFieldName) {
          startFieldValue = false;
          lastFieldName.append(nextChar);
        } else {
          startFieldValue = false;
          lastTerm.append(nextChar);
        }
      }
    }

    //Account for the last query
    simpleFilterIndex = addQueryElement(ret, lastFieldName.toString(), lastTerm.toString(), SEARCH_SERVICE_SIMPLE_FILTER_ALL,
        simpleFilterIndex, compositeFilter, currentOperator);

    //domain restriction
    if (nxtDomain != null && nxtDomain.length() > 0) {
      String domain = nxtDomain;
      // Braces are stripped only when both are present; "{abc" keeps its brace and is then
      // rejected by the check below.
      if (domain.charAt(0) == '{' && domain.charAt(domain.length() - 1) == '}') {
        domain = domain.substring(1, domain.length() - 1);
        LOGGER.debug("Scoping search to domain: " + domain);
      }
      //Check for valid domain
      for (int i = 0; i < domain.length(); i++) {
        char temp = domain.charAt(i);
        // These characters are rejected rather than escaped, so only a single plain domain value
        // gets through.
        if (temp == ',' || temp == '(' || temp == '[' || temp == '{' || temp == '/') {
          throw new IllegalStateException("Unsupported domain: " + nxtDomain);
        }
      }
      // Always joined with AND, whatever operator the query left in effect.
      simpleFilterIndex = addQueryElement(ret, m_domainFieldName, "^" + domain + "$", SEARCH_SERVICE_SIMPLE_FILTER_ALL, simpleFilterIndex,
          compositeFilter, SEARCH_SERVICE_COMPOSITE_AND_OPERATOR);
    }

    // build full expression
    //This code will never be called if compositeFilter.length() == 0
    if (simpleFilterIndex > 1) {
      //add composite filter
      ret.append(AMP);
      ret.append(SEARCH_SERVICE_COMPOSITE_FILTER);
      ret.append(EQUALS);
      ret.append(COMPOSITE_FILTER_NAME_PREFIX);
      ret.append("0");
      ret.append(compositeFilter.toString());
      ret.append(SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR);
      ret.append(SEARCH_SERVICE_INCLUDE_FILTER);

      ret.append(AMP);
      ret.append(SEARCH_SERVICE_FILTER_AS_TERMS);
      ret.append(EQUALS);
      ret.append(COMPOSITE_FILTER_NAME_PREFIX);
      ret.append("0");
    } else {
      //use simple filter
      ret.append(AMP);
      ret.append(SEARCH_SERVICE_FILTER_AS_TERMS);
      ret.append(EQUALS);
      ret.append(SIMPLE_FILTER_NAME_PREFIX);
      ret.append(0);
    }
    return ret.toString();
  }

  /**
   * Add a simple id based filter
   *
   * @param buffer           buffer
   * @param simpleFilterIndex simpleFilterIndex
   * @param fieldName        fieldName
   * @param fieldValue       fieldValue
   * @param type             type
   */
  private void addSimpleFilter(final StringBuffer buffer, final int simpleFilterIndex, final String fieldName, final String fieldValue,
                              final String type) {
    // The first filter gets no leading '&' because handleRequest appends one before this text.
    if (buffer.length() > 0) {
      buffer.append(AMP);
    }
    buffer.append(SEARCH_SERVICE_SIMPLE_FILTER);
    buffer.append(EQUALS);
    buffer.append(SEARCH_SERVICE_SIMPLE_FILTER_TYPE);
    buffer.append(SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR);
    buffer.append(SIMPLE_FILTER_NAME_PREFIX);
    buffer.append(simpleFilterIndex);
    buffer.append(SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR);
    buffer.append(SEARCH_SERVICE_INCLUDE_FILTER); //is positive
    buffer.append(SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR);
    // Field name and value are URL-encoded, so a '|' inside them becomes %7C and cannot be read as
    // a separator. Full form: "s_filter=simple|sf0|true|title|cat|all|true".
    buffer.append(encodeParameterValue(fieldName));
    buffer.append(SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR);
    buffer.append(encodeParameterValue(fieldValue));
    buffer.append(SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR);
    buffer.append(type);
    buffer.append(SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR);
    buffer.append(SEARCH_SERVICE_INCLUDE_FILTER); //scorable
  }

  /**
   * URL-encode a value for use in the redirect query string
   *
   * @param value value
   * @return the encoded value
   */
  private static String encodeParameterValue(final String value) {
    // Null passes through unchanged; StringBuffer.append would then write the text "null".
    if (value == null) {
      return null;
    }
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this is not expected to occur.
      throw new IllegalStateException("UTF-8 encoding not supported");
    }
  }

  /**
   * Add a query based simple filter
   *
   * @param buffer           buffer
   * @param lastFieldName    lastFieldName
   * @param lastTerm         lastTerm
   * @param type             type
   * @param simpleFilterIndex simpleFilterIndex
   * @param compositeFilter  compositeFilter
   * @param currentOperator  currentOperator
   * @return the filter index
   */
  private int addQueryElement(final StringBuffer buffer, final String lastFieldName, final String lastTerm, final String type,
                              final int simpleFilterIndex, final StringBuffer compositeFilter, final String currentOperator) {
    if (lastFieldName.length() > 0) {
      // Map keys are looked up in lower case; an unmapped name keeps its original case.
      String fieldNameNorm = lastFieldName.toLowerCase();
      String fieldName = lastFieldName;
      if (m_nxtFieldMap != null && m_nxtFieldMap.containsKey(fieldNameNorm)) {
        fieldName = m_nxtFieldMap.getProperty(fieldNameNorm);
      }
      if (lastTerm.length() > 0) {
        addSimpleFilter(buffer, simpleFilterIndex, fieldName, lastTerm, type);
      } else {
        //match on fieldname
        addSimpleFilter(buffer, simpleFilterIndex, fieldName, m_fieldExistsToken, type);
      }
      addElement(simpleFilterIndex, compositeFilter, currentOperator);
      return simpleFilterIndex + 1;
    } else if (lastTerm.length() > 0) {
      //match on term without field
      addSimpleFilter(buffer, simpleFilterIndex, "null", lastTerm, type);
      addElement(simpleFilterIndex, compositeFilter, currentOperator);
      return simpleFilterIndex + 1;
    }
    return simpleFilterIndex;
  }


  /**
   * Add a simple field filter
   *
   * @param buffer           buffer
   * @param lastFieldName     lastFieldName
   * @param lastTerm          lastTerm
   * @param simpleFilterIndex simpleFilterIndex
   * @param compositeFilter   compositeFilter
   * @param currentOperator   currentOperator
   * @return the filter index
   */
  private int addFieldElement(final StringBuffer buffer, final String lastFieldName, final String lastTerm, final int simpleFilterIndex,
                              final StringBuffer compositeFilter, final String currentOperator) {
    if (lastFieldName.length() > 0) {
      String fieldNameNorm = lastFieldName.toLowerCase();
      String fieldName = lastFieldName;
      if (m_nxtFieldMap != null && m_nxtFieldMap.containsKey(fieldNameNorm)) {
        fieldName = m_nxtFieldMap.getProperty(fieldNameNorm);
      }
      if (lastTerm.length() > 0) {
        addSimpleFilter(buffer, simpleFilterIndex, fieldName, lastTerm, SEARCH_SERVICE_SIMPLE_FILTER_ALL);
      } else {
        //match on fieldname
        addSimpleFilter(buffer, simpleFilterIndex, fieldName, m_fieldExistsToken, SEARCH_SERVICE_SIMPLE_FILTER_ALL);
      }
      addElement(simpleFilterIndex, compositeFilter, currentOperator);
      return simpleFilterIndex + 1;
    }
    return simpleFilterIndex;
  }

  /**
   * Add a simpleFilterIndex to the composite query
   *
   * @param simpleFilterIndex simpleFilterIndex
   * @param compositeFilter  compositeFilter
   * @param currentOperator  currentOperator
   */
  private void addElement(final int simpleFilterIndex, final StringBuffer compositeFilter, final String currentOperator) {
    // Each entry is "|sfN|OP", carrying the operator in effect when this filter was added, e.g.
    // "|sf1|OR".
    compositeFilter.append(SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR);
    compositeFilter.append(SIMPLE_FILTER_NAME_PREFIX);
    compositeFilter.append(simpleFilterIndex);
    compositeFilter.append(SEARCH_SERVICE_SIMPLE_FILTER_SEPARATOR);
    compositeFilter.append(currentOperator);
  }

}
