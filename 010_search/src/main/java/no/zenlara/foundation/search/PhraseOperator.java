package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

/**
 * Class for searching a field for a occurrence of the terms grouped together in
 * order with no other terms in between, by having them enclosed in a quoted
 * string. PhraseOperator does not allow the use of double quote signs in the
 * phrase as it will be used in a context where it is used by the search
 * language parsers to query a field for the terms separated by whitespace in
 * the order specified.
 */
public class PhraseOperator extends AbstractTermOperator {

    /**
     * The double quote is the only character forbidden in a phrase. The same list is the default
     * passed to the Serializer constructor.
     */
    static final List ILLEGAL_CHARACTERS = Arrays.asList(new Character[] { new Character('"') });

    
    /**
     * Creates a PhraseOperator which will identify all items that has the field
     * that contains the given phrase. The phrase only matches if the terms
     * inside it are grouped in the same order.
     * <p>
     * Notice: The phrase can not contain the double quote character.
     * 
     * @param field The field name to search in.
     * @param phrase The terms to group together inside a field
     * @param include Whether or not the matching items are included
     * @throws IllegalArgumentException If the phrase contain the double quote character.
     */
    public PhraseOperator(String field, String phrase, boolean include) {
        super(field, phrase, include);
        // The check runs after the base constructor has stored the phrase. A phrase containing a
        // double quote then throws IllegalArgumentException.
        checkTermsForSpecialCharacters(phrase, ILLEGAL_CHARACTERS);
    }


    /**
     * Creates a PhraseOperator which will identify all items that has the field
     * that contains the given phrase. The phrase only matches if the terms
     * inside it are grouped in the same order.
     * <p>
     * Notice: The phrase can not contain the double quote character.
     * 
     * @param field The field name to search in.
     * @param phrase The terms to group together inside a field
     * @param weight The weight of the items in the search result
     * @param include Whether or not the matching items are included
     * @throws IllegalArgumentException If the phrase contain the double quote character.
     */ 
    public PhraseOperator(String field, String phrase, int weight, boolean include) {
        super(field, phrase, weight, include);
        checkTermsForSpecialCharacters(phrase, ILLEGAL_CHARACTERS);
    }


    /**
     * Creates a PhraseOperator by reading in the serialized data from the
     * Reader argument.
     * 
     * @param reader A Reader containing the serialized data.
     * @throws IllegalArgumentException If the data was serialized with a later
     *         version than this one, or the phrase contains the double quote
     *         character.
     * @throws IOException If any of the read() methods from the given reader
     *         in some way does not work, it may throw this exception.
     */
    PhraseOperator(Reader reader) throws IOException {
        super(reader);
        // The version number follows the base class data. Versions above 1 are rejected before the
        // field and terms are read.
        int version = readValue(reader);
        if (version > 1) {
            throw new IllegalArgumentException("This search operator was serialized " +
                "with a later version of the Search API.");
        }
        // The field must be read before the terms, in the order they were written.
        super.setField(readString(reader));
        String terms = readString(reader);
        // Checked before setTerms, so a phrase containing a double quote is never stored from
        // serialized data.
        checkTermsForSpecialCharacters(terms, ILLEGAL_CHARACTERS);
        super.setTerms(terms);
    }
    
    
    /**
     * Creates a PhraseOperator by reading in the serialized data from the
     * Serializer argument.
     * 
     * @param serializer The Serializer to read data from.
     * @throws IOException If any of the read() methods from the given serializer
     *         in some way does not work, it may throw this exception.
     */
    PhraseOperator(Serializer serializer) throws IOException {
        // Uses the default set of forbidden characters.
        this(serializer, ILLEGAL_CHARACTERS);
    }

    
    /**
     * Creates a PhraseOperator by reading in the serialized data from the
     * Serializer argument, using the given characters as the ones not allowed
     * in the phrase.
     * 
     * @param serializer The Serializer to read data from.
     * @param illegalCharacters The characters not allowed in the phrase.
     * @throws IOException If any of the read() methods from the given serializer
     *         in some way does not work, it may throw this exception.
     */
    PhraseOperator(Serializer serializer, List illegalCharacters) throws IOException {
        // Passes the given list to the base constructor in place of ILLEGAL_CHARACTERS.
        super(serializer, illegalCharacters);
    }


    /**
     * Creates a PhraseOperator as a copy of the other PhraseOperator argument.
     * 
     * @param toCopy The PhraseOperator to make a copy of.
     */
    PhraseOperator(PhraseOperator toCopy) {
        super(toCopy);
    }


    /**
     * {@inheritDoc}
     */
    public SearchOperator copy() {
        return new PhraseOperator(this);
    }


    /**
     * {@inheritDoc}
     */
    char getImplementerFilterType() {
        return 'E';
    }

    
    // JavaDoc inherited
    void implementerSerialize(Serializer serializer) throws IOException {
        // No phrase-specific data is added; a phrase is written exactly as the base term operator
        // writes it.
        super.implementerSerialize(serializer);
    }
    
    
    public int hashCode() {
        // Left to the base class, which stays consistent with equals because equals adds only a
        // class check.
        return super.hashCode();
    }

    
    public String toString() {
        StringBuffer output = new StringBuffer("PhraseOperator ");
        // The "field:" prefix is left out for an empty field. Example: "PhraseOperator title:foo
        // bar " compared with "PhraseOperator foo bar ".
        if (getField().length() > 0) {
            output.append(getField());
            output.append(":");
        }
        output.append(getTerms());
        output.append(" ");
        if (hasWeight()) {
            output.append("weight=\"");
            output.append(getWeight());
            output.append("\" ");
        }
        output.append(super.toString());
        return output.toString();
    }

    
    public boolean equals(Object obj) {
        // The class check keeps a different term operator with the same field and terms from
        // comparing equal to a phrase.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return super.equals(obj);
    }
}
