package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
* Search operator restricting a search to subtrees and parents in a hierarchy.
* It holds a subtree field with a collection of subtree values and a parent
* field with a collection of parent values.
*/
public class HierarchyOperator extends SearchOperator
//=============================================================================
{
    private final String m_subtreeField;
    private final String m_parentField;
    /**
     * The collections are stored as passed in and returned directly by the getters, so changes
     * made through them alter equals and hashCode.
     */
    private final Collection m_subtrees;
    private final Collection m_parents;


    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC INTERFACE


    /**
    * Constructor for HierarchyOperator
    * @param subtreeField Field name for the subtrees
    * @param parentField Field name for the parents
    * @param subtrees Collection of String names for the subtrees
    * @param parents Collection of String names for the parents
    * @param include true for including documents, false for excluding documents
    */
    public HierarchyOperator( String subtreeField, String parentField, Collection subtrees, Collection parents, boolean include )
    {
        // Field names and both collections must be non-null for equals and hashCode; only toString
        // checks for null. Elements must be Strings, or serialization fails.
        super( include );
        m_subtreeField = subtreeField;
        m_parentField = parentField;
        m_subtrees = subtrees;
        m_parents = parents;
    }


    /*
    ** Load HierarchyOperator from the specified serialization stream
    ** @param reader Reader with the text data to be read
    ** @throws IOException if reading fails
    */
    HierarchyOperator( Reader reader ) throws IOException
    //=================================================================================
    {
        super( reader );

        // Stream order is version (at most 1), subtree field, subtree count and values, parent
        // field, parent count and values.
        int version = this.readValue( reader );
        if( version > 1 )
            throw new IllegalArgumentException( "This search operator was serialized with a later version of the Search API." );

        m_subtreeField = this.readString( reader );

        int count = this.readValue( reader );
        m_subtrees = new ArrayList( count );
        for( int i = 0; i < count; ++ i ) {
            String value = this.readString( reader );
            m_subtrees.add( value );
        }

        m_parentField = this.readString( reader );

        count = this.readValue( reader );
        m_parents = new ArrayList( count );
        for( int i = 0; i < count; ++ i ) {
            String value = this.readString( reader );
            m_parents.add( value );
        }
    }


    /* Generate a HierarchyOperator from text serialized representation.
    */
    HierarchyOperator( Serializer serializer ) throws IOException
    {
        // Same order as the Reader format but without the version. It must stay in step with
        // implementerSerialize.
        super( serializer );

        m_subtreeField = serializer.readString();

        int count = serializer.readValue();
        m_subtrees = new ArrayList( count );
        for( int i = 0; i < count; ++ i ) {
            String value = serializer.readString();
            m_subtrees.add( value );
        }

        m_parentField = serializer.readString();

        count = serializer.readValue();
        m_parents = new ArrayList( count );
        for( int i = 0; i < count; ++ i ) {
            String value = serializer.readString();
            m_parents.add( value );
        }
    }

    /**
    * Copy Constructor. Copying is not supported and always throws.
    * @param toCopy The HierarchyOperator to copy
    * @throws UnsupportedOperationException always
    */
    HierarchyOperator( HierarchyOperator toCopy )
    {
        super( toCopy );
        m_subtreeField = toCopy.getSubtreeField();
        m_parentField = toCopy.getParentField();

        throw new UnsupportedOperationException( "" );
    }

    /*
    ** Access to m_subtreeField
    */
    public String getSubtreeField() {
        return m_subtreeField;
    }

    /*
    ** Access to m_parentField
    */
    public String getParentField() {
        return m_parentField;
    }

    /*
    ** Access to m_subtrees
    */
    public Collection getSubtrees()
    {
        return m_subtrees;
    }

    /*
    ** Access to m_parents
    */
    public Collection getParents()
    {
        return m_parents;
    }

    /*
    ** Create a copy of this object
    */
    public SearchOperator copy() {
        return new HierarchyOperator( this );
    }

    /*
    ** Save HierarchyOperator to the specified serialization stream
    ** @param serializer Serializer to write data to
    ** @throws IOException if writing data fails
    */
    void implementerSerialize( Serializer serializer ) throws IOException {
        // Write order must match the Serializer constructor: subtree field and values come before
        // parent field and values.
        serializer.writeString( m_subtreeField );

        serializer.writeValue( m_subtrees.size() );
        for( Iterator iter = m_subtrees.iterator(); iter.hasNext(); ) {
            // A non-String element fails here with ClassCastException.
            String value = (String)iter.next();
            serializer.writeString( value );
        }

        serializer.writeString( m_parentField );

        serializer.writeValue( m_parents.size() );
        for( Iterator iter = m_parents.iterator(); iter.hasNext(); ) {
            String value = (String)iter.next();
            serializer.writeString( value );
        }
    }


    char getImplementerFilterType() {
        return 'H';
    }


    /**
    * Compare this HierarchyOperator to another.
    * @param obj the other object to compare to.
    * @return If the two hierarchy operators are equal or not.
    */
    public boolean equals( Object obj )
    //=================================

    {
        if( !(obj instanceof HierarchyOperator) )
            return false;

        HierarchyOperator filter = (HierarchyOperator)obj;
        if( ! super.equals( obj ) )
            return false;

        // shortcut
        if( !m_subtreeField.equals( filter.m_subtreeField )
            || !m_parentField.equals( filter.m_parentField )
            || m_subtrees.size() != filter.m_subtrees.size()
            || m_parents.size() != filter.m_parents.size() )
            return false;


        // Fields and sizes were compared first, so these contains loops only run on same-size
        // collections. Value order is ignored: subtrees ["x","y"] equals ["y","x"].
        for( Iterator iter = m_subtrees.iterator(); iter.hasNext(); ) {
            String value = (String)iter.next();
            if( !filter.m_subtrees.contains( value ) )
                return false;
        }

        for( Iterator iter = filter.m_subtrees.iterator(); iter.hasNext(); ) {
            String value = (String)iter.next();
            if( !m_subtrees.contains( value ) )
                return false;
        }

        for( Iterator iter = m_parents.iterator(); iter.hasNext(); ) {
            String value = (String)iter.next();
            if( !filter.m_parents.contains( value ) )
                return false;
        }

        for( Iterator iter = filter.m_parents.iterator(); iter.hasNext(); ) {
            String value = (String)iter.next();
            if( !m_parents.contains( value ) )
                return false;
        }

        return true;
    }


    //=============================================================================
    public int hashCode() {
        // XOR keeps the hash independent of value order, matching equals. Subtree and parent
        // values share one accumulator, so a value adds the same bits whichever collection holds
        // it.
        int hashCode = super.hashCode() ^ m_subtreeField.hashCode() ^ m_parentField.hashCode();
        for( Iterator iter = new HashSet( m_subtrees ).iterator(); iter.hasNext(); ) {
            hashCode ^= iter.next().hashCode();
        }
        for( Iterator iter = new HashSet( m_parents ).iterator(); iter.hasNext(); ) {
            hashCode ^= iter.next().hashCode();
        }
        return hashCode;
    }


    /**
    * The String representation for this HierarchyOperator.
    * @return String representation of the HierarchyOperator
    */
    public String toString() {
        // Example: parents ["a","b"] under field "p" with no subtrees give "HierarchyOperator
        // parents (p) [{a},{b}] " followed by super.toString().
        StringBuffer output = new StringBuffer( "HierarchyOperator " );

        boolean first;
        // A section is left out when its collection is null or empty, and the bracketed field name
        // when it is null or empty. Parents print before subtrees, the reverse of the serialized
        // order.
        if( m_parents != null && m_parents.size() > 0 ) {
            output.append( "parents" );

            if( m_parentField != null && m_parentField.length() > 0 ) {
                output.append( " (" );
                output.append( m_parentField );
                output.append( ")" );
            }

            output.append( " [" );
            first = true;
            Iterator iter = m_parents.iterator();
            // first suppresses the comma before the first item only.
            while( iter.hasNext() ) {
                if( !first )
                    output.append( "," );
                output.append( "{" );
                output.append( iter.next() );
                output.append( "}" );
                first = false;
            }
            output.append( "] " );
        }

        if( m_subtrees != null && m_subtrees.size() > 0 ) {
            output.append( "subtrees" );

            if( m_subtreeField != null && m_subtreeField.length() > 0 ) {
                output.append( " (" );
                output.append( m_subtreeField );
                output.append( ")" );
            }

            output.append( " [" );
            first = true;
            Iterator iter = m_subtrees.iterator();
            while( iter.hasNext() )
            {
                if( !first )
                    output.append( "," );
                output.append( "{" );
                output.append( iter.next() );
                output.append( "}" );
                first = false;
            }
            output.append( "] " );
        }

        output.append( super.toString() );

        return output.toString();
    }

}
