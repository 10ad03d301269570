package no.zenlara.foundation.docview.htmlhithighlighter;

/**
 * Base class for query items.
 */     
public class QueryItem
{

}
