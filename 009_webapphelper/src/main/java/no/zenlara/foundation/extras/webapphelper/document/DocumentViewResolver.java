package no.zenlara.foundation.extras.webapphelper.document;

import java.util.Locale;

import no.zenlara.foundation.docaccess.IDocumentFactory;
import no.zenlara.foundation.search.ISearchEngine;
import no.zenlara.foundation.security.ISecurityFactory;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

public class DocumentViewResolver implements ViewResolver, Ordered, 
                                             InitializingBean {
   private int m_order = Integer.MAX_VALUE;
   private String m_viewName = "DocView";
   private IDocumentFactory m_docAccess = null;
   private boolean m_nxtLikeFunctionality = false;
   private ISecurityFactory m_securityFactory = null;
   private ISearchEngine m_searchEngine = null;
   private String m_doesNotExistPath = null;
   private String m_accessDeniedPath = null;
   private String m_serverErrorPath = null;
   private boolean m_transferAllRequestParams = false;

   public void setOrder(int order) {
      m_order = order;
   }

   public void setViewName(String viewName) {
      m_viewName = viewName;
   }
   
   public void setDocAccess(IDocumentFactory docAccessFactory) {
      m_docAccess = docAccessFactory;
   }

   public void setNxtLikeFunctionality(boolean nxtLike) {
      m_nxtLikeFunctionality = nxtLike;
   }

   public void setSecurityFactory(ISecurityFactory securityFactory) {
      m_securityFactory = securityFactory;
   }

   public void setSearchEngine(ISearchEngine searchEngine) {
      m_searchEngine = searchEngine;
   }
   
   public void setNoSuchDocumentRedirectPath(String noSuchDocPath) {
      m_doesNotExistPath = noSuchDocPath;
   }

   public void setAccessDeniedRedirectPath(String accessDeniedPath) {
      m_accessDeniedPath = accessDeniedPath;
   }
   
   public void setServerErrorRedirectPath(String serverErrorPath) {
      m_serverErrorPath = serverErrorPath;
   }
   
   public void setTransferAllRequestParameters(boolean transferAllRequestParams) {
      m_transferAllRequestParams = transferAllRequestParams;
   }

   /** Standard initialization method */
   public void afterPropertiesSet() throws IllegalStateException {
      if(m_nxtLikeFunctionality) {
         if(m_searchEngine == null) {
            throw new IllegalStateException("Missing searchEngine property.");
         }
         
         if(m_securityFactory == null) {
            throw new IllegalStateException("Missing securityFactory property.");
         }
      }
   }
   
   /**
    * Called by Spring in order to obtain the actual view that should be
    * used based on the view name passed in.
    */
   public View resolveViewName(String viewName, Locale locale) {
      // If we have a view that reponds to the view name requested...
      if(viewName.equals(m_viewName)) {
         // ...build and configure the view
         DocumentView ret = new DocumentView();
         
         // If we have the factory we want to use...
         if(m_docAccess != null) {
            // ...set it on the view
            ret.setDocAccess(m_docAccess);
         }
         
         // Set whether or not to add NXT meta-data
         ret.setNxtLikeFunctionality(m_nxtLikeFunctionality);
         
         ret.setTransferAllRequestParameters(m_transferAllRequestParams);

         // If we have a security factory to get the search context from...
         if(m_securityFactory != null) {
            // The specified security factory to the view
            ret.setSecurityFactory(m_securityFactory);
         }
         
         // If we have a search engine...
         if(m_searchEngine != null) {
            // ...set it on the view
            ret.setSearchEngine(m_searchEngine);
         }
         
         // If we have an alternate redirect path specified...
         if(m_doesNotExistPath != null) {
            // Re-set the redirect path to what was specified
            ret.setNoSuchDocumentRedirectPath(m_doesNotExistPath);
         }
         
         // If we have an alternate redirect path specified...
         if(m_accessDeniedPath != null) {
            // Re-set the redirect path to what was specified
            ret.setAccessDeniedRedirectPath(m_accessDeniedPath);
         }
         
         // If we have an alternate redirect path specified...
         if(m_serverErrorPath != null) {
            // Re-set the redirect path to what was specified
            ret.setServerErrorRedirectPath(m_serverErrorPath);
         }

         // Return the view
         return ret;
      // If we didn't have a view configured by this resolver...
      } else {
         // ...let everyone know that we don't have a view by this name
         // by returning a null view
         return null;
      }
   }
   
   public int getOrder() {
      return m_order;
   }

}
