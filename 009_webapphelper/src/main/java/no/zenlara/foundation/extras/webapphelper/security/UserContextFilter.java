/*
 * Picks the security token each request runs under, then runs the rest of the filter chain inside
 * the security context's doAsUser for that token. A UserSessionListener already in the session
 * wins. Otherwise HTTP Basic credentials are logged in through the session manager, and the
 * resulting listener is stored in the session for later requests. If neither applies, the empty
 * token is used. Malformed Basic input or a refused login ends the request with 401 and a Basic
 * challenge.
 */
package no.zenlara.foundation.extras.webapphelper.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import no.zenlara.foundation.security.ISecurityFactory;
import no.zenlara.foundation.security.IllegalSecurityTokenException;
import no.zenlara.foundation.security.jaas.IJAASLoginMgr;
import no.zenlara.foundation.security.jaas.InternalAnonymousUserCallbackHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Runs each request as its user: the user of the UserSessionListener held in the HTTP session, a
 * user logged in by the request's HTTP Basic credentials, or else the anonymous guest.
 */
public class UserContextFilter implements Filter, InitializingBean {
    private static final Log LOGGER = LogFactory.getLog(UserContextFilter.class);

    /** Session attribute that holds the UserSessionListener. */
    public static final String SESSION_LISTENER_ATTRIBUTE = "userSessionListener";

    private ISecurityFactory m_securityFactory = null;

    public void setSecurityFactory(ISecurityFactory securityFactory) {
        m_securityFactory = securityFactory;
    }

    /**
     * Called by Spring after the setters; it fails startup when no factory was injected, since
     * doFilter uses the factory without a check.
     */
    public void afterPropertiesSet() throws IllegalStateException {
        if (m_securityFactory == null)
            throw new IllegalStateException("Missing securityFactory property.");
    }

    public void init(FilterConfig filterConfig) { }

    public void destroy() { }

    /** Answers 401 with a Basic challenge. */
    private static void refuse(ServletResponse response) throws IOException {
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"Back end\"");
        httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Stays empty when there is neither a session listener nor a Basic header; that empty
        // value is still passed to doAsUser.
        String token = "";
        // false avoids creating a session for requests that bring no login.
        HttpSession session = httpRequest.getSession(false);
        UserSessionListener listener = session == null ? null
                : (UserSessionListener) session.getAttribute(SESSION_LISTENER_ATTRIBUTE);
        String authorization = httpRequest.getHeader("Authorization");
        // A listener in the session takes precedence, so the Authorization header is ignored once
        // a session is established.
        if (listener != null) {
            token = listener.getSecurityToken();
        } else if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials;
            try {
                // Malformed Base64 throws IllegalArgumentException, which is answered with 401
                // rather than a server error.
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException iae) {
                refuse(response);
                return;
            }
            // Splits at the first colon, so "user:a:b" gives the name user and the password a:b;
            // with no colon the whole text is the name and the password is empty.
            int colon = credentials.indexOf(':');
            String name = colon == -1 ? credentials : credentials.substring(0, colon);
            try {
                // The session manager is cast to IJAASLoginMgr, and the callback handler answers
                // the login module with these credentials; the returned token becomes the
                // request's token.
                token = ((IJAASLoginMgr) m_securityFactory.getUserSessionMgr()).login(name,
                        new InternalAnonymousUserCallbackHandler(name, colon == -1 ? "" : credentials.substring(colon + 1)));
            } catch (LoginException le) {
                LOGGER.info("Login refused for user \"" + name + "\": " + le.getMessage());
                refuse(response);
                return;
            }
            // getSession(true) creates the session if needed, so the following requests take the
            // listener branch and skip the login.
            httpRequest.getSession(true).setAttribute(SESSION_LISTENER_ATTRIBUTE, new UserSessionListener(m_securityFactory, token));
        }
        try {
            // The action's run may throw only IOException or ServletException, which doAsUser
            // hands back wrapped in PrivilegedActionException.
            m_securityFactory.getSecurityContext().doAsUser(token, new PrivilegedExceptionAction() {
                public Object run() throws IOException, ServletException {
                    chain.doFilter(request, response);
                    return null;
                }
            });
        } catch (IllegalSecurityTokenException iste) {
            throw new ServletException(iste);
        } catch (PrivilegedActionException pae) {
            // Unwraps the checked exception; since run declares only IOException and
            // ServletException, anything that is not an IOException is a ServletException.
            if (pae.getException() instanceof IOException)
                throw (IOException) pae.getException();
            throw (ServletException) pae.getException();
        }
    }
}
