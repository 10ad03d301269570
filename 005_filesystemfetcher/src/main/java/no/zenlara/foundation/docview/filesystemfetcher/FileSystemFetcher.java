package no.zenlara.foundation.docview.filesystemfetcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IContentInfo;
import no.zenlara.foundation.docview.IPipelineStage;
import no.zenlara.foundation.docview.StageOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class is an implementation of a file system fetcher component.
 */
public class FileSystemFetcher implements IPipelineStage, InitializingBean {

  /**
   * Logging component.
   */
  private static final Log LOGGER = LogFactory.getLog(FileSystemFetcher.class);

  /**
   * System dependent path separator.
   */
  private static final String PATH_SEPARATOR = System.getProperty("file.separator");

  /**
   * Default mime type for unknown file extensions.
   */
  private static final String UNKNOWN_MIME_TYPE = "application/octet-stream";

  /**
   * The paths in which the file system fetcher will look for content.
   */
  private String[] m_rootPaths = null;

  /**
   * Maps file extensions to content types.
   */
  private Properties m_extensionContentTypeMap = null;

  /**
   * Sets the root paths.
   *
   * @param rootPaths
   *          The list of paths in which the file system fetcher will look for content.
   */
  public void setRootPaths(List rootPaths) {
    // Each element must be a String or the cast fails. The array is a copy, so later changes to
    // the list have no effect.
    Object[] l_paths = rootPaths.toArray();
    m_rootPaths = new String[l_paths.length];
    for (int i = 0; i < l_paths.length; i++) {
      m_rootPaths[i] = (String)l_paths[i];
    }
  }

  /**
   * Sets the file extension content type map that will be used to identify the content type of a file based on its
   * name.
   *
   * @param contentTypeMap
   *          Properties that map file extensions to content types.
   */
  public void setFileExtensionContentType(Properties contentTypeMap) {
    m_extensionContentTypeMap = contentTypeMap;
  }

  /**
   * Called by Spring framework. Checks that root paths are set and sets the file
   * extension to mime type mapping if not already defined.
   */
  public void afterPropertiesSet() throws Exception {
    if (m_rootPaths == null || m_rootPaths.length == 0) {
      throw new IllegalStateException("Missing rootPath configuration setting.");
    }
    // The defaults apply only when no map was set. A supplied map replaces them entirely.
    if (m_extensionContentTypeMap == null) {
      m_extensionContentTypeMap = new Properties();
      m_extensionContentTypeMap.setProperty("htm", "text/html");
      m_extensionContentTypeMap.setProperty("html", "text/html");
      m_extensionContentTypeMap.setProperty("txt", "text/plain");
      m_extensionContentTypeMap.setProperty("xml", "text/xml");
      m_extensionContentTypeMap.setProperty("xls", "text/xml"); // xls is mapped to text/xml, not to an Excel type
      m_extensionContentTypeMap.setProperty("doc", "application/msword");
      m_extensionContentTypeMap.setProperty("dot", "application/msword");
      m_extensionContentTypeMap.setProperty("pdf", "application/pdf");
      m_extensionContentTypeMap.setProperty("js", "application/x-javascript");
      m_extensionContentTypeMap.setProperty("jpe", "image/jpeg");
      m_extensionContentTypeMap.setProperty("jpg", "image/jpeg");
      m_extensionContentTypeMap.setProperty("jpeg", "image/jpeg");
      m_extensionContentTypeMap.setProperty("gif", "image/gif");
      m_extensionContentTypeMap.setProperty("bmp", "image/bmp");
    }
  }

  /**
   * This method looks for the content of the document metadata "id" in all the paths that are
   * defined as rootpaths. If the content file is found, it is fetched, otherwise a
   * warning message is printed to the log.
   *
   * @param metadata
   *          The document metadata.
   * @param response
   *          The content info object.
   *
   * @return The fetched content, or null if no content was fetched.
   */
  public StageOutput getStageOutput(Map metadata, IContentInfo response) throws DocViewException {
    List l_triedPaths = new ArrayList();

    // Roots are searched in list order and the first match wins.
    for (int i = 0; i < m_rootPaths.length; i++) {

      // A missing "id" is appended as the text "null".
      File l_filePath = new File(m_rootPaths[i], new StringBuffer()
          .append(PATH_SEPARATOR).append((String)metadata.get("id")).toString());

      // Containment is checked first, so a file outside the root is never probed. A directory, a
      // missing file or an outside path falls through to the tried list.
      if (isInsideRootPath(m_rootPaths[i], l_filePath) && l_filePath.exists() && l_filePath.isFile()) {
        try {
          String l_fileName = l_filePath.getName();
          // Only the last dot counts, so "a.tar.gz" gives "gz". A name without a dot gets the
          // default type.
          int l_ndx = l_fileName.lastIndexOf(".");
          String l_contentType = UNKNOWN_MIME_TYPE;
          if (l_ndx != -1) {
            l_contentType = getMimeTypeForExtension(l_fileName.substring(l_ndx + 1));
          }
          FileInputStream l_fis = new FileInputStream(l_filePath);
          BufferedInputStream l_bis = new BufferedInputStream(l_fis);

          // The stream is left open and the caller must close it.
          return new StageOutput(l_contentType, l_bis, true);
        }
        catch (IOException ioe) {
          // The loop goes on to the next root, and this path is not added to the tried list.
          LOGGER.warn("An IOException was thrown: No content has been fetched.", ioe);
        }
      }
      else {
        l_triedPaths.add(l_filePath.getAbsolutePath());
      }
    }
    StringBuffer l_sb = new StringBuffer("Unable to retrieve content at the following locations: ");
    for (int i = 0; i < l_triedPaths.size(); i++) {
      if (i > 0) {
        l_sb.append(", ");
      }
      l_sb.append((String)l_triedPaths.get(i));
    }
    LOGGER.warn(l_sb.toString());

    return null;
  }

  /**
   * Checks whether a file resolves to a location within the given root path.
   *
   * @param rootPath
   *          The root path the file must stay within.
   * @param file
   *          The file to check.
   *
   * @return true if the file lies within the root path.
   */
  private boolean isInsideRootPath(String rootPath, File file) {
    try {
      // Canonical paths resolve "..", "." and symbolic links, so an id such as "../x" is judged by
      // where it really ends up.
      String l_root = new File(rootPath, PATH_SEPARATOR).getCanonicalPath();
      // The trailing separator stops a sibling prefix from matching: with root "/data" the prefix
      // becomes "/data/", so "/data2/a" is rejected. A root that already ends in a separator is
      // left as it is.
      if (!l_root.endsWith(File.separator)) {
        l_root = l_root + File.separator;
      }
      return file.getCanonicalPath().startsWith(l_root);
    }
    catch (IOException ioe) {
      // A path that cannot be resolved counts as outside the root and is recorded as tried.
      return false;
    }
  }

  /**
   * Retrieves the mime type for a given file extension.
   *
   * @param extension
   *          The extension of the file whose content type needs to be retrieved.
   *
   * @return The mime type of a file.
   */
  private String getMimeTypeForExtension(String extension) {
    // The lookup is lower-cased, so "PDF" finds "pdf", but only lower-case keys in the map can
    // ever match.
    if (m_extensionContentTypeMap.containsKey(extension.toLowerCase())) {
      return m_extensionContentTypeMap.getProperty(extension.toLowerCase());
    }
    return UNKNOWN_MIME_TYPE;
  }
}
