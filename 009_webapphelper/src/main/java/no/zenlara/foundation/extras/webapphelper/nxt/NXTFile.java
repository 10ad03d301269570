package no.zenlara.foundation.extras.webapphelper.nxt;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Redirects a request for an nxt file to the configured prefix path.
 */
public class NXTFile implements Controller {
    private static final Log LOGGER = LogFactory.getLog(NXTFile.class);

    // The default path for file system access 
    private String m_prefixPath = "/nxt"; // Default prefix path

    /**
     * Sets the path prefix that requested file names are resolved against.
     */
	public void setPrefixPath(String prefixPath) {
		if (prefixPath != null && prefixPath.length() > 0) {
			m_prefixPath = prefixPath;
		}
	}

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {	
	    String nxtFileName = request.getParameter("fn");
	    
	    if ((nxtFileName == null) || (nxtFileName.length() == 0)) {
	        throw new IllegalArgumentException("Missing fn url parameter.");
	    }

	    if (leavesPrefix(nxtFileName)) {
	        throw new IllegalArgumentException("Invalid fn url parameter.");
	    }

	    // Simply delegate the file handling to the webserver.
	    return new ModelAndView (new RedirectView(m_prefixPath + "/" + nxtFileName, true));
	}

	private static boolean leavesPrefix(String fileName) {
	    String path = fileName.split("[?#]", 2)[0].replace('\\', '/');
	    for (String segment : path.split("/")) {
	        String s = segment.toLowerCase(Locale.ENGLISH).replace("%2e", ".");
	        if (s.equals("..")) {
	            return true;
	        }
	    }
	    return false;
	}
}
