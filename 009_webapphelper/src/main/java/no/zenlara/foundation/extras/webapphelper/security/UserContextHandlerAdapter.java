package no.zenlara.foundation.extras.webapphelper.security;

import java.security.AccessController;

import javax.security.auth.AuthPermission;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleControllerHandlerAdapter;
import org.springframework.web.util.UrlPathHelper;

/**
 * Extention of {@link org.springframework.web.servlet.mvc.SimpleControllerHandlerAdapter}. Uses the url
 * to check if the caller is authized for the requested resorce.
 * 
 * All calls are mapped to a permission with an extra level from the
 * controller name (the part after the last slash, without the controller extension).
 * Eg: the call for <i>http://host/myapp/addQuery.htm</i> would require the current caller to have
 * <i>no.zenlara.foundation.ui.addQuery</i> permission. Like wise <i>http://host/myapp/app/mainMenu.htm</i>
 * would require <i>no.zenlara.foundation.ui.mainMenu</i>.
 * 
 * To make this work all other permissions should have a similar structure. 
 * 
 *
 */
public class UserContextHandlerAdapter extends SimpleControllerHandlerAdapter{
	private static final Log LOGGER = LogFactory.getLog(UserContextHandlerAdapter.class);
	
	/** Prefix Permission name. */
	private String m_baseAuthName = "no.zenlara.foundation.ui"; 
	/** What a controller name ends with. */
	private String m_controllerExtension = ".htm";
	
	/** Set the prefix permission name. Will prepend <i>baseAuthPermissionName.</i> to derived webcall. */
	public void setBaseAuthPermissionName( String baseAuthName){
		m_baseAuthName = baseAuthName;
	}
	public void setControllerExtension( String controllerExtension){
		m_controllerExtension = controllerExtension;
	}
	
	
    /**
     * Only paths ending with the controller extension are checked; any other path reaches the
     * controller without a permission check.
     */
    public  ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
    	UrlPathHelper urlPathHelper = new UrlPathHelper();
    	String requestPath = urlPathHelper.getLookupPathForRequest(request);
    	
    	String actionName = ""; 
    	if ( requestPath.endsWith(m_controllerExtension)) {
    		// A backslash is looked for only when the path has no forward slash.
    		int lastSlash = requestPath.lastIndexOf('/');
    		if ( lastSlash == -1)
    			lastSlash = requestPath.lastIndexOf('\\');
    		
    		actionName = requestPath;
    		if( lastSlash != -1)
    			actionName = requestPath.substring( lastSlash+1, requestPath.length()-m_controllerExtension.length());
    	
    		LOGGER.debug("Checking right to action: "+ actionName);
        
    		AuthPermission perm = new AuthPermission(m_baseAuthName+"."+actionName);
            // Throws AccessControlException when the current context lacks the permission, so
            // super.handle is never reached for a denied caller.
            AccessController.checkPermission( perm);
    	}
        return super.handle( request, response, handler);
    }

}
