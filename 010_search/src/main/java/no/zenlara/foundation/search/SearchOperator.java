package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.text.ParseException;
import java.util.Date;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

/**
 * Base of all search operators: holds the include flag and an id, and reads and writes both the
 * current Base64 format and the older character format.
 */
public abstract class SearchOperator {

    /**
     * One-character type codes stored in serialized strings; they must stay distinct and
     * unchanged. TYPE_SIMPLE and TYPE_ADVANCED are only recognised in the old format.
     */
    static final char TYPE_SIMPLE = 'S';

    static final char TYPE_TERMS = 'T';

    static final char TYPE_PHRASE = 'E';
    
    static final char TYPE_PROXIMITY = 'P';

    static final char TYPE_RANGE = 'R';

    static final char TYPE_UNION = 'U';

    static final char TYPE_INTERSECTION = 'I';

    static final char TYPE_COMPOSITE =  'C';

    static final char TYPE_ADVANCED = 'A';

    static final char TYPE_HIERARCHY = 'H';

    static final char TYPE_BOUNDARY = 'B';

    static final char TYPE_NOT = 'N';

    static final char TYPE_SCOPE = 'O';

    /**
     * The marker for filters introduced after version 1. Older filters in version 1 are still recognised by
     * an absence of this marker, so be careful not to use it again.
     */
    static final char SEARCH_OPERATORS_SINCE_VERSION_1 = 'Z';

    static final int VERSION_1 = 1;

    static final int VERSION_2 = 2;

    /**
     * Written first by serialize; deserialize rejects any stored version greater than this.
     */
    static final int CURRENT_VERSION = VERSION_2;

    private static final String ENCODING = "UTF-8";

    private static final char SERIALIZE_TRUE = '1';

    private static final char SERIALIZE_FALSE = '0';

    private static final Random RANDOM = new Random();

    /**
     * Keeps generated ids within 28 bits, so they are never negative.
     */
    private static final int MAX_ID_MASK = 0x0FFFFFFF;

    private final boolean m_include;

    private final int m_id;

    SearchOperator( boolean include ) {
        m_id = generateId();
        m_include = include;
    }

    /**
    * Constructor.
    *
    * @param reader the reader containing the filter
    * @throws IOException if there was an error reading the filter
    */
    SearchOperator(Reader reader) throws IOException
    {
        // The old format stores no id, so a fresh one is generated. Exactly one character follows:
        // '1' or '0', and anything else throws IllegalStateException.
        this.m_id = generateId();
        int ch = reader.read();
        switch (ch) {
            case SERIALIZE_FALSE :
                this.m_include = false;
                break;

            case SERIALIZE_TRUE :
                this.m_include = true;
                break;

            default :
                throw new IllegalStateException(
                    "Unexpected serialization character: " + ch);
        }
    }

    /**
     * Constructor.
     *
     * @param serializer the filter's serializer
     */
    SearchOperator(Serializer serializer)
    {
        // The version and type have already been read by deserialize, so the id comes next and
        // then the include flag. This must mirror the order used in serialize.
        m_id = serializer.readValue();
        m_include = serializer.readBoolean();
    }

    /**
     * Constructor used when copying a search filter
     * @param toCopy the search filter to copy
     */
    SearchOperator(SearchOperator toCopy)
    {
        // A copy keeps the original's id.
        m_id = toCopy.getId();
        m_include = toCopy.isInclude();
    }

    /**
    * Returns whether this filter should be included in queries.
    * @return Returns true if this filter should be included in queries.
    */
    public boolean isInclude()
    {
        return m_include;
    }

    /**
     * Creates a copy of this search operator.
     * @return A new copy of itself.
     */
    public abstract SearchOperator copy();

    /**
     * @return the identifier of this operator
     */

    public int getId()
    {
        return m_id;
    }

    /**
     * Return the filter as a serialized string.
     *
     * @return A serialized string representing the filter.
     */
    String serialize()
    {
        try {
            Serializer serializer = new Serializer();
            // Field order is version, type, id, include, then subclass data; the Serializer
            // constructor and deserialize read in this same order.
            serializer.writeValue(CURRENT_VERSION);
            serializer.writeValue(getImplementerFilterType());
            serializer.writeValue(m_id);
            serializer.writeBoolean(m_include);
            implementerSerialize(serializer);
            // The 'Z' prefix marks the new format: old strings begin with a type code, and 'Z' is
            // not one. For example, the result is "Z" followed by the Base64 text.
            return SEARCH_OPERATORS_SINCE_VERSION_1 +
                new String(Base64.encodeBase64(serializer.getOutputBytes()), ENCODING);
        }
        catch (IOException ex) {
            throw new RuntimeException(
                "Unexpected IO exception with a StringWriter.", ex);
        }
    }

    /**
     * Create a filter from a given string.
     * @param serialized The serialized form of the filter
     *
     * @return A filter object created from this serialized form
     * @see #serialize()
     */
    static SearchOperator deserialize(String serialized)
    {
        // An empty string throws StringIndexOutOfBoundsException here. Any first character other
        // than 'Z' is read as the old format.
        if (serialized.charAt(0) != SEARCH_OPERATORS_SINCE_VERSION_1)
            return deserializeOldFilter(serialized);

        try {
            Serializer serializer =
                new Serializer(Base64.decodeBase64(
                    serialized.substring(1).getBytes(ENCODING)));
            int version = serializer.readValue();
            if (version > CURRENT_VERSION)
                throw new IllegalArgumentException(
                    "This search operator was serialized with a later version " +
                    "of the Search API.");

            // Older versions are accepted, and the version is handed to the serializer so subclass
            // readers can branch on it.
            serializer.setVersion(version);
            return deserialize(serializer, serialized);
        }
        catch (IOException ex) {
            throw new RuntimeException(
                "Unexpected IO exception with a StringReader.", ex);
        }
    }

    /**
     * Create a filter from a given Serializer, which must have its version
     * number already set.
     *
     * @param serializer the serializer to deserialize from
     * @param serializedString the serialized string used to create the
     *    serializer, used for errors
     * @return the deserialized SearchOperator
     */
    private static SearchOperator deserialize(Serializer serializer,
        String serializedString)
    {
        try {
            // Only types written by serialize are accepted here; simple and advanced codes throw
            // IllegalArgumentException.
            int type = serializer.readValue();
            SearchOperator operator;
            switch (type) {
                case TYPE_TERMS:
                    operator = new TermsOperator(serializer);
                    break;

                case TYPE_PROXIMITY:
                    operator = new ProximityOperator(serializer);
                    break;

                case TYPE_COMPOSITE:
                    operator = new CompositeOperator(serializer);
                    break;

                case TYPE_BOUNDARY:
                    operator = new BoundaryOperator(serializer);
                    break;

                case TYPE_HIERARCHY:
                    operator = new HierarchyOperator(serializer);
                    break;

                case TYPE_INTERSECTION:
                    operator = new IntersectionOperator(serializer);
                    break;

                case TYPE_PHRASE:
                    operator = new PhraseOperator(serializer);
                    break;

                case TYPE_RANGE:
                    operator = new RangeOperator(serializer);
                    break;

                case TYPE_UNION:
                    operator = new UnionOperator(serializer);
                    break;

                case TYPE_NOT:
                    operator = new NotOperator(serializer);
                    break;

                case TYPE_SCOPE:
                    operator = new ScopeOperator(serializer);
                    break;

                default:
                    throw new IllegalArgumentException(
                        "Unknown filter type code: " + (char)type + " - " +
                            serializedString);
            }

            return operator;
        }
        catch (IOException ex) {
            throw new RuntimeException(
                "Unexpected IO exception with a Serializer.", ex);
        }
    }

    /**
     * Create a filter from a given serialized string using the old
     * non-extensible serialization code. This code is only here to ensure
     * the Search API maintains backwards compatibility with prior versions.
     *
     * @param serialized The serialized form of the filter
     *
     * @return A filter object created from this serialized form
     * @see #serialize()
     */
    private static SearchOperator deserializeOldFilter(String serialized)
    {
        try {
            StringReader reader = new StringReader(serialized);

            int type = reader.read();
            SearchOperator operator;

            switch (type) {
                case TYPE_SIMPLE :
                    {
                        // Old simple layout: include char, 4-digit version (at most 1), field and
                        // terms as length-prefixed strings, then one type digit. For example, "S1"
                        // "0001" "0005title" "0003foo" "2" gives include true, field "title",
                        // terms "foo" and TYPE_ALL.
                        int ch = reader.read();
                        boolean include;
                        switch (ch) {
                            case SERIALIZE_FALSE :
                                include = false;
                                break;

                            case SERIALIZE_TRUE :
                                include = true;
                                break;

                            default :
                                throw new IllegalStateException(
                                    "Unexpected serialization character: " + ch);
                        }

                        if (SearchOperator.readValue(reader) > 1)
                            throw new IllegalArgumentException(
                                "This search operator was serialized with a " +
                                "later version of the Search API.");

                        String field = SearchOperator.readString(reader);
                        String terms = SearchOperator.readString(reader);
                        // One digit char minus '0', so '3' becomes 3 (TYPE_PHRASE).
                        int simpleFilterType = reader.read() - '0';
                        try {
                            SearchOperator parsedOperator = SearchLanguageConverter.fromFastSimpleQueryLanguage(
                                terms, simpleFilterType, include);
                            // The terms are reparsed as FQS, and the stored field is applied to
                            // every leaf that does not name its own.
                            operator = SearchLanguageConverter.replaceFieldNameInFilters(parsedOperator, field);
                        }
                        catch (ParseException pe) {
                            throw new RuntimeException(
                                    "Unable to deserialize previous SimpleFilter object.", pe);
                        }

                        break;
                    }

                case TYPE_PROXIMITY:
                    operator = new ProximityOperator(reader);
                    break;

                case TYPE_COMPOSITE :
                    operator = new CompositeOperator(reader);
                    break;

                case TYPE_BOUNDARY :
                    operator = new BoundaryOperator(reader);
                    break;

                case TYPE_RANGE :
                    operator = new RangeOperator(reader);
                    break;

                case TYPE_ADVANCED :
                    operator = AdvancedFilter.deserialize(reader);
                    break;

                case TYPE_HIERARCHY :
                    operator = new HierarchyOperator(reader);
                    break;

                case TYPE_UNION:
                    operator = new UnionOperator(reader);
                    break;

                case TYPE_INTERSECTION :
                    operator = new IntersectionOperator(reader);
                    break;

                case TYPE_NOT :
                    operator = new NotOperator(reader);
                    break;

                default :
                    throw new IllegalArgumentException(
                        "Unknown filter type code: " + (char)type + " - " +
                            serialized);
            }

            return operator;
        }
        catch (IOException ex) {
            throw new RuntimeException(
                "Unexpected IO exception with a StringReader.", ex);
        }
    }

    /**
     * Used by a filter to serialize it's specific contents onto the
     * serializer.
     *
     * @param serializer The serializer which is being used to serialize this
     *    filter for storage.
     * @throws IOException If serialization fails.
     */
    abstract void implementerSerialize(Serializer serializer)
        throws IOException;

    /**
     * @return the type code written when serializing this operator
     */
    abstract char getImplementerFilterType();

    /**
     * Implements a refinement for this search query. The base implementation
     * returns this operator unchanged.
     *
     * @param refinement The refinement to apply.
     * @return The search operator with the refinement applied.
     */
    SearchOperator applyRefinement(SearchRefinement refinement)
    {
        refinement.getType();
        return this;
    }

    /**
     * Write an int value to the writer (only handles values in the range
     * 0 - 9999).
     *
     * @param value the value to write
     * @param writer the Writer to write to
     * @throws IOException if writing fails
     */
    static void writeValue(int value, Writer writer)
        throws IOException
    {
        // Always writes exactly four digits, so 42 becomes "0042". This caps writeString at 9999
        // characters.
        if (value > 9999 || value < 0)
            throw new IllegalArgumentException(
                "This only works for positive values less than 10000");

        if (value < 1000)
            writer.write('0');

        if (value < 100)
            writer.write('0');

        if (value < 10)
            writer.write('0');

        writer.write(String.valueOf(value));
    }

    /**
     * Read an int value from the reader.
     *
     * @param reader the Reader to read from
     * @return the value read
     * @throws IOException if reading fails
     */
    static int readValue(Reader reader) throws IOException
    {
        // Reads a fixed four characters to match writeValue.
        char[] chars = new char[4];
        reader.read(chars);
        return Integer.parseInt(new String(chars));
    }

    /**
     * Write a string value to the writer. This works by first writing the
     * length of the string, then the string contents.
     *
     * @param value the value to write
     * @param writer the Writer to write to
     * @throws IOException if writing fails
     */
    static void writeString(String value, Writer writer)
        throws IOException
    {
        // Length prefix, then the characters: "abc" becomes "0003abc". readString reads back
        // exactly that many chars.
        writeValue(value.length(), writer);
        writer.write(value);
    }

    /**
     * Read a string value from the reader. This works by first reading the
     * length of the string.
     *
     * @param reader the Reader to read from
     * @return the value read
     * @throws IOException if reading fails
     */
    static String readString(Reader reader) throws IOException
    {
        int length = readValue(reader);
        char[] chars = new char[length];
        reader.read(chars);
        return new String(chars);
    }

    /** {@inheritDoc} */
    public boolean equals(Object obj)
    {
        // Base equality compares only the include flag; the id is ignored.
        if (!(obj instanceof SearchOperator))
            return false;

        SearchOperator filter = (SearchOperator)obj;
        return m_include == filter.m_include;
    }

    /** {@inheritDoc} */
    public int hashCode()
    {
        // Depends only on the include flag, matching equals.
        final int includePrime = 131071;
        final int noIncludePrime = 37;

        return (m_include ? includePrime : noIncludePrime);
    }

    /** {@inheritDoc} */
    public String toString()
    {
        return (isInclude() ? "included" : "not included");
    }

    /**
     * Generate a reasonably unique number by using the current time
     * exclusively OR'd with a random integer, masked to 28 bits.
     *
     * @return A random number within the range 0x00000000 to 0x0FFFFFFF
     */
    private static int generateId()
    {
        long now = new Date().getTime();

        // Low 32 bits of the millisecond clock, made non-negative.
        int baseid = new Long(now).intValue();
        if (baseid < 0)
            baseid = -baseid;

        int random = RANDOM.nextInt();
        if (random < 0)
            random = -random;

        // Retries only when both parts are zero. The mask keeps every result in 0 to 0x0FFFFFFF.
        return (baseid == 0 && random == 0) ? generateId() : (baseid ^ random) & MAX_ID_MASK;
    }

}
