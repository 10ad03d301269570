package no.zenlara.foundation.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a simple way to extract parameters from an URL.
 */
public final class NXTUrlParams {
    private static final Log LOGGER = LogFactory.getLog(NXTUrlParams.class);


    /**
     * Returns a Map of parameters.
     * The key is the parametername
     * This method defaults to no lowercase.
     * @param   properties the query string
     * @return  the parameters in a map
     * @throws  NullPointerException if the query string is null
     */
    public static Map getMapOfParameters(String properties) {
        return getMapOfParameters(properties, false);
    }

    /**
     * Returns a Map of parameters.
     * The key is the parametername
     * @param   properties the query string
     * @param   lowerCaseNames The parameters names will be lowercase
     * @return  the parameters in a map
     * @throws  NullPointerException if the query string is null
     */
    public static Map getMapOfParameters(String properties, boolean lowerCaseNames) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(new StringBuffer().append("getMapOfParameters(): Query String: ").append(properties).toString());
        }

        Map hashMap = new HashMap();
        parseParameter(properties, hashMap, lowerCaseNames);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(new StringBuffer().append("getMapOfParameters(): ").append(hashMap.toString()).toString());
        }
        return hashMap;
    }

    /**
     * Will add properties to map <code>paramMap</code>
     * All parameterse names goes to lowerCase if <code>lowerCaseNames=true</code>
     * All parameter values are unescaped.
     * @param properties String urls
     * @param paramMap the mao to be added to
     * @param lowerCaseNames Use lowercase for names
     */
    private static void parseParameter(String properties, Map paramMap, boolean lowerCaseNames) {
        if (properties == null) {
            throw new NullPointerException("properties parameter is null.");
        }

        StringTokenizer tokenizer = new StringTokenizer(properties, "&$");
        while (tokenizer.hasMoreTokens()) {
            String param = tokenizer.nextToken();
            String decodedparam;
            try {
                decodedparam = URLDecoder.decode(param, "UTF-8");
            }catch (UnsupportedEncodingException uee) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn(new StringBuffer().append("Unable to decode query substring: ").append(param).toString(), uee);
                }
                decodedparam = "";
            }
            addParameter(decodedparam, paramMap, lowerCaseNames);
        }
    }

    /**
     * Add a parameter to a map.
     * Uses name=value to find the name of the parameter.
     * If there is no '=' then parameter is setto true.
     * If there is a '=' and no value, the value will be an empty string.
     * Otherwise the value will be text after the =.
     * @param param The name=value parameter.
     * @param paramMap The map
     * @param lowerCaseNames Use lowercase for names.
     */
    private static void addParameter(String param, Map paramMap, boolean lowerCaseNames) {
        int i = param.indexOf("=");
        if (i > 0) {
            String name = param.substring(0, i);
            if (name.compareToIgnoreCase("f") == 0) {
                // check for nested parameters such as f=search$q=test&...
                String value = param.substring(i + 1);
                if (value.indexOf("$") != -1 || value.indexOf("&") != -1) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(new StringBuffer().append("Reparsing queryparameters: ").append(param).toString());
                    }
                    parseParameter(param, paramMap, lowerCaseNames);
                    return;
                }
            }
            String value = param.substring(i + 1);
            if (value.length() > 0) {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(new StringBuffer().append("Adding: ").append(name).append(" - ").append(value).toString());
                }
                if (lowerCaseNames) {
                    paramMap.put(name.toLowerCase(), value);
                }else {
                    paramMap.put(name, value);
                }

            }else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(new StringBuffer().append("Adding: ").append(name).toString());
                }
                if (lowerCaseNames) {
                    paramMap.put(name.toLowerCase(), "");
                } else {paramMap.put(name, "");
                }
            }
        } else {
            if (lowerCaseNames) {
                paramMap.put(param.toLowerCase(), new Boolean(true));
            }else {
                paramMap.put(param, new Boolean(true));
            }
        }

    }

}
