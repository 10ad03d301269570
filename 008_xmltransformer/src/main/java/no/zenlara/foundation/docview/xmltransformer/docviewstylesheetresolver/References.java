package no.zenlara.foundation.docview.xmltransformer.docviewstylesheetresolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is simply a class that contains a few helper
 * methods for dealing with paths, file and scheme 
 * references.
 */
class References
{
  /** Commons Logging instance. */
  private static final Log LOGGER = LogFactory.getLog(References.class);
 
  /** pattern to search whether a path is rooted (absolute) or not */
  private static final Pattern ROOTED_PATH = Pattern.compile("(\\w+:)?[\\\\/]");

  /**
   * tokenizePath
   *
   * Takes the given path and breaks it up into an array of path sections or 
   * elements. The path is broken out by the path separator.
   *
   * @return      returns an array containing the broken up path
   *              sections, where the path separator has been
   *              removed.
   */
  public static List tokenizePath(String Path)
  {
    ArrayList pathArray = new ArrayList();
    
    StringTokenizer st;
    
    // Both '/' and '\' separate segments, and the separators themselves are not returned. Empty
    // segments vanish, so "a//b" gives [a, b] and a leading separator is lost.
    st = new StringTokenizer(Path, "/\\", false);
    
    while (st.hasMoreTokens()) 
    {
      pathArray.add(st.nextToken());
    }
    
    return pathArray;
  }

  /**
   * resolveReference
   *
   * Takes the given reference and breaks it up into an array of path
   * sections or elements. If the reference is "rooted", then the reference
   * is simply returned. If the reference is relative, then the given
   * path will result in a 'merged' and 'normalized' reference. The
   * resulting string should be the correct reference to the style sheet.
   *
   * @return      returns the normalized reference, or null if
   *              no reference was provided.
   */
  static String resolveReference(String xsltReference, String baseDocumentPath)
  {
    LOGGER.debug("resolveReference('"+xsltReference+"', '"+baseDocumentPath+"')");
    // This stays null for a null or empty reference.
    String newReference = null;

    // make sure a valid reference is given
    if(xsltReference!=null && xsltReference.length()>0) 
    {
      // is there a root in the reference
      if (ROOTED_PATH.matcher(xsltReference).lookingAt() == true) 
      {
        // just return the given reference.
        newReference = xsltReference;
      } 
      else 
      {
        // A reference starting with '/' or '\' already matched ROOTED_PATH. Any relative,
        // non-empty reference therefore yields at least one token, so the list is never empty when
        // the first element is read.
        List referencePathArray;
        
        // the input is a relative reference
        
        // get the array containing all components of the reference
        referencePathArray = tokenizePath(xsltReference);
        
        // check if ambiguous entry
        String relativeSpecifier = (String)referencePathArray.get(0);
        // A reference not starting with "." or ".." is still merged onto the base directory. Only
        // the debug message marks the difference.
        if(!relativeSpecifier.equals(".") && !relativeSpecifier.equals("..")) 
        {
          LOGGER.debug("Warning - ambiguous reference (being treated as a relative reference).");
        }

        // get the array containing all components of the base reference path
        List baseDocumentPathArray = tokenizePath(baseDocumentPath);

        // an xsl style sheet reference should assume that the base document has a
        // path. If it doesn't, then the "current" path for the reference will be
        // that of the current directory.
        if(baseDocumentPathArray.size() > 0)
        {
          // remove the last component of the document in order 
          // to make it a path without the file reference.
          baseDocumentPathArray.remove(baseDocumentPathArray.size() - 1);
        }

        // merge together the document's path and 
        // the xslt style sheet references
        List newReferenceList = mergeReferences(referencePathArray, baseDocumentPathArray);

        // create the new list of nodes as 
        // a string using a "/" as the join character
        newReference = getReferenceListAsString(newReferenceList);

        // get back whether or not the base document path
        // is an incomplete absolute path (begins with a "/")
        if(baseDocumentPath != null && baseDocumentPath.length() > 0 && baseDocumentPath.substring(0, 1).equals("/"))
        {
          // the base document path also had the beginning slash
          // incomplete absolute path, so we add this to the start.
          newReference = "/" + newReference;
        }
      }
    }

    // The result always uses '/' separators. Base "/site/doc.xml" with "./view.xsl" gives
    // "/site/view.xsl". Base "\site\doc.xml" gives "site/view.xsl", because only a leading '/' is
    // put back.
    LOGGER.debug("resolveReference: '"+newReference+"'");
    return newReference;
  }

  /**
   * mergeReferences
   *
   * Takes the given referencePath array and merges the nodes with the 
   * base document path. "." entries are skipped and ".." entries remove
   * the previous path element.
   *
   * @return      returns an array containing the 
   *              merged path sections.
   */
  public static List mergeReferences(List referencePathList, List baseDocumentPathList)
  {
    Stack absolutePath;
    String item;
    
    // create the base stack with the array of base document path elements
    absolutePath = new Stack();
    // The base directory segments go onto the stack first, so ".." in the reference can remove
    // base segments.
    Iterator iter = baseDocumentPathList.iterator();

    while(iter.hasNext())
    {
      absolutePath.push(iter.next());
    }
    
    // Reference segments are applied left to right. With base [a, b], the reference [.., c] gives
    // [a, c]. The Stack itself is returned as the List, bottom to top in path order.
    iter = referencePathList.iterator();

    while(iter.hasNext())
    {
      item = (String)iter.next();
      
      // is it current
      if (item.equals(".") == true) 
      {
        continue;
      }
      
      // is it to previous
      if (item.equals("..") == true) 
      {
        // remove previous item; a ".." above the top is dropped, as in URI resolution
        if (!absolutePath.isEmpty())
        {
          absolutePath.pop();
        }
      } 
      else 
      {
        // add new item to path
        absolutePath.push(item);
      }
    }
    
    // return the resulting normalized result
    return absolutePath;
  }
  
  /**
   * This method simply takes a set of path or reference parts that have
   * been used to create a list and places them into a single string
   * that can be used to access the actual path.
   *
   * @param reference The reference containing the list of path nodes
   *                  in order.
   * @return A string containing the separated path parts.
   */
  public static String getReferenceListAsString(List reference)
  {
    // The segments are joined in list order. [docs, xsl, view.xsl] gives "docs/xsl/view.xsl", and
    // an empty list gives "".
    return StringUtils.join(reference.listIterator(), '/');
  }
}
