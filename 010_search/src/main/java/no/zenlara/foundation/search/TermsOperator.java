package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

/**
 * A search operator specifying whether terms should be matched using ANY, ALL or phrase mode.
 */
public class TermsOperator extends AbstractTermOperator
{
    /**
     * Search executed with ANY mode signifying that any of the specified terms
     * must be included in a result document.
     */
    public static final int TYPE_ANY = 1;
    
    /**
     * Search executed with ALL mode signifying that all of the specified terms
     * must be included in a result document
     */
    public static final int TYPE_ALL = 2;
    
    /*
     * Search executed with phrase mode signifying that all of the specified terms must be
     * included and in same order in a result document.
     */
    static final int SEARCHTYPE_PHRASE = 3;

    /**
     * Characters that may not be used in terms inside a TermsOperator:
     * <code>" + - : ; # ! ^ $ [ ] ( )</code>.
     * A '-' that directly follows a character other than a space is allowed.
     */
    static final List ILLEGAL_CHARACTERS = Arrays.asList(new Character[] { new Character('"'), new Character('+'), new Character('-'), new Character(':'), new Character(';'), new Character('#'), new Character('!'), new Character('^'), new Character('$'), new Character('['), new Character(']'), new Character('('), new Character(')') });
    
    /**
     * The type is not validated. toString prints any value other than TYPE_ANY or
     * SEARCHTYPE_PHRASE as "all".
     */
    private final int m_type;
    
    /**
     * Constructor for TermsOperator.
     * @param field the field restriction.  Use empty string ("") if restricting across all fields.
     * @param terms the search terms.
     * @param type the type of terms matching.
     * @param include true if the terms must be matched; false if the terms must not be matched.
     * @throws IllegalArgumentException if the terms contains any special search text that must not be allowed.
     */
    public TermsOperator(String field, String terms, int type, boolean include)
    {
        super(field, terms, include);
        
        // The terms are checked after the superclass stores them, but an exception still prevents
        // the object from being returned.
        this.checkTermsForSpecialCharacters(terms, TermsOperator.ILLEGAL_CHARACTERS);
        
        this.m_type = type;
    }

    /**
     * Constructor for TermsOperator.  Use this TermsOperator to store a weight.
     * @param field the field restriction.  Use empty string ("") if restricting across all fields.
     * @param terms the search terms.
     * @param type the type of terms matching.
     * @param weight the search terms weight.
     * @param include true if the terms must be matched; false if the terms must not be matched.
     * @throws IllegalArgumentException if the terms contains any special search text that must not be allowed.
     */
    public TermsOperator(String field, String terms, int type, int weight, boolean include)
    {
        super(field, terms, weight, include);

        this.checkTermsForSpecialCharacters(terms, TermsOperator.ILLEGAL_CHARACTERS);
        
        this.m_type = type;
    }

    /**
     * Constructor used in deserialization of a TermsOperator.
     * @param reader the input stream to be read.
     * @throws IOException if unable to read from the stream.
     * @throws IllegalArgumentException if the serialized TermsOperator was written with a later version of the Search API.
     */
    TermsOperator(Reader reader) throws IOException
    {
        super(reader);
        
        int version = readValue(reader);
        // Only stream version 1 or lower is readable. A higher version is rejected before any
        // field is read.
        if (version > 1)
        {
            throw new IllegalArgumentException("This search operator was serialized with a later version of the Search API.");
        }

        super.setField(readString(reader));
        String terms = readString(reader);
        
        // The deserialized terms are checked before they are stored, so stream input faces the
        // same character rules as the public constructors.
        this.checkTermsForSpecialCharacters(terms, TermsOperator.ILLEGAL_CHARACTERS);
        
        super.setTerms(terms);
        
        // the type is stored as a single digit character
        this.m_type = reader.read() - 48;
    }
    
    /**
     * Constructor used in deserialization of a TermsOperator.
     * @param serializer the input stream to be read.
     * @throws IOException if unable to read from the stream.
     */
    TermsOperator(Serializer serializer) throws IOException
    {
        this(serializer, TermsOperator.ILLEGAL_CHARACTERS);
    }

    /**
     * Constructor used in deserialization of a TermsOperator.
     * @param serializer the input stream to be read.
     * @param illegalCharacters the list of illegal characters.
     * @throws IOException if unable to read from the stream.
     */
    TermsOperator(Serializer serializer, List illegalCharacters) throws IOException
    {
        // The character check is left to the superclass with the supplied list, which lets callers
        // relax or tighten the rules.
        super(serializer, illegalCharacters);
        
        this.m_type = serializer.readValue();
    }
    
    /**
     * Constructor used to create a copy.
     * @param toCopy the filter to be copied.
     */
    TermsOperator(TermsOperator toCopy)
    {
        super(toCopy);
        
        this.m_type = toCopy.getType();
    }
    
    /**
     * Get the type of terms matching.
     * @return the type of terms matching of the TermsOperator.
     */
    public int getType()
    {
        return this.m_type;
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchOperator#copy()
     */
    public SearchOperator copy()
    {
        return new TermsOperator(this);
    }
    
    /**
     * Serialize this search filter.
     * @param serializer the stream to be written to.
     * @throws IOException if unable to write to the stream.
     */
    void implementerSerialize(Serializer serializer) throws IOException
    {
        super.implementerSerialize(serializer);
        serializer.writeValue(this.m_type);
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchOperator#getImplementerFilterType()
     */
    char getImplementerFilterType()
    {
        return 'T';
    }
    
    /**
     * Equality between this TermsOperator and the given object.  True if the other object is also a TermsOperator
     * that is equal according to the superclass and has the same type of terms matching.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof TermsOperator)) { return false; }
        
        TermsOperator filter = (TermsOperator) obj;
        
        if (!super.equals(obj)) { return false; }
        
        // equals and hashCode both fold in the type. Two operators with equal terms but ANY versus
        // ALL therefore differ.
        return (this.m_type == filter.m_type);
    }
    
    /**
     * Returns the hash code for this TermsOperator.
     */
    public int hashCode()
    {
        return super.hashCode() ^ this.m_type;
    }
    
    /**
     * Gets a string description of this TermsOperator.
     */
    public String toString()
    {
        StringBuffer output = new StringBuffer("TermsOperator ");
        if (getField().length() > 0)
        {
            output.append(getField());
            output.append(":");
        }
        output.append(getTerms());
        output.append(" ");
        switch (this.m_type)
        {
        case TYPE_ANY:
            output.append("any");
            break;
        case TermsOperator.SEARCHTYPE_PHRASE:
            output.append("phrase");
            break;
        default:
            output.append("all");
        }
        output.append(" ");
        if (hasWeight())
        {
            output.append("weight=\"");
            output.append(getWeight());
            output.append("\" ");
        }
        output.append(super.toString());
        
        return output.toString();
    }
    
    /**
     * Ensure terms do not contain illegal characters.
     * @param terms the search terms to be checked.
     * @param illegalCharacters the list of characters - each entry should have a Character instance.
     * @throws IllegalArgumentException if the terms contain any illegal characters.
     */
    void checkTermsForSpecialCharacters(String terms, List illegalCharacters) throws IllegalArgumentException
    {
        for(int i = 0; i < terms.length(); i++)
        {
            char curChar = terms.charAt(i);
            if (illegalCharacters.contains(new Character(curChar)))
            {
                // a hyphen inside a word is allowed
                boolean invalidCharacter = true;
                // A hyphen is allowed only when the preceding character is not a space. "e-mail"
                // passes, but "-mail" and "a -b" throw. A tab before the hyphen is not a space, so
                // it passes.
                if (i > 0 && curChar == '-')
                {
                    if (terms.charAt(i-1) != ' ')
                    {
                        invalidCharacter = false;
                    }
                }
                if (invalidCharacter == true)
                {
                    throw new IllegalArgumentException("invalid character '" + terms.charAt(i) + "' found in terms: " + terms);
                }
            }
        }
    }

}
