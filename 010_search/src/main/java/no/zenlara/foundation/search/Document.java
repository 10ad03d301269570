package no.zenlara.foundation.search;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import no.zenlara.foundation.search.provider.IDocumentSummary;
import no.zenlara.foundation.search.provider.IDocumentSummaryField;

/**
 * This class represents a hit document in a search. The field access methods throw an IllegalArgumentException if the requested field does not
 * exist or has no value.
 */
class Document implements IDocument {
    //-----------------------------------------------------------------------------------------
    // static methods and data
    //-----------------------------------------------------------------------------------------

    // Field names as they come from the search engine.

    /** The field name for internalid element: unique id on search engine. */
    static final String FIELD_INTERNAL_ID = "internalid";

    /** The field name for name element: short summary/description. */
    static final String FIELD_NAME = "name";

    /** The field name for title element: heading. */
    static final String FIELD_TITLE = "title";

    /** The field name for id element. */
    static final String FIELD_ID = "id";

    /** The field name for url element: document url or path in search engine. */
    static final String FIELD_URL = "url";

    /** The field name for rank element: rank. */
    static final String FIELD_RANK = "rank";

    /** The field name for size element: number of bytes. */
    static final String FIELD_SIZE = "size";

    /** The field name for contenttype element: document type, e.g. text/html. */
    static final String FIELD_CONTENT_TYPE = "contenttype";

    /** The field name for charset element */
    static final String FIELD_ENCODING = "charset";

    /** The field name for language element: language configured for this document. */
    static final String FIELD_LANGUAGE = "language";

    /** The field name for collection element: collection configured for this document. */
    static final String FIELD_COLLECTION = "collection";

    /** The field name for docvector element: keywords and scores. */
    static final String FIELD_DOCVECTOR = "docvector";

    //-----------------------------------------------------------------------------------------
    // private data
    //-----------------------------------------------------------------------------------------

    /** the underlying FAST document object */
    private final IDocumentSummary m_fastDocument;

    /** the search that generated this result */
    private final ISearchHelper m_search;

    //-----------------------------------------------------------------------------------------
    // constructors
    //-----------------------------------------------------------------------------------------

    public Document(IDocumentSummary fastDocument, ISearchHelper search) {
        m_fastDocument = fastDocument;
        m_search = search;
    }

    //-----------------------------------------------------------------------------------------
    // basic information
    //-----------------------------------------------------------------------------------------

    /**
     * Gets the value of the name element of this document. This field is used to give a short summary or description of the document.
     */
    public String getName() {
        // Like every fixed-field getter here, this throws IllegalArgumentException when the field
        // is missing or has no value.
        return getFieldValue(Document.FIELD_NAME);
    }

    /**
     * Gets the value of the title element of this document. This field is used for the document heading.
     */
    public String getTitle() {
        return getFieldValue(Document.FIELD_TITLE);
    }

    /**
     * Gets the value of the id element of this document.
     */
    public String getId() {
        return getFieldValue(Document.FIELD_ID);
    }

    /**
     * Gets the value of the url element of this document. This field contains the path to the original document.
     */
    public String getUrl() {
        return getFieldValue(Document.FIELD_URL);
    }

    /**
     * Gets the value of the rank element of this document.
     */
    public long getRank() {
        // Throws NumberFormatException when the text is not a whole number that fits in a long.
        return Long.parseLong(getFieldValue(Document.FIELD_RANK));
    }

    /**
     * Gets the value of the size element of this document. Type: non-negative integer.
     */
    public long getSize() {
        // Same parsing rules as getRank; the sign of the value is not checked.
        return Long.parseLong(getFieldValue(Document.FIELD_SIZE));
    }

    /**
     * Gets the value of the content type element of this document.
     */
    public String getContentType() {
        return getFieldValue(Document.FIELD_CONTENT_TYPE);
    }

    /**
     * Gets the value of the encoding element of this document.
     */
    public String getEncoding() {
        return getFieldValue(Document.FIELD_ENCODING);
    }

    /**
     * Gets the value of the language element of this document.
     */
    public String getLanguage() {
        return getFieldValue(Document.FIELD_LANGUAGE);
    }

    /**
     * Gets the value of the collection element of this document.
     */
    public String getCollection() {
        return getFieldValue(Document.FIELD_COLLECTION);
    }

    //-----------------------------------------------------------------------------------------
    // generic field access
    //-----------------------------------------------------------------------------------------

    /**
     * Generic method to get string values of searchable attributes or other trailing fields from the document. This method can be used to obtain
     * values of all fields on a document and not just the ones covered by the other methods in this interface.
     * 
     * @param field
     *            the name of the field to get values for.
     */
    public String getFieldValue(String field) {
        // get the summary field
        IDocumentSummaryField fastField = m_fastDocument.getSummaryField(field);

        // validate the field
        if (fastField == null) {
            // A field absent from the summary and a field present with a null summary both throw,
            // each with its own message.
            throw new IllegalArgumentException(new StringBuffer().append("This document does not contain the ").append(field).append(" field.")
                .toString());
        }

        // get value
        String value = fastField.getSummary();
        if (value == null) {
            throw new IllegalArgumentException(new StringBuffer().append("This document does not have a value for the ").append(field).append(
                " field.").toString());
        }
        return value;
    }

    /**
     * Gets the value of the specified field as a Integer instance.
     * 
     * This method fails if the field contains data other than a single valid Java int value or no value at all
     */
    public Integer getFieldValueAsInteger(String field) throws NumberFormatException {
        // A missing field throws IllegalArgumentException before parsing; text such as "12.5"
        // throws NumberFormatException.
        return Integer.valueOf(getFieldValue(field));
    }

    /**
     * Gets the value of the specified field as a Double instance.
     * 
     * This method fails if the field contains data other than a single valid Java double value or no value at all
     */
    public Double getFieldValueAsDouble(String field) throws NumberFormatException {
        return Double.valueOf(getFieldValue(field));
    }

    /**
     * Gets the value of the specified field as a Date instance.
     * 
     * This method fails if the field contains data other than a single valid, ISO-formatted date or no value at all
     */
    public Date getFieldValueAsDate(String field) throws ParseException {
        // The Z is matched as a literal character, so the format is set to UTC, the zone the Z
        // stands for. A fresh formatter per call avoids sharing one SimpleDateFormat
        // between threads.
        return NavigatorGroup.createIso8601Format().parse(getFieldValue(field));
    }

    /**
     * Gets a String array instance with the values of the specified field.
     * 
     * This splits attributes containing multiple values into the String array.
     */
    public String[] getFieldValues(String field) {
        // Values are separated by semicolons, so "a;b;c" gives three values. String.split drops
        // trailing empty values, so "a;b;" gives two.
        return getFieldValue(field).split(";");
    }

    /**
     * Returns true if there is a value for the named field.
     */
    public boolean hasField(String field) {
        IDocumentSummaryField summaryField = m_fastDocument.getSummaryField(field);
        // Tests the same two conditions getFieldValue throws on, so callers can check first
        // without catching.
        return !(summaryField == null || summaryField.getSummary() == null);
    }

    //-----------------------------------------------------------------------------------------
    // getting keywords associated with this document
    //-----------------------------------------------------------------------------------------

    /**
     * Returns the keywords and scores found in the docvector field of this document, or no elements if there is no such field.
     * 
     * Type: IKeyword.
     */
    public Iterator getKeywords() {
        // docvector = [timing,0.7][watch,0.68][green,0.23]
        Collection keywords = new ArrayList();
        if (hasField(Document.FIELD_DOCVECTOR)) {
            String docVector = getFieldValue(Document.FIELD_DOCVECTOR);
            // Brackets and commas are all delimiters, so "[timing,0.7][watch,0.68]" yields timing,
            // 0.7, watch, 0.68. Tokens must alternate term and score. An odd count makes nextToken
            // throw NoSuchElementException, and a non-numeric score throws NumberFormatException.
            StringTokenizer tokens = new StringTokenizer(docVector, "[],");
            while (tokens.hasMoreTokens()) {
                String searchTerm = tokens.nextToken();
                double score = Double.parseDouble(tokens.nextToken());
                // Status 0 means not applied, and without a search every keyword gets 0. Any
                // non-zero code counts as applied and only 3 as included, as in ClusterNode.
                int appliedIncluded = (m_search != null ? m_search.isKeywordApplied(searchTerm) : 0);
                boolean applied = appliedIncluded != 0;
                boolean included = appliedIncluded == 3;
                IKeyword keyword = new Keyword(searchTerm, score, applied, included);
                keywords.add(keyword);
            }
        }
        // A document without a docvector value yields an empty iterator rather than an exception.
        return keywords.iterator();
    }

    //-----------------------------------------------------------------------------------------
    // miscellaneous
    //-----------------------------------------------------------------------------------------

    /**
     * Always returns true.
     */
    public boolean isAuthorized() {
        return true; // NOT YET SUPPORTED
    }

    /**
     * Returns true if this instance of IDocument represents the same document as the other instance.
     * 
     * @param other
     *            the other IDocument instance to compare with.
     */
    public boolean isSameDocument(IDocument other) {
        // Identity rests on the internalid field alone; if either document lacks it,
        // IllegalArgumentException is thrown.
        return getFieldValue(Document.FIELD_INTERNAL_ID).equals(other.getFieldValue(Document.FIELD_INTERNAL_ID));
    }

    //-----------------------------------------------------------------------------------------
    // implementer methods
    //-----------------------------------------------------------------------------------------

    IDocumentSummary getFastDocumentSummary() {
        return m_fastDocument;
    }

    public ISearchHelper getSearch() {
        return m_search;
    }
}
