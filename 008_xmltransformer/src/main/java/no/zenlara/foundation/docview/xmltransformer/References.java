/*
 * Resolves a possibly relative reference against the path of a base document, treating both slash
 * and backslash as separators. Both paths are split into segments and the base document's own name
 * is dropped. The reference's segments are then applied on top, with "." skipped and ".." popping
 * a segment, and the result is rejoined with slashes.
 */
package no.zenlara.foundation.docview.xmltransformer;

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
 *  The <code>References</code> class is a helper class for
 *  resolving URI references.
 */
class References {
    private final static Log LOGGER =
    	LogFactory.getLog(References.class);

    /**
     * Matches, at the start of a reference, an optional scheme or drive such as "c:" or "file:"
     * followed by a slash or backslash, e.g. "/a.xsl" or "c:\a.xsl".
     */
    private static final Pattern ROOTED_PATH =
    	Pattern.compile("(\\w+:)?[\\\\/]");

    public static List tokenizePath(String path) {
        ArrayList pathArray = new ArrayList();
        // Separators are not returned, and runs of them yield no empty segments, so "a//b" gives
        // [a, b].
        StringTokenizer tokenizer = new StringTokenizer(path, "/\\", false);
        while (tokenizer.hasMoreTokens())
            pathArray.add(tokenizer.nextToken());
        return pathArray;
    }

    static String resolveReference(String reference, String baseDocumentPath) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("resolveReference('" + reference + "', '" + baseDocumentPath + "')");

        String newReference = null;

        // A null or empty reference yields null.
        if (reference != null && reference.length() > 0) {
            // Determine if the reference is rooted.
        	if (ROOTED_PATH.matcher(reference).lookingAt()) {
                // If reference is rooted, don't care about
                // what is in the base document path.
                newReference = reference;
            } else {
                List referencePathArray = tokenizePath(reference);
                String prefix = (String) referencePathArray.get(0);
                if (!prefix.equals(".") && !prefix.equals(".."))
                    LOGGER.debug("Warning - ambiguous reference (being treated as a relative reference).");

                // Dropping the last base segment leaves the directory that holds the base
                // document. E.g. base "/docs/x/doc.xml" with reference "../xsl/a.xsl" gives [docs,
                // x], and the merge then yields docs/xsl/a.xsl.
                List baseDocumentPathArray = tokenizePath(baseDocumentPath);
                if (baseDocumentPathArray.size() > 0)
                    baseDocumentPathArray.remove(baseDocumentPathArray.size()-1);

                List newReferenceList = mergeReferences(referencePathArray, baseDocumentPathArray);

                newReference = getReferenceListAsString(newReferenceList);

                // Tokenizing loses the leading slash, so it is put back when the base was
                // absolute, giving "/docs/xsl/a.xsl" in the example above.
                if (baseDocumentPath != null
                    && baseDocumentPath.length() > 0
                    && baseDocumentPath.substring(0, 1).equals("/"))
                    newReference = "/" + newReference;
            }
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("resolveReference: '" + newReference + "'");
        return newReference;
    }

    public static List mergeReferences(List referencePathList, List baseDocumentPathList) {
        Stack absolutePath = new Stack();
        for (Iterator iter = baseDocumentPathList.iterator(); iter.hasNext(); ){
            absolutePath.push(iter.next());
        }

        for (Iterator iter = referencePathList.iterator(); iter.hasNext(); ) {
            String item = (String)iter.next();
            if( item.equals(".")) {
                continue;
            } else if( item.equals("..")) {
                // A ".." with nothing left to pop is ignored, so a reference cannot climb above
                // the base root.
                if (!absolutePath.isEmpty())
                    absolutePath.pop();
            } else {
                absolutePath.push(item);
            }
        }
        // The Stack is returned as a List with the bottom element first, which is path order.
        return absolutePath;
    }

    public static String getReferenceListAsString(List referenceList) {
        return StringUtils.join(referenceList.listIterator(), '/');
    }
}
