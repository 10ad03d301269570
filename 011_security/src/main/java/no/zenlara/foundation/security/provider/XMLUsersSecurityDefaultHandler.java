/*
 * SAX handler that fills three caller-supplied maps (users, groups and grants) from a security XML
 * document. Each entry is a HashMap of attributes keyed by the lowercased name or ID. startElement
 * opens a buffer for the current USER, GROUP or GRANT and collects its nested GRANT_ACCESS,
 * permission and right children. endElement stores each finished buffer into its map. When the
 * closing security element arrives, dangling group and grant references raise
 * IllegalStateException, and reverse indexes are built: member names for each group, plus
 * USER_GRANTS and GROUP_GRANTS for each grant. This pass therefore needs security to close after
 * all users, groups and grants.
 */
package no.zenlara.foundation.security.provider;

import java.security.Permission;
import java.security.Permissions;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;

import no.zenlara.foundation.security.internal.GrantAccess;
import no.zenlara.foundation.security.internal.GroupGrant;
import no.zenlara.foundation.security.internal.PermissionFactory;
import no.zenlara.foundation.security.internal.PrincipalFactory;
import no.zenlara.foundation.security.internal.UserGrant;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

/**
 * Default handler for the XML file parsing.
 *
 *
 */
class XMLUsersSecurityDefaultHandler extends org.xml.sax.helpers.DefaultHandler {

    /**
     * Costly debug strings are built only after an isDebugEnabled check.
     */
    private static final Log LOGGER = LogFactory.getLog(XMLUsersSecurityDefaultHandler.class);

    /**
     * MEMBERSHIP, GRANT_ACCESS, PERMISSIONS and RIGHTS also serve as keys inside the attribute
     * maps. MEMBERSHIP holds a String[] of group IDs on users and of member names on groups.
     */
    private final static String USER = "USER";
    private final static String GROUP = "GROUP";
    private final static String MEMBERSHIP = "MEMBERSHIP";
    private final static String GRANT_ACCESS = "GRANT_ACCESS";
    private final static String GRANTS = "GRANTS";
    private final static String PERMISSIONS = "PERMISSIONS";
    private final static String RIGHTS = "RIGHTS";

    /**
     * Element names are compared with qname ignoring case, so <user> and <USER> are handled alike.
     */
    private final static String USER_ELEMENT = "USER";
    private final static String GROUP_ELEMENT = "GROUP";
    private final static String GRANT_ELEMENT = "GRANT";
    private final static String PRODUCT_GRANT_ELEMENT = "GRANT_ACCESS";
    /*******************/
    /* Members */
    /*******************/
    private java.util.Map m_groups = null;
    /**
     * The maps are filled in place and belong to the caller. Keys are lowercased, so "Alice" and
     * "alice" collide and the later element replaces the earlier one.
     */
    private java.util.Map m_users = null;
    private java.util.Map m_grants = null;

    /**
     * Per-element buffers: each is created in startElement and set back to null once endElement
     * has stored it.
     */
    private HashMap m_curUserAttributes;
    private HashMap m_curGroupAttributes;
    /**
     * Shared by USER and GROUP, so GRANT_ACCESS children go to whichever of the two opened most
     * recently.
     */
    private java.util.ArrayList m_curGrantAccess;
    private HashMap m_curGrantAttributes;
    /**
     * Permissions and rights gathered for the GRANT element currently open.
     */
    private Permissions m_curPermissions;
    private HashSet m_curRights;
    private int m_curObjType;

    /*******************/
    /* Constructors */
    /*******************/

    XMLUsersSecurityDefaultHandler( java.util.Map groups, java.util.Map users, java.util.Map grants ) {
        super();

        // The references are kept rather than copied, so the caller sees the results once parsing
        // returns.
        m_groups = groups;
        m_users = users;
        m_grants = grants;
    }

    /**
     * Dispatch uses only the qualified name and ignores the namespace and local name; unrecognised
     * elements are skipped.
     */
    public void startElement( String ns, String xmlName, String qname, Attributes attrs ) {

        if ( qname.compareToIgnoreCase( USER_ELEMENT ) == 0 ) { // user element
            m_curUserAttributes = new HashMap();
            // Raw values are stored as given, and a missing attribute becomes a null value in the
            // map.
            m_curUserAttributes.put( "NAME", getAttribute( attrs, "NAME" ) );
            m_curUserAttributes.put( "PASSWORD", getAttribute( attrs, "PASSWORD" ) );
            // Tokens are trimmed, so "admins, ops" yields "ops", which then passes the group
            // check.
            m_curUserAttributes.put( MEMBERSHIP, readTokenizedAttribute( getAttribute( attrs, MEMBERSHIP ) ) );
            // A fresh list per user keeps one user's GRANT_ACCESS children from leaking into the
            // next user or group.
            m_curGrantAccess = new java.util.ArrayList();
        } else if ( qname.compareToIgnoreCase( GROUP_ELEMENT ) == 0 ) { // group element
            m_curGroupAttributes = new HashMap();
            // ID becomes this group's key in m_groups when endElement stores it.
            m_curGroupAttributes.put( "ID", getAttribute( attrs, "ID" ) );
            m_curGroupAttributes.put( "SHORT_DESCRIPTION", getAttribute( attrs, "SHORT_DESCRIPTION" ) );
            m_curGroupAttributes.put( "LONG_DESCRIPTION", getAttribute( attrs, "LONG_DESCRIPTION" ) );
            m_curGrantAccess = new java.util.ArrayList();
        } else if(qname.compareToIgnoreCase( GRANT_ELEMENT ) == 0) { // Grant element
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuffer().append("XMLFile-Grant Element: id=").append(getAttribute(attrs, "ID")).append(", short_description=").append(getAttribute(attrs, "SHORT_DESCRIPTION")).toString());
            }
            m_curGrantAttributes = new HashMap();
            m_curGrantAttributes.put( "ID", getAttribute( attrs, "ID"));
            m_curGrantAttributes.put( "SHORT_DESCRIPTION", getAttribute( attrs, "SHORT_DESCRIPTION"));
            m_curGrantAttributes.put( "LONG_DESCRIPTION", getAttribute( attrs, "LONG_DESCRIPTION"));
            // New collections per GRANT mean its permission and right children accumulate only
            // into that grant.
            m_curPermissions = new Permissions();
            m_curRights = new HashSet();
        } else if(qname.compareToIgnoreCase(PRODUCT_GRANT_ELEMENT) == 0) { // Product Grant element
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuffer().append("XMLFile-Grant Access Element: ").append(getAttribute(attrs, "GRANTID")).append(": ").append(getAttribute(attrs, "EXPIRATION")).toString());
            }
            // GRANTID and EXPIRATION are kept as raw strings; whether the grant exists is checked
            // only when security closes.
            GrantAccess newGrant = new GrantAccess(getAttribute(attrs, "GRANTID"), getAttribute(attrs, "EXPIRATION"));
            m_curGrantAccess.add(newGrant);
        } else if (qname.compareToIgnoreCase("permission") == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuffer().append("XMLFile-Permission Element: ").append(getAttribute(attrs, "TYPE")).append(": ").append(getAttribute(attrs, "NAME")).append(", ").append(getAttribute(attrs, "ACTION")).toString());
            }
            Permission newPerm = PermissionFactory.createPermission(getAttribute(attrs, "TYPE"), getAttribute(attrs, "NAME"), getAttribute(attrs, "ACTION"));
            // A permission the factory cannot create is dropped without a log entry, unlike a
            // right, which logs a warning.
            if (newPerm != null) {
                m_curPermissions.add(newPerm);
            }
        } else if (qname.compareToIgnoreCase("right") == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuffer().append("XMLFile-Right Element: ").append(getAttribute(attrs, "TYPE")).append(": ").append(getAttribute(attrs, "NAME")).append(", ").append(getAttribute(attrs, "QUALIFIER")).toString());
            }
            Principal newPrin = PrincipalFactory.createPrincipal(getAttribute(attrs, "TYPE"), getAttribute(attrs, "NAME"), getAttribute(attrs, "QUALIFIER"));
            if (newPrin != null) {
                // Rights go into a HashSet, so equal principals within one grant are stored only
                // once.
                m_curRights.add(newPrin);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(new StringBuffer().append("Rights: ").append(m_curRights).toString());
                }

            } else {
                LOGGER.warn("Unable to instantiate Right");
            }
        }
    }

    public void endElement( String ns, String xmlName, String qname ) {
        if ( qname.compareToIgnoreCase( USER_ELEMENT ) == 0 ) { // user element
            // The null check makes a closing tag with no matching opening tag do nothing.
            if ( m_curUserAttributes != null ) {
                m_curUserAttributes.put( GRANT_ACCESS, m_curGrantAccess );
                // Keyed by lowercased NAME while the stored map keeps the original case; for
                // example "Alice" is stored under "alice".
                m_users.put( ((String)m_curUserAttributes.get( "NAME" )).toLowerCase(), m_curUserAttributes );
                m_curUserAttributes = null;
                m_curGrantAccess = null;
            }
        } else if ( qname.compareToIgnoreCase( GROUP_ELEMENT ) == 0 ) { // group element
            if ( m_curGroupAttributes != null ) {
                m_curGroupAttributes.put( GRANT_ACCESS, m_curGrantAccess );
                m_groups.put( ((String)m_curGroupAttributes.get( "ID" )).toLowerCase(), m_curGroupAttributes  );
                m_curGroupAttributes = null;
                m_curGrantAccess = null;
            }
        } else if (qname.compareToIgnoreCase(GRANT_ELEMENT) == 0) { // grant element
            if (m_curGrantAttributes != null) {
                // The grant map ends up holding its Permissions under PERMISSIONS and its set of
                // Principals under RIGHTS.
                m_curGrantAttributes.put(PERMISSIONS, m_curPermissions);
                m_curGrantAttributes.put(RIGHTS, m_curRights);
                m_grants.put(((String)m_curGrantAttributes.get( "ID")).toLowerCase(), m_curGrantAttributes);
                m_curGrantAttributes = null;
                m_curPermissions = null;
                m_curRights = null;
            }
        } else if ( qname.compareToIgnoreCase( "security" ) == 0 ) { // security element
            // Processing users
            java.util.Iterator users = m_users.values().iterator();
            while ( users.hasNext() ) {
                java.util.Map user = (java.util.Map)users.next();
                // Never null, because readTokenizedAttribute returns an empty array when
                // MEMBERSHIP is missing.
                String[] memberships = (String[])user.get( MEMBERSHIP );
                for ( int i = 0; i < memberships.length; ++i ) {
                    // Lowercasing matches the group keys, so a membership of "Admins" finds group
                    // ID "admins".
                    if ( m_groups.containsKey( memberships[i].toLowerCase() ) == false ) {
                        // The exception propagates out of the SAX parse, leaving the maps as
                        // filled up to this point.
                        throw new IllegalStateException( "User \"" + user.get("NAME") + "\" is a member of a non-existing group \"" + memberships[i] + "\"" );
                    }
                }
                // Validate grant access
                Object[] grants = ((java.util.ArrayList)user.get( GRANT_ACCESS )).toArray();
                // Grant references are checked the same way, case-insensitively against the
                // lowercased grant keys.
                for ( int i = 0; i < grants.length; ++i ) {
                    String grant = ((GrantAccess)grants[i]).getGrantID();
                    if ( m_grants.containsKey( grant.toLowerCase() ) == false ) {
                        throw new IllegalStateException( "User \"" + user.get("NAME") + "\" has grant access to a non-existing grant \"" + grant + "\"" );
                    }
                }
            }
            // Processing groups
            java.util.Iterator glist = m_groups.values().iterator();
            while ( glist.hasNext() ) {
                // Validate grant access
                java.util.Map group = (java.util.Map)glist.next();
                Object[] grants = ((java.util.ArrayList)group.get( GRANT_ACCESS )).toArray();
                for ( int i = 0; i < grants.length; ++i ) {
                    String grant = ((GrantAccess)grants[i]).getGrantID();
                    if ( m_grants.containsKey( grant.toLowerCase() ) == false ) {
                        throw new IllegalStateException( "Group \"" + group.get("ID") + "\" has grant access to a non-existing grant \"" + grant + "\"" );
                    }
                }
                // Builds the member list by scanning every user's memberships, so the cost grows
                // with groups × users × memberships.
                java.util.ArrayList members = new java.util.ArrayList();
                String groupID = ((String)group.get("ID")).toLowerCase();
                users = m_users.values().iterator();
                while ( users.hasNext() ) {
                    java.util.Map user = (java.util.Map)users.next();
                    String[] memberships = (String[])user.get( MEMBERSHIP );
                    for ( int i = 0; i < memberships.length; ++i ) {
                        // A user who lists the same group twice (for example "ops, OPS") is added
                        // twice.
                        if ( memberships[i].compareToIgnoreCase( groupID ) == 0 ) {
                            // Member names keep the case of the user's NAME attribute.
                            members.add( user.get( "NAME" ) );
                        }
                    }
                }
                // Assign membership to list
                Object[] membersObj = members.toArray();
                // Copies the names into a String[] so that a group's MEMBERSHIP has the same type
                // as a user's.
                String[] membersStr = new String[ members.size() ];
                for ( int i = 0; i < membersStr.length; ++i ) {
                    membersStr[i] = (String)membersObj[i];
                }
                // Groups get a MEMBERSHIP entry only here; before this pass their maps have no
                // MEMBERSHIP key.
                group.put( MEMBERSHIP, membersStr );
            }

            // processing product grants
            java.util.Iterator productGrantIter = m_grants.values().iterator();
            while(productGrantIter.hasNext()) {
                java.util.Map productGrant = (java.util.Map)productGrantIter.next();
                String productGrantID = ((String)productGrant.get("ID")).toLowerCase();
                java.util.ArrayList userGrants = new java.util.ArrayList();
                users = m_users.values().iterator();
                while(users.hasNext()) {
                    java.util.Map user = (java.util.Map)users.next();
                    Object[] userProdGrants = ((java.util.ArrayList)user.get(GRANT_ACCESS)).toArray();
                    if(userProdGrants != null) {
                        for(int i = 0; i < userProdGrants.length; i++) {
                            GrantAccess pg = (GrantAccess)userProdGrants[i];
                            // Matches ignoring case and carries that reference's own expiration
                            // string.
                            if(productGrantID.toLowerCase().compareToIgnoreCase(pg.getGrantID()) == 0) {
                                // One UserGrant per matching reference, so a user who references a
                                // grant twice appears twice.
                                UserGrant newUserGrant = new UserGrant((String)user.get("NAME"), pg.getExpiration());
                                userGrants.add(newUserGrant);
                            }
                        }
                    }
                }
                // The list is stored even when empty, so USER_GRANTS is present on every grant.
                productGrant.put("USER_GRANTS", userGrants);

                java.util.ArrayList groupGrants = new java.util.ArrayList();
                glist = m_groups.values().iterator();
                while(glist.hasNext()) {
                    java.util.Map groupData = (java.util.Map)glist.next();
                    Object[] groupProdGrants = ((java.util.ArrayList)groupData.get(GRANT_ACCESS)).toArray();
                    if(groupProdGrants != null) {
                        for(int i = 0; i < groupProdGrants.length; i++) {
                            GrantAccess pg = (GrantAccess)groupProdGrants[i];
                            if(productGrantID.toLowerCase().compareToIgnoreCase(pg.getGrantID()) == 0) {
                                // GroupGrant records the group ID as written in the XML, not the
                                // lowercased key.
                                GroupGrant newGroupGrant = new GroupGrant((String)groupData.get("ID"), pg.getExpiration());
                                groupGrants.add(newGroupGrant);
                            }
                        }
                    }
                }
                // GROUP_GRANTS is likewise always present, possibly as an empty list.
                productGrant.put("GROUP_GRANTS", groupGrants);
            }
        }
    }

    /*******************/
    /* Helper functions */
    /*******************/

    private String[] readTokenizedAttribute( String value ) {
        // A missing attribute yields an empty array, so the security pass can loop without null
        // checks.
        if(value == null) {
            LOGGER.debug("readTokenizedAttribute - no value to tokenize");
            return new String[0];
        }

        // Splits on commas only; StringTokenizer skips empty tokens, so "a,,b" yields two entries,
        // and trim() removes the spaces left around them.
        java.util.StringTokenizer membersTokenizer = new java.util.StringTokenizer( value, "," );

        // The array is sized from countTokens() before any token is consumed, so the loop fills it
        // exactly.
        String[] members = new String[ membersTokenizer.countTokens() ];
        for ( int i = 0; membersTokenizer.hasMoreTokens(); ++i ) {
            members[i] = membersTokenizer.nextToken().trim();
        }

        return members;
    }

    private String getAttribute( Attributes attrs, String name ) {

        // Lookup order: exact name, then all-lowercase, then all-uppercase; for example "NAME"
        // finds either name= or NAME=.
        int index = attrs.getIndex( name );

        if ( index != -1 ) {
            return attrs.getValue( index );
        } else if ( (index = attrs.getIndex( name.toLowerCase() ) ) != -1 ) {
            return attrs.getValue( index );
        }
        else if ( (index = attrs.getIndex( name.toUpperCase() ) ) != -1 ) {
            return attrs.getValue( index );
        }

        // now for names which are matched disregarding the case.

        for ( int i = 0, size = attrs.getLength(); i < size; ++i ) {
            // Fallback scan compares each attribute's qualified name and then its local name,
            // ignoring case, so mixed case such as "Name" also matches. The first match in
            // attribute order wins.
            if ( attrs.getQName( i ).compareToIgnoreCase( name ) == 0 ) {
                return attrs.getValue( i );
            } else if ( attrs.getLocalName( i ).compareToIgnoreCase( name ) == 0 ) {
                return attrs.getValue( i );
            }
        }

        if ( LOGGER.isDebugEnabled() ) {
            StringBuffer msg = new StringBuffer();
            msg.append( "Unable to find \"" );
            msg.append( name );
            msg.append( "\" in attributes. (" );
            msg.append( attrs );
            msg.append( ")" );

            LOGGER.debug( msg.toString() );
        }

        // Absence is reported only at debug level, and callers store the null as the attribute's
        // value.
        return null;
    }



}
