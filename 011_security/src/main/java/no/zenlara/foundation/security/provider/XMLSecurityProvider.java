package no.zenlara.foundation.security.provider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Permission;
import java.security.Permissions;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.zenlara.foundation.security.IRight;
import no.zenlara.foundation.security.administration.UnknownSecurityObjectException;
import no.zenlara.foundation.security.internal.GrantAccess;
import no.zenlara.foundation.security.internal.GroupGrant;
import no.zenlara.foundation.security.internal.IGenericSecurityAdminProvider;
import no.zenlara.foundation.security.internal.IGenericUsernamePasswordAuthenticator;
import no.zenlara.foundation.security.internal.UserGrant;
import no.zenlara.foundation.security.rights.GroupMembership;
import no.zenlara.foundation.security.rights.IGroupMembership;
import no.zenlara.foundation.security.rights.IValuePrincipal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.xml.sax.SAXException;

/**
 * <p>This class is a user/product/group repository that reads in information stored in an xml file.  Data is read in from an xml file and stored in
 * multiple HashMaps for quick reference.  The security provider loads data from the xml file lazily.  A modification timestamp check is done against
 * the xml file and if the file modification date is beyond the instance's load time, it will be reloaded.</p>
 */
@SuppressWarnings("unchecked")
public class XMLSecurityProvider implements IGenericUsernamePasswordAuthenticator, IPermissionDecorator,
                                            IPrincipalDecorator, IGenericSecurityAdminProvider, InitializingBean {
   private final static Log LOGGER = LogFactory.getLog(XMLSecurityProvider.class);

   // Configuration options
   private boolean m_initialized = false;
   private String m_xmlUsersFilename = "XMLUsers.xml";
   private boolean m_validateXML = false;
   private boolean m_usedForAuthentication = true;
   // XMLUsers.xml data
   private long m_lastModified = 0;
   private HashMap m_groups = null;
   private HashMap m_users = null;
   private HashMap m_grants = null;

   /**
    * This property identifies the xml user/group/permission repository file inside of the classpath.
    * @param filename class path relative filename of the user repository xml file that you wish to use.
    */
   public void setXmlUsersFilename(String filename) {
      m_xmlUsersFilename = filename;
   }

   /**
    * This property specifies if the xml processor is to validate the xml file.<br>Default value is false.
    * @param validate string representation of boolean that specifies if the validation of the xml file should occur.  Value should either be true or false.
    */
   public void setXmlValidation(String validate) {
      m_validateXML = (new Boolean(validate)).booleanValue();
   }

   /**
    * This property specifies if a particular instance of the XMLSecurityProvider should allow you to
    * authenticate against your users.  Certain Operations may only be allowed if this property is set to
    * true.
    */
   public void setUsedForAuthentication(String used) {
      m_usedForAuthentication = (new Boolean(used)).booleanValue();
   }

   /**
    * This method makes sure that the xml data file exists within the classpath.
    */
   public void afterPropertiesSet() {
      // Get URI for configuration file
      URI configDataURI = getFileURI();

      // Make sure that the file exists
      if (configDataURI == null) {
         m_initialized = false;
         throw new IllegalStateException("Unable to load security information.  The file \"" + m_xmlUsersFilename + "\" can not be found in the classpath.");
      }
      else {
         File file = new File(configDataURI);
         if (file.exists())
            m_initialized = true;
         else {
            m_initialized = false;
            throw new IllegalStateException("Unable to load security information.  The file \"" + file.getAbsolutePath() + "\" does not exist.");
         }
      }
   }

   /**
    * This method checks the users repository file to see if the data matches a username and password.
    * @param username name of the user that you wish to check.
    * @param password password for the user that you wish to check.
    * @return boolean value indicating if this is a valid username/password pair.
    */
   public boolean authenticateUser(String username, char[] password) {
      // Make sure we are allowed to check for valid authentication.
      if (!m_usedForAuthentication)
         throw new IllegalStateException("Configuration does not support authenticate.  See usedForAuthentication property for more information.");

      // Get users hashmap from within a sync on this, since the configuration may be replaced when the file is reloaded.
      Map users;
      synchronized(this) {
         getConfiguration();
         users = m_users;
      }

      LOGGER.debug("authenticateUser - start");

      // check users
      if (users.containsKey(username.toLowerCase())) {
         LOGGER.debug("authenticateUser - getting user.");

         // Get the password and do the actual authentication
         Map userSettings = (Map) users.get(username.toLowerCase());
         char[] userPassword = ((String) userSettings.get("PASSWORD")).toCharArray();
         boolean success = false;

         if (LOGGER.isDebugEnabled())
            LOGGER.debug("authenticateUser - checking passsword lengths (" + userPassword.length + "|" + password.length + ")");

         if (userPassword.length == password.length) {
            LOGGER.debug("authenticateUser - checking passsword characters");

            boolean matches = true;
            for (int i = 0; i < userPassword.length; i++) {
               if (userPassword[i] != password[i]) {
                  matches = false;
                  break;
               }
            }

            if (matches) {
               LOGGER.debug("authenticateUser - password matches");
               success = true;
            }
         }

         // Clear password data from memory.
         for (int i = 0; i < userPassword.length; i++)
            userPassword[i] = ' ';
         return success;
      }
      else
         return false;
   }

   /**
    * This method grabs all of the users information and adds to the permissions given to them by all of the grants they have access to and are valid.
    * Together with this information, they get any permissions that are given to all of the groups that they belong to.  This process is exclusive so
    * that it only adds information that you have now but doesn't look to remove any information that you no longer are allowed to access.
    * @param subject subject to store the permission information in.
    * @param permissions Permissions object to hold the permissions while they are being added.
    * @return Date object to hold the earliest permission grant expiration.
    */
   public Date addPermission(ISubject subject, Permissions permissions) {
      if (!m_initialized)
         throw new IllegalStateException("You must call afterPropertiesSet first.");

      String username = subject.getUserID();

      // Get users, groups, and grants hashmaps from within a sync on this, since the configuration may be replaced when the file is reloaded.
      Map groups;
      Map users;
      Map grants;
      synchronized(this) {
         getConfiguration();
         groups = m_groups;
         users = m_users;
         grants = m_grants;
      }

      Date now = new Date();
      ArrayList alreadyAddedGrants = new ArrayList();
      ArrayList additionalExternalGroupsToProcess = new ArrayList();
      Date ret = null;

      // Make sure that the user exists before processing data for them
      if (m_users.containsKey(username.toLowerCase())) {

         //  Get all of the user's specific grants.
         Map userSettings = (Map) users.get(username.toLowerCase());
         Object[] userGrantAccess = ((ArrayList) userSettings.get("GRANT_ACCESS")).toArray();
         for (int i = 0; i < userGrantAccess.length; i++) {
            // Add in each calculated permission
            String grantID = ((GrantAccess) userGrantAccess[i]).getGrantID();

            // Get grant from list of grants and add in each permission that isn't expired.
            Map grantSettings = (Map) grants.get(grantID.toLowerCase());
            if (LOGGER.isDebugEnabled())
               LOGGER.debug("Attempting to get product settings from user: " + grantID + " - " + grantSettings);

            ret = internalAddPermissions(grantSettings, ((GrantAccess) userGrantAccess[i]).getExpiration(), now, ret, permissions);
         }

         // Get any permission information from the groups that the processed user is a member of.
         String[] membership = (String[]) userSettings.get("MEMBERSHIP");
         for (int j = 0; j < membership.length; j++) {
            // Get the group list
            Map groupSettings = (Map) groups.get(membership[j].toLowerCase());
            Object[] groupGrantAccess = ((ArrayList) groupSettings.get("GRANT_ACCESS")).toArray();
            for (int i = 0; i < groupGrantAccess.length; i++) {
               String grantID = ((GrantAccess) groupGrantAccess[i]).getGrantID();

               if (LOGGER.isDebugEnabled())
                  LOGGER.debug("Attempting to get product settings for \"" + grantID + "\" for group \"" + membership[j] + "\"");

               if (!alreadyAddedGrants.contains(grantID.toLowerCase())) {
                  // Get grant from list of grants and add in each permission that isn't expired.
                  Map grantSettings = (Map) grants.get(grantID.toLowerCase());
                  if (LOGGER.isDebugEnabled())
                     LOGGER.debug("Grant Settings: " + grantID + " - " + grantSettings);

                  // If this is a new permission, add it in.
                  ret = internalAddPermissions(grantSettings, ((GrantAccess) groupGrantAccess[i]).getExpiration(), now, ret, permissions);

                  // Add this grant to the already processed grants.
                  alreadyAddedGrants.add(grantID.toLowerCase());
               }
            }
         }

         // Get the list of group memberships that this user does not belong to but should for the aggregation of grants.
         Iterator otherGroupMembershipIter = subject.getPrincipals().iterator();
         while (otherGroupMembershipIter.hasNext()) {
            Principal curPrin = (Principal) otherGroupMembershipIter.next();
            if (curPrin instanceof IGroupMembership) {
               IGroupMembership additionGroupMembership = (IGroupMembership) curPrin;

               // See if this group shows up in our group list.  If it does, we need to see it isn't already in our list and continue processing.
               String additionalExternalGroupToProcessID = resolveGroupID(groups, additionGroupMembership.getGroupName().toLowerCase());
               if (additionalExternalGroupToProcessID != null) {
                  boolean userAlreadyBelongsToGroup = false;

                  // Make sure the user doesn't already belong to this group
                  for (int j = 0; j < membership.length; j++) {
                     if (membership[j].equalsIgnoreCase(additionalExternalGroupToProcessID)) {
                        userAlreadyBelongsToGroup = true;
                        break;
                     }
                  }

                  // If the user doesn't belong to this group and we havn't already detected this group in our additional group list,
                  // add this group into our additional group list to get the grants from.
                  if (!userAlreadyBelongsToGroup && !additionalExternalGroupsToProcess.contains(additionalExternalGroupToProcessID))
                     additionalExternalGroupsToProcess.add(additionalExternalGroupToProcessID);
               }
            }
         }
      }
      else {
         // Find the group information for additional groups in our group list:
         Iterator otherGroupMembershipIter = subject.getPrincipals().iterator();
         while (otherGroupMembershipIter.hasNext()) {
            Principal curPrin = (Principal) otherGroupMembershipIter.next();
            if (curPrin instanceof IGroupMembership) {
               IGroupMembership additionGroupMembership = (IGroupMembership) curPrin;
               String additionalExternalGroupToProcessID = resolveGroupID(groups, additionGroupMembership.getGroupName().toLowerCase());
               if (additionalExternalGroupToProcessID != null) {
                  if (LOGGER.isDebugEnabled())
                     LOGGER.debug("Group \"" + additionGroupMembership.getGroupName() + "\" exists.");

                  if (!additionalExternalGroupsToProcess.contains(additionalExternalGroupToProcessID))
                     additionalExternalGroupsToProcess.add(additionalExternalGroupToProcessID);
               }
            }
         }
      }

      // Get all of the information from all of the other groups we detected and add any new information.
      for (int i = 0; i < additionalExternalGroupsToProcess.size(); i++) {
         String curGroupID = (String) additionalExternalGroupsToProcess.get(i);
         Map groupSettings = (Map) groups.get(curGroupID.toLowerCase());
         Object[] groupGrantAccess = ((ArrayList) groupSettings.get("GRANT_ACCESS")).toArray();
         for (int j = 0; j < groupGrantAccess.length; j++) {
            String grantID = ((GrantAccess) groupGrantAccess[j]).getGrantID();
            if (LOGGER.isDebugEnabled())
               LOGGER.debug("Attempting to get product settings for \"" + grantID + "\" for group \"" + curGroupID + "\"");

            if (!alreadyAddedGrants.contains(grantID.toLowerCase())) {
               // Get grant from list of grants and add in each permission that isn't expired.
               Map grantSettings = (Map) grants.get(grantID.toLowerCase());
               if (LOGGER.isDebugEnabled())
                  LOGGER.debug("Grant Settings: " + grantID + " - " + grantSettings);

               // If this is a new permission, add it in.
               ret = internalAddPermissions(grantSettings, ((GrantAccess) groupGrantAccess[j]).getExpiration(), now, ret, permissions);

               // Add this grant to the already processed grants.
               alreadyAddedGrants.add(grantID.toLowerCase());
            }
         }
      }

      return ret;
   }

   /**
    * This method grabs all of the users information and adds to the rights given to them by all of the grants they have access to and are valid.
    * Together with this information, they get any rights that are given to all of the groups that they belong to.  This process is exclusive so
    * that it only adds information that you have now but doesn't look to remove any information that you no longer are allowed to access.
    * @param subject subject to store the rights information in.
    * @param principals Set to hold the rights while they are being added.
    * @return Date object to hold the earliest right grant expiration.
    */
   public Date addPrincipals(ISubject subject, Set principals) {
      if (!m_initialized)
         throw new IllegalStateException("You must call afterPropertiesSet first.");

      String username = subject.getUserID();

      // Get users, groups, and grants hashmaps from within a sync on this, since the configuration may be replaced when the file is reloaded.
      Map groups;
      Map users;
      Map grants;
      synchronized(this) {
         getConfiguration();
         groups = m_groups;
         users = m_users;
         grants = m_grants;
      }

      Date now = new Date();
      // Get initial array list of grant ids that have been added
      ArrayList alreadyAddedGrants = new ArrayList();
      Date ret = null;
      ArrayList additionalExternalGroupsToProcess = new ArrayList();

      // Make sure that the user exists before processing data for them
      if (m_users.containsKey(username.toLowerCase())) {
         //  Get all of the user's specific grants.
         Map userSettings = (Map) users.get(username.toLowerCase());
         Object[] userGrantAccess = ((ArrayList) userSettings.get("GRANT_ACCESS")).toArray();
         for (int i = 0; i < userGrantAccess.length; i++) {
            String grantID = ((GrantAccess) userGrantAccess[i]).getGrantID();

            // Get grant from list of grants and add in each right.
            Map grantSettings = (Map) grants.get(grantID.toLowerCase());
            ret = internalAddPrincipals(grantSettings, ((GrantAccess) userGrantAccess[i]).getExpiration(), now, ret, principals);
         }

         // Get any right information from the groups that the processed user is a member of.
         String[] membership = (String[]) userSettings.get("MEMBERSHIP");
         for (int j = 0; j < membership.length; j++) {
            // Get the group list
            Map groupSettings = (Map) groups.get(membership[j].toLowerCase());
            principals.add(new GroupMembership((String) groupSettings.get("SHORT_DESCRIPTION"), this.getClass().getName()));
            Object[] groupGrantAccess = ((ArrayList) groupSettings.get("GRANT_ACCESS")).toArray();
            for (int i = 0; i < groupGrantAccess.length; i++) {
               String grantID = ((GrantAccess) groupGrantAccess[i]).getGrantID();

               if (LOGGER.isDebugEnabled())
                  LOGGER.debug("Attempting to get product settings for \"" + grantID + "\" for group \"" + membership[j] + "\"");

               if (!alreadyAddedGrants.contains(grantID.toLowerCase())) {
                  // Get grant from list of grants and add in each permission that isn't expired.
                  Map grantSettings = (Map) grants.get(grantID.toLowerCase());
                  if (LOGGER.isDebugEnabled())
                     LOGGER.debug("Grant Settings: " + grantID + " - " + grantSettings);

                  // If this is a new permission, add it in.
                  ret = internalAddPrincipals(grantSettings, ((GrantAccess) groupGrantAccess[i]).getExpiration(), now, ret, principals);

                  // Add this grant to the already processed grants.
                  alreadyAddedGrants.add(grantID.toLowerCase());
               }
            }
         }

         // Get the list of group memberships that this user does not belong to but should for the aggregation of grants.
         Iterator otherGroupMembershipIter = principals.iterator();
         while (otherGroupMembershipIter.hasNext()) {
            // Get the string of the intersection
            Principal curPrin = (Principal) otherGroupMembershipIter.next();
            if (curPrin instanceof IGroupMembership) {
               String additionGroup = ((IGroupMembership) curPrin).getGroupName().toLowerCase();

               // See if this intersection is one of our groups.  If it is, we need to see it isn't already in our list and continue processing
               String additionalExternalGroupToProcessID = resolveGroupID(groups, additionGroup);

               // Fall back to the group id itself
               if (additionalExternalGroupToProcessID == null) {
                  if (groups.containsKey(additionGroup))
                     additionalExternalGroupToProcessID = additionGroup;
               }

               if (additionalExternalGroupToProcessID != null) {
                  boolean userAlreadyBelongsToGroup = false;

                  // Make sure the user doesn't already belong to this group
                  for (int j = 0; j < membership.length; j++) {
                     if (membership[j].equalsIgnoreCase(additionalExternalGroupToProcessID)) {
                        userAlreadyBelongsToGroup = true;
                        break;
                     }
                  }

                  // If the user doesn't belong to this group and we havn't already detected this group in our additional group list,
                  // add this group into our additional group list to get the grants from.
                  if (!userAlreadyBelongsToGroup && !additionalExternalGroupsToProcess.contains(additionalExternalGroupToProcessID))
                     additionalExternalGroupsToProcess.add(additionalExternalGroupToProcessID);
               }
            }
         }
      }
      else {
         LOGGER.debug("Unknown user so reading group information.");

         // Find the group information for additional groups in our group list:
         Iterator otherGroupMembershipIter = principals.iterator();
         while (otherGroupMembershipIter.hasNext()) {
            // Get the string of the intersection
            Principal curPrin = (Principal) otherGroupMembershipIter.next();
            if (curPrin instanceof IGroupMembership) {
               IGroupMembership additionGroupMembership = (IGroupMembership) curPrin;
               String additionGroup = additionGroupMembership.getGroupName().toLowerCase();

               if (LOGGER.isDebugEnabled())
                  LOGGER.debug("User is a member of \"" + additionGroupMembership.getGroupName() + "\"");

               // See if this intersection is one of our groups.  If it is, we need to see it isn't already in our list and continue processing
               String additionalExternalGroupToProcessID = resolveGroupID(groups, additionGroup);

               // Fall back to the group id itself
               if (additionalExternalGroupToProcessID == null) {
                  if (groups.containsKey(additionGroup))
                     additionalExternalGroupToProcessID = additionGroup;
               }

               if (additionalExternalGroupToProcessID != null) {
                  if (LOGGER.isDebugEnabled())
                     LOGGER.debug("Group \"" + additionGroupMembership.getGroupName() + "\" exists.");

                  if (!additionalExternalGroupsToProcess.contains(additionalExternalGroupToProcessID))
                     additionalExternalGroupsToProcess.add(additionalExternalGroupToProcessID);
               }
            }
         }
      }

      // Only mess with all of the other group info if there are additional groups that need to be processed
      if (additionalExternalGroupsToProcess.size() > 0) {
         // Get the array version of the groups to process
         Object[] groupNames = additionalExternalGroupsToProcess.toArray();

         // Get all of the information from all of the other groups we detected and add any new information.
         for (int i = 0; i < groupNames.length; i++) {
            // Get the group list
            Map groupSettings = (Map) groups.get(groupNames[i]);
            Object[] groupGrantAccess = ((ArrayList) groupSettings.get("GRANT_ACCESS")).toArray();
            for (int j = 0; j < groupGrantAccess.length; j++) {
               String grantID = ((GrantAccess) groupGrantAccess[j]).getGrantID();
               if (LOGGER.isDebugEnabled())
                  LOGGER.debug("Attempting to get product settings for \"" + grantID + "\" for group \"" + groupNames[i] + "\"");

               if (!alreadyAddedGrants.contains(grantID.toLowerCase())) {
                  // Get grant from list of grants and add in each permission that isn't expired.
                  Map grantSettings = (Map) grants.get(grantID.toLowerCase());
                  if (LOGGER.isDebugEnabled())
                     LOGGER.debug("Grant Settings: " + grantID + " - " + grantSettings);

                  // If this is a new right, add it in.
                  ret = internalAddPrincipals(grantSettings, ((GrantAccess) groupGrantAccess[j]).getExpiration(), now, ret, principals);

                  // Add this grant to the already processed grants.
                  alreadyAddedGrants.add(grantID.toLowerCase());
               }
            }
         }
      }

      return ret;
   }

   /**
    * This method returns the list of users in the repository.
    * @return String array representation of different users in the repository
    */
   public String[] getUserList() {
      // Read the users hashmap's keys from within a sync on this, since the configuration may be replaced when the file is reloaded.
      Object[] userObjs;
      synchronized(this) {
         getConfiguration();
         // Get master list of users we have and convert to String array for return
         userObjs = m_users.keySet().toArray();
      }

      String[] ret = new String[userObjs.length];
      for (int i = 0; i < ret.length; i++)
         ret[i] = (String) userObjs[i];
      return ret;
   }

   /**
    * This method creates a user given a list of parameters, but only if membership and grants are currently held in the system.
    * @param username username of the user you wish to create.
    * @param password password of the user.
    * @param groupMemberships the group membership for the user.
    * @param grantAccess list of grants to give the new user.
    */
   public void createNewUser(String username, String password, String[] groupMemberships, GrantAccess[] grantAccess) {
      // Get all of the users and add a new one into the list
      synchronized(this) {
         getConfiguration();

         // Check to see if the user exists
         if (m_users.containsKey(username.toLowerCase()))
            throw new IllegalStateException("\"" + username + "\" already exists.");

         // Compute valid membership list (only group ids that exist)
         int numValidGroups = 0;
         for (int i = 0; i < groupMemberships.length; i++) {
            if (m_groups.containsKey(groupMemberships[i].toLowerCase()))
               numValidGroups++;
         }
         String[] validGroupMemberships = new String[numValidGroups];
         int curValidGroupIndex = 0;
         for (int i = 0; i < groupMemberships.length; i++) {
            if (m_groups.containsKey(groupMemberships[i].toLowerCase()))
               validGroupMemberships[curValidGroupIndex++] = groupMemberships[i].toLowerCase();
         }

         // Compute valid grants list (only grant ids that exist)
         ArrayList grantAccessList = new ArrayList();
         for (int i = 0; i < grantAccess.length; i++) {
            if (m_grants.containsKey(grantAccess[i].getGrantID().toLowerCase()))
               grantAccessList.add(grantAccess[i]);
         }

         // Add user to user list
         HashMap newUser = new HashMap();
         newUser.put("NAME", username.toLowerCase());
         newUser.put("PASSWORD", (password == null) ? "" : password);
         newUser.put("MEMBERSHIP", validGroupMemberships);
         newUser.put("GRANT_ACCESS", new ArrayList());
         m_users.put(username.toLowerCase(), newUser);
         for (int i = 0; i < validGroupMemberships.length; i++)
            internalAddUserToGroup(username.toLowerCase(), validGroupMemberships[i]);
         for (int i = 0; i < grantAccessList.size(); i++)
            internalGrantUserAccessTo(username.toLowerCase(), ((GrantAccess) grantAccessList.get(i)).getGrantID().toLowerCase(), ((GrantAccess) grantAccessList.get(i)).getExpiration());

         // Save file changes
         setConfiguration();
      }
   }

   /**
    * This method returns a String array of all of the groups that the user is a member of.
    * @param username username of the user to get the group membership to.
    * @throws UnknownSecurityObjectException This exception is thrown if the user can't be found in the repository.
    * @return String array of all of the groups that the user is a member of.
    */
   public String[] getUserMembership(String username) throws UnknownSecurityObjectException {
      // This will throw an exception if they don't exist
      Map userSettings = getUserSettings(username);
      String[] ret = (String[]) userSettings.get("MEMBERSHIP");
      if (ret == null)
         ret = new String[0];
      return ret;
   }

   /**
    * This method returns a list of all of the grants that the user is associated to.
    * @param username username of the user to get the grant access to.
    * @throws UnknownSecurityObjectException This exception is thrown if the user can't be found in the repository.
    * @return list of all of the grants to which the user has access.
    */
   public GrantAccess[] getUserGrants(String username) throws UnknownSecurityObjectException {
      // This will throw an exception if they don't exist
      Map userSettings = getUserSettings(username);
      ArrayList grantAccess = (ArrayList) userSettings.get("GRANT_ACCESS");
      if (grantAccess == null)
         return new GrantAccess[0];
      else {
         Object[] grants = grantAccess.toArray();
         GrantAccess[] ret = new GrantAccess[grants.length];
         for (int i = 0; i < ret.length; i++)
            ret[i] = (GrantAccess) grants[i];
         return ret;
      }
   }

   /**
    * This method determines if this user security provider can change custom users passwords.
    * @return true or false value indicating if this provider can set user passwords.
    */
   public boolean canChangePassword() {
      return m_usedForAuthentication;
   }

   /**
    * This method set the password for a user.
    * @param username username of the user that you wish to change the password for.
    * @param password new password that you wish to set for the user.
    * @throws UnknownSecurityObjectException This exception is thrown if the user can't be found in the repository.
    */
   public void setUserPassword(String username, String password) throws UnknownSecurityObjectException {
      // Check if this instance supports changing password
      if (!m_usedForAuthentication)
         throw new IllegalStateException("Configuration does not support password changes.");

      // Get all of the users and change the specific one's password
      synchronized(this) {
         getConfiguration();

         // Get the user information
         Map userSettings = (Map) m_users.get(username.toLowerCase());
         if (userSettings == null)
            throw new UnknownSecurityObjectException("User \"" + username + "\" does not exist.");
         userSettings.remove("PASSWORD");
         userSettings.put("PASSWORD", (password == null) ? "" : password);

         // Save file changes
         setConfiguration();
      }
   }

   /**
    * This method sets a user to be a member of a group.
    * @param username username of the user you wish to give group membership to.
    * @param groupID group id of the group you wish to give user group membership to.
    * @throws UnknownSecurityObjectException This exception is thrown if the user or the group can't be found in the repository.
    */
   public void addUserToGroup(String username, String groupID) throws UnknownSecurityObjectException {
      // Get all of the users and change the specific one's group membership
      synchronized(this) {
         getConfiguration();

         Map userSettings = (Map) m_users.get(username.toLowerCase());

         // Check to see if the user and group exists
         if (userSettings == null)
            throw new UnknownSecurityObjectException("User \"" + username + "\" does not exist.");
         if (!m_groups.containsKey(groupID.toLowerCase()))
            throw new UnknownSecurityObjectException("Group \"" + groupID + "\" does not exist.");

         internalAddUserToGroup(username.toLowerCase(), groupID.toLowerCase());

         // Save file changes
         setConfiguration();
      }
   }

   /**
    * This method removes a user from a group.
    * @param username username of the user you wish to remove group membership to.
    * @param groupID group id of the group you wish to remove user group membership to.
    * @return boolean value indicating if a change has occurred.
    */
   public boolean removeUserFromGroup(String username, String groupID) {
      boolean changeOccured = false;

      // Get all of the users
      synchronized(this) {
         getConfiguration();
         Map userSettings = (Map) m_users.get(username.toLowerCase());
         if (userSettings == null)
            return false;

         // Remove group from user
         String[] groupMembership = (String[]) userSettings.get("MEMBERSHIP");
         if (groupMembership != null) {
            // Find group
            boolean bGroupFound = false;
            String[] newGroupMembership = new String[groupMembership.length];

            int newGroupIndex = 0;
            for (int i = 0; i < groupMembership.length; i++) {
               if (groupMembership[i].compareToIgnoreCase(groupID) == 0)
                  bGroupFound = true;
               else
                  newGroupMembership[newGroupIndex++] = groupMembership[i];
            }

            if (bGroupFound) {
               userSettings.remove("MEMBERSHIP");
               userSettings.put("MEMBERSHIP", Arrays.copyOf(newGroupMembership, newGroupIndex));
               changeOccured = true;
            }
         }

         // Remove user from group
         Map groupSettings = (Map) m_groups.get(groupID.toLowerCase());
         if (groupSettings != null) {
            String[] userMembers = (String[]) groupSettings.get("MEMBERSHIP");
            if (userMembers != null) {
               // Find user
               boolean bUserFound = false;
               String[] newUserMembers = new String[userMembers.length];

               int newUserIndex = 0;
               for (int i = 0; i < userMembers.length; i++) {
                  if (userMembers[i].compareToIgnoreCase(username) == 0)
                     bUserFound = true;
                  else
                     newUserMembers[newUserIndex++] = userMembers[i];
               }

               if (bUserFound) {
                  groupSettings.remove("MEMBERSHIP");
                  groupSettings.put("MEMBERSHIP", Arrays.copyOf(newUserMembers, newUserIndex));
                  changeOccured = true;
               }
            }
         }

         // Save file changes
         setConfiguration();
      }
      return changeOccured;
   }

   /**
    * This method gives a user access to a new grant.
    * @param username username of the user that you wish to give the new grant access to.
    * @param grantID the id of the grant that you wish to give the user access to.
    * @param expiration the date in which you want the user's rights to expire.  (A vlaue of null means that this grant will never expire.
    * @throws UnknownSecurityObjectException This exception is thrown if the user or the grant can't be found in the repository.
    */
   public void grantUserAccessTo(String username, String grantID, Date expiration) throws UnknownSecurityObjectException {
      // Get all of the users and change the specific one's grant access
      synchronized(this) {
         getConfiguration();

         // Check to see if the user and grant id exists
         Map userSettings = (Map) m_users.get(username.toLowerCase());
         if (userSettings == null)
            throw new UnknownSecurityObjectException("User \"" + username + "\" does not exist.");
         if (!m_grants.containsKey(grantID.toLowerCase()))
            throw new UnknownSecurityObjectException("Grant \"" + grantID + "\" does not exist.");

         internalGrantUserAccessTo(username.toLowerCase(), grantID.toLowerCase(), expiration);

         // Save file changes
         setConfiguration();
      }
   }

   /**
    * This method revokes a user's access to a grant.
    * @param username username of the user that you wish to remove the grant from.
    * @param grantID grant id of the group you wish to remove user grant access to.
    * @return boolean value indicating if a change has occurred.
    */
   public boolean revokeUserAccessTo(String username, String grantID) {
      // Get all of the users and change the specific one's grant access
      synchronized(this) {
         getConfiguration();

         // Check to see if the user exists
         Map userSettings = (Map) m_users.get(username.toLowerCase());
         if (userSettings == null)
            return false;
         else {
            boolean changeOccurred = false;

            // Get the list of user grants and remove whatever it is we need to remove
            ArrayList grants = (ArrayList) userSettings.get("GRANT_ACCESS");
            Iterator grantIter = grants.iterator();
            while (grantIter.hasNext()) {
               GrantAccess curGrant = (GrantAccess) grantIter.next();
               if (curGrant.getGrantID().compareToIgnoreCase(grantID) == 0) {
                  changeOccurred = true;
                  grantIter.remove();
                  break;
               }
            }

            // Remove from grant list too
            Map grantSettings = (Map) m_grants.get(grantID.toLowerCase());
            if (grantSettings != null) {
               ArrayList userGrants = (ArrayList) grantSettings.get("USER_GRANTS");
               Iterator userGrantsIter = userGrants.iterator();
               while (userGrantsIter.hasNext()) {
                  UserGrant curGroupGrant = (UserGrant) userGrantsIter.next();
                  if (curGroupGrant.getUsername().compareToIgnoreCase(username) == 0) {
                     changeOccurred = true;
                     userGrantsIter.remove();
                     break;
                  }
               }
            }

            // Save file changes
            setConfiguration();
            return changeOccurred;
         }

      }
   }

   /**
    * This method removes a user from the repository
    * @param username username of the user you wish to remove from the repository.
    * @return boolean value indicating if a change has occurred.
    */
   public boolean removeUser(String username) {
      synchronized(this) {
         getConfiguration();

         // Check to see if the user exists
         boolean userRemoved = false;
         if (m_users.containsKey(username.toLowerCase())) {
            // Remove user from its groups and grants
            Map userSettings = (Map) m_users.get(username.toLowerCase());
            String[] membership = (String[]) userSettings.get("MEMBERSHIP");
            if (membership != null) {
               for (int i = 0; i < membership.length; i++)
                  removeUserFromGroup(username, membership[i]);
            }
            ArrayList userGrantAccess = (ArrayList) userSettings.get("GRANT_ACCESS");
            if (userGrantAccess != null) {
               Object[] userGrants = userGrantAccess.toArray();
               for (int i = 0; i < userGrants.length; i++)
                  revokeUserAccessTo(username, ((GrantAccess) userGrants[i]).getGrantID());
            }

            // Remove user
            m_users.remove(username.toLowerCase());
            userRemoved = true;
         }

         // Save file changes
         setConfiguration();
         return userRemoved;
      }
   }

   /**
    * This method returns the list of groups in the repository.
    * @return String array representation of different groups in the repository
    */
   public String[] getGroupList() {
      // Read the groups hashmap's keys from within a sync on this, since the configuration may be replaced when the file is reloaded.
      Object[] groupObjs;
      synchronized(this) {
         getConfiguration();
         // Get master list of groups we have and convert to String array for return
         groupObjs = m_groups.keySet().toArray();
      }

      String[] ret = new String[groupObjs.length];
      for (int i = 0; i < ret.length; i++)
         ret[i] = (String) groupObjs[i];
      return ret;
   }

   /**
    * This method creates a new group in the security repository.  The group will have a group id of newgroup or newgroup + 1, n.
    * (with no numbers being preferred over numbers) unless shortDesc is not null.  If a short description is specified, a new group id will be generated using that.
    * If this group id already exists, it will try appending numbers onto the end of it until it finds a group id that isn't taken.
    * @param shortDesc short description of group
    * @param longDesc long description of group
    * @param members list of users to add to the group
    * @param grantAccess list of grants to associate the group to
    */
   public void createNewGroup(String shortDesc, String longDesc, String[] members, GrantAccess[] grantAccess) {
      synchronized(this) {
         // Get all of the groups and add a new one into the list
         getConfiguration();

         String baseNewGroupID;
         if (shortDesc == null)
            baseNewGroupID = "newgroup";
         else
            baseNewGroupID = shortDesc.toLowerCase();
         String newGroupID = baseNewGroupID;

         // Get new valid group id
         int index = 1;
         while (m_groups.containsKey(newGroupID)) {
            newGroupID = baseNewGroupID + index;
            index++;
         }

         // Compute valid membership list (only user ids that exist)
         int numValidUsers = 0;
         for (int i = 0; i < members.length; i++) {
            if (m_users.containsKey(members[i].toLowerCase()))
               numValidUsers++;
         }
         String[] validMembers = new String[numValidUsers];
         int curValidUserIndex = 0;
         for (int i = 0; i < members.length; i++) {
            if (m_users.containsKey(members[i].toLowerCase()))
               validMembers[curValidUserIndex++] = members[i].toLowerCase();
         }

         // Compute valid grants list (only grant ids that exist)
         ArrayList grantAccessList = new ArrayList();
         for (int i = 0; i < grantAccess.length; i++) {
            if (m_grants.containsKey(grantAccess[i].getGrantID().toLowerCase()))
               grantAccessList.add(grantAccess[i]);
         }

         // Add group to group list
         HashMap groupSettings = new HashMap();
         groupSettings.put("ID", newGroupID);
         groupSettings.put("SHORT_DESCRIPTION", shortDesc);
         groupSettings.put("LONG_DESCRIPTION", longDesc);
         groupSettings.put("GRANT_ACCESS", new ArrayList());
         m_groups.put(newGroupID, groupSettings);
         for (int i = 0; i < grantAccessList.size(); i++)
            internalGrantGroupAccessTo(newGroupID, ((GrantAccess) grantAccessList.get(i)).getGrantID().toLowerCase(), ((GrantAccess) grantAccessList.get(i)).getExpiration());

         if (validMembers.length > 0) {
            for (int i = 0; i < validMembers.length; i++)
               internalAddUserToGroup(validMembers[i].toLowerCase(), newGroupID.toLowerCase());
         }
         else
            groupSettings.put("MEMBERSHIP", new String[0]);

         // Save file changes
         setConfiguration();
      }
   }

   /**
    * This method returns the short description for a particular group in the repository.
    * @param groupID group id to retrieve the short description from.
    * @return The short description of the group id specified
    * @throws UnknownSecurityObjectException This exception is thrown if the group can't be found in the repository.
    */
   public String getGroupShortDescription(String groupID) throws UnknownSecurityObjectException {
      // This will throw an exception if the group doesn't exist
      Map groupSettings = getGroupSettings(groupID);
      return (String) groupSettings.get("SHORT_DESCRIPTION");
   }

   /**
    * This method returns the long description for a particular group in the repository.
    * @param groupID group id to retrieve the long description from.
    * @return The long description of the group id specified
    * @throws UnknownSecurityObjectException This exception is thrown if the group can't be found in the repository.
    */
   public String getGroupLongDescription(String groupID) throws UnknownSecurityObjectException {
      // This will throw an exception if the group doesn't exist
      Map groupSettings = getGroupSettings(groupID);
      return (String) groupSettings.get("LONG_DESCRIPTION");
   }

   /**
    * This method returns the list of user members for a particular group in the repository.
    * @param groupID group id to retrieve the list of user members from.
    * @return The list of user members for the group id specified
    * @throws UnknownSecurityObjectException This exception is thrown if the group can't be found in the repository.
    */
   public String[] getGroupMembers(String groupID) throws UnknownSecurityObjectException {
      // This will throw an exception if the group doesn't exist
      Map groupSettings = getGroupSettings(groupID);
      return (String[]) groupSettings.get("MEMBERSHIP");
   }

   /**
    * This method returns the list of grants a group has access to
    * @param groupID the id of the group to retrieve the list of grants from.
    * @return A list of grant ids that the group has access to.
    * @throws UnknownSecurityObjectException This exception is thrown if the group can't be found in the repository.
    */
   public GrantAccess[] getGroupGrants(String groupID) throws UnknownSecurityObjectException {
      // This will throw an exception if the group doesn't exist
      Map groupSettings = getGroupSettings(groupID);
      ArrayList grantAccess = (ArrayList) groupSettings.get("GRANT_ACCESS");
      if (grantAccess == null)
         return new GrantAccess[0];
      else {
         Object[] grants = grantAccess.toArray();
         GrantAccess[] ret = new GrantAccess[grants.length];
         for (int i = 0; i < ret.length; i++)
            ret[i] = (GrantAccess) grants[i];
         return ret;
      }
   }

   /**
    * This method is used to set the group short description.
    * @param groupID group to change the short description for
    * @param shortDescription the new value of the short description
    * @throws UnknownSecurityObjectException This exception is thrown if the group can't be found in the repository.
    */
   public void setGroupShortDescription(String groupID, String shortDescription) throws UnknownSecurityObjectException {
      // Get all of the groups and change the specific one's short description
      synchronized(this) {
         getConfiguration();
         Map groupSettings = (Map) m_groups.get(groupID.toLowerCase());
         if (groupSettings == null)
            throw new UnknownSecurityObjectException("Group \"" + groupID + "\" does not exist.");
         groupSettings.remove("SHORT_DESCRIPTION");
         groupSettings.put("SHORT_DESCRIPTION", shortDescription);

         // Save file changes
         setConfiguration();
      }
   }

   /**
    * This method is used to set the group long description.
    * @param groupID group to change the long description for
    * @param longDescription the new value of the long description
    * @throws UnknownSecurityObjectException This exception is thrown if the group can't be found in the repository.
    */
   public void setGroupLongDescription(String groupID, String longDescription) throws UnknownSecurityObjectException {
      // Get all of the groups and change the specific one's long description
      synchronized(this) {
         getConfiguration();

         Map groupSettings = (Map) m_groups.get(groupID.toLowerCase());
         if (groupSettings == null)
            throw new UnknownSecurityObjectException("Group \"" + groupID + "\" does not exist.");
         if (groupSettings.containsKey("LONG_DESCRIPTION"))
            groupSettings.remove("LONG_DESCRIPTION");
         if (longDescription != null)
            groupSettings.put("LONG_DESCRIPTION", longDescription);

         // Save file changes
         setConfiguration();
      }
   }

   /**
    * This method gives a group access to a new grant.
    * @param groupID the id of the group that you wish to give the new grant access to.
    * @param grantID the id of the grant that you wish to give the group access to.
    * @param expiration the date in which you want the user's grant to expire.  (A value of null means that this grant will never expire.)
    * @throws UnknownSecurityObjectException This exception is thrown if the group or the grant can't be found in the repository.
    */
   public void grantGroupAccessTo(String groupID, String grantID, Date expiration) throws UnknownSecurityObjectException {
      // Get all of the groups and change the specific one's grant access
      synchronized(this) {
         getConfiguration();

         // Check to see if the group and grant id exists
         Map groupSettings = (Map) m_groups.get(groupID.toLowerCase());
         if (groupSettings == null)
            throw new UnknownSecurityObjectException("Group \"" + groupID + "\" does not exist.");
         if (!m_grants.containsKey(grantID.toLowerCase()))
            throw new UnknownSecurityObjectException("Grant \"" + grantID + "\" does not exist.");

         internalGrantGroupAccessTo(groupID.toLowerCase(), grantID.toLowerCase(), expiration);

         // Save file changes
         setConfiguration();
      }
   }

   /**
    * This method revokes access to a grant from a group.
    * @param groupID group id of the group you wish to remove group grant access to.
    * @param grantID grant id of the group you wish to remove group grant access to.
    * @return boolean value indicating if a change has occurred.
    */
   public boolean revokeGroupAccessTo(String groupID, String grantID) {
      // Get all of the groups and change the specific one's grant
      synchronized(this) {
         getConfiguration();
         Map groupSettings = (Map) m_groups.get(groupID.toLowerCase());
         if (groupSettings == null)
            return false;

         // Remove grant
         ArrayList grants = (ArrayList) groupSettings.get("GRANT_ACCESS");
         boolean changeOccured = false;
         Iterator grantIter = grants.iterator();
         while (grantIter.hasNext()) {
            GrantAccess curGrant = (GrantAccess) grantIter.next();
            if (curGrant.getGrantID().compareToIgnoreCase(grantID) == 0) {
               changeOccured = true;
               grantIter.remove();
               break;
            }
         }

         // Remove from grants list too
         Map grantSettings = (Map) m_grants.get(grantID.toLowerCase());
         if (grantSettings != null) {
            ArrayList groupGrants = (ArrayList) grantSettings.get("GROUP_GRANTS");
            Iterator groupGrantsIter = groupGrants.iterator();
            while (groupGrantsIter.hasNext()) {
               GroupGrant curGroupGrant = (GroupGrant) groupGrantsIter.next();
               if (curGroupGrant.getGroupID().compareToIgnoreCase(groupID) == 0) {
                  changeOccured = true;
                  groupGrantsIter.remove();
                  break;
               }
            }
         }

         // Save file changes
         setConfiguration();
         return changeOccured;
      }
   }

   /**
    * This method removes a group from the security repository.
    * @param groupID group id of the group that you wish to remove from the repository.
    * @return boolean value indicating if a change has occurred.
    */
   public boolean removeGroup(String groupID) {
      synchronized(this) {
         //  Make sure group exists, then take group off of all of the user lists
         getConfiguration();
         if (m_groups.containsKey(groupID.toLowerCase())) {
            // Remove group from users
            String[] members = (String[]) ((Map) m_groups.get(groupID.toLowerCase())).get("MEMBERSHIP");
            if (members != null) {
               for (int i = 0; i < members.length; i++)
                  removeUserFromGroup(members[i], groupID);
            }

            // Remove group from grants
            ArrayList groupGrantAccess = (ArrayList) ((Map) m_groups.get(groupID.toLowerCase())).get("GRANT_ACCESS");
            if (groupGrantAccess != null) {
               Object[] groupGrants = groupGrantAccess.toArray();
               for (int i = 0; i < groupGrants.length; i++)
                  revokeGroupAccessTo(groupID, ((GrantAccess) groupGrants[i]).getGrantID());
            }

            // Remove group
            m_groups.remove(groupID.toLowerCase());

            // Save file changes
            setConfiguration();
            return true;
         }
         else
            return false;
      }
   }

   /**
    * This method returns the list of grants in the repository.
    * @return String array representation of different grants in the repository
    */
   public String[] getGrantList() {
      // Read the grants hashmap's keys from within a sync on this, since the configuration may be replaced when the file is reloaded.
      Object[] grantObjs;
      synchronized(this) {
         getConfiguration();
         // Get master list of grants we have and convert to String array for return
         grantObjs = m_grants.keySet().toArray();
      }

      String[] ret = new String[grantObjs.length];
      for (int i = 0; i < ret.length; i++)
         ret[i] = (String) grantObjs[i];
      return ret;
   }

   /**
    * This method will create a new grant in the repository.
    * @param shortDesc short description of grant to display to the user.
    * @param longDesc long description of grant to display to the user.
    * @param perms permissions that the user will get when they are given this grant.
    * @param rights rights that this user will get when they are given this right.
    * @param userGrants list of users that have access to this grant.
    * @param groupGrants list of groups that have access to this grant.
    */
   public void createNewGrant(String shortDesc, String longDesc, Permissions perms, Set rights, UserGrant[] userGrants, GroupGrant[] groupGrants) {
      synchronized(this) {
         // Get all of the grants and add a new one into the list
         getConfiguration();

         String baseNewGrantID;
         if (shortDesc == null)
            baseNewGrantID = "newgrant";
         else
            baseNewGrantID = shortDesc.toLowerCase();
         String newGrantID = baseNewGrantID;

         // Get new valid grant id
         int index = 1;
         while (m_grants.containsKey(newGrantID)) {
            newGrantID = baseNewGrantID + index;
            index++;
         }

         // Add grant to grant list
         HashMap grantSettings = new HashMap();
         grantSettings.put("ID", newGrantID);
         grantSettings.put("SHORT_DESCRIPTION", shortDesc);
         grantSettings.put("LONG_DESCRIPTION", longDesc);
         grantSettings.put("PERMISSIONS", ((perms == null) ? new Permissions() : perms));
         grantSettings.put("RIGHTS", (rights == null) ? new HashSet() : rights);
         m_grants.put(newGrantID, grantSettings);

         // Process users
         grantSettings.put("USER_GRANTS", new ArrayList());
         if (userGrants != null && userGrants.length > 0) {
            for (int i = 0; i < userGrants.length; i++) {
               // Make sure the user exists before adding the relationship
               if (m_users.containsKey(userGrants[i].getUsername().toLowerCase()))
                  internalGrantUserAccessTo(userGrants[i].getUsername().toLowerCase(), newGrantID.toLowerCase(), userGrants[i].getExpiration());
            }
         }

         grantSettings.put("GROUP_GRANTS", new ArrayList());
         if (groupGrants != null && groupGrants.length > 0) {
            for (int i = 0; i < groupGrants.length; i++) {
               // Make sure the group exists before adding the relationship
               if (m_groups.containsKey(groupGrants[i].getGroupID().toLowerCase()))
                  internalGrantGroupAccessTo(groupGrants[i].getGroupID().toLowerCase(), newGrantID.toLowerCase(), groupGrants[i].getExpiration());
            }
         }

         // Save file changes
         setConfiguration();
      }
   }

   /**
    * This method will return the short description of the grant specified.
    * @param grantID identifier of the grant to retrieve the short description from
    * @return The short description of the grant for display to the user
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public String getGrantShortDescription(String grantID) throws UnknownSecurityObjectException {
      // This will throw an exception if the grant doesn't exist
      Map grantSettings = getGrantSettings(grantID);
      return (String) grantSettings.get("SHORT_DESCRIPTION");
   }

   /**
    * This method will return the long description of the grant specified.
    * @param grantID identifier of the grant to retrieve the long description from
    * @return The long description of the grant
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public String getGrantLongDescription(String grantID) throws UnknownSecurityObjectException {
      // This will throw an exception if the grant doesn't exist
      Map grantSettings = getGrantSettings(grantID);
      return (String) grantSettings.get("LONG_DESCRIPTION");
   }

   /**
    * This method will return the list of permissions that are granted to users that are given this group
    * @param grantID identifier of the grant to retrieve the list of permissions from
    * @return The list of permissions to be given to users of the grant
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public Permissions getGrantPermissions(String grantID) throws UnknownSecurityObjectException {
      // This will throw an exception if the grant doesn't exist
      Map grantSettings = getGrantSettings(grantID);
      return (Permissions) grantSettings.get("PERMISSIONS");
   }

   /**
    * This method will return the list of principals that are granted to users that are given this group
    * @param grantID identifier of the grant to retrieve the list of principals from
    * @return The list of principals to be given to users of the grant
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public Set getGrantPrincipals(String grantID) throws UnknownSecurityObjectException {
      // This will throw an exception if the grant doesn't exist
      Map grantSettings = getGrantSettings(grantID);
      return (Set) grantSettings.get("RIGHTS");
   }

   /**
    * This method will return the list of group users that are given access to the grant specified.
    * @param grantID identifier of grant to retrieve the list of group users from
    * @return A list of the groups who are associated to this grant.
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public GroupGrant[] getGroupsWhoHaveAccessToGrant(String grantID) throws UnknownSecurityObjectException {
      // This will throw an exception if the grant doesn't exist
      Map grantSettings = getGrantSettings(grantID);
      Object[] groupGrantObjs = ((ArrayList) grantSettings.get("GROUP_GRANTS")).toArray();
      GroupGrant[] ret = new GroupGrant[groupGrantObjs.length];
      for (int i = 0; i < groupGrantObjs.length; i++)
         ret[i] = (GroupGrant) groupGrantObjs[i];
      return ret;
   }

   /**
    * This method will return the list of user users that are given access to the grant specified.
    * @param grantID identifier of grant to retrieve the list of user users from
    * @return A list of users who are associated to this grant
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public UserGrant[] getUsersWhoHaveAccessToGrant(String grantID) throws UnknownSecurityObjectException {
      // This will throw an exception if the grant doesn't exist
      Map grantSettings = getGrantSettings(grantID);
      ArrayList userGrants = (ArrayList) grantSettings.get("USER_GRANTS");
      LOGGER.debug("Retrieving user/grant access information: (" + userGrants + "," + userGrants.size() + ")");
      Object[] userGrantObjs = userGrants.toArray();
      LOGGER.debug("Converted Array: " + userGrantObjs);
      UserGrant[] ret = new UserGrant[userGrantObjs.length];
      for (int i = 0; i < userGrantObjs.length; i++)
         ret[i] = (UserGrant) userGrantObjs[i];
      LOGGER.debug("Returning user access information: (" + ret + "," + ret.length + ")");
      return ret;
   }

   /**
    * This method is used to set the grant short description.
    * @param grantID grant to change the short description for
    * @param shortDescription the new value of the grant's short description
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public void setGrantShortDescription(String grantID, String shortDescription) throws UnknownSecurityObjectException {
       // Get all of the grants and change the specific one's description
       synchronized (this) {
           getConfiguration();

           Map grantSettings = (Map) m_grants.get(grantID.toLowerCase());
           if (grantSettings == null)
               throw new UnknownSecurityObjectException("Grant \"" + grantID + "\" does not exist.");
           grantSettings.remove("SHORT_DESCRIPTION");
           grantSettings.put("SHORT_DESCRIPTION", shortDescription);

           // Save file changes
           setConfiguration();
       }
   }

   /**
    * This method is used to set the grant long description.
    * @param grantID grant to change the long description for
    * @param longDescription the new value of the grant's long description
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public void setGrantLongDescription(String grantID, String longDescription) throws UnknownSecurityObjectException {
       // Get all of the grants and change the specific one's long description
       synchronized (this) {
           getConfiguration();
           Map grantSettings = (Map) m_grants.get(grantID.toLowerCase());
           if (grantSettings == null)
               throw new UnknownSecurityObjectException("Grant \"" + grantID + "\" does not exist.");
           if (grantSettings.containsKey("LONG_DESCRIPTION"))
               grantSettings.remove("LONG_DESCRIPTION");
           if (longDescription != null)
               grantSettings.put("LONG_DESCRIPTION", longDescription);

           // Save file changes
           setConfiguration();
       }
   }

   /**
    * This method is used to add a new permission to a grant's permission grant list.
    * @param grantID grant to grant the new permission to.
    * @param perm the permission to add to the grant
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public void addPermissionToGrant(String grantID, Permission perm) throws UnknownSecurityObjectException {
       // Get all of the grants and change the specific one's permissions
       synchronized (this) {
           getConfiguration();

           Map grantSettings = (Map) m_grants.get(grantID.toLowerCase());
           if (grantSettings == null)
               throw new UnknownSecurityObjectException("Grant \"" + grantID + "\" does not exist.");
           Permissions perms = (Permissions) grantSettings.get("PERMISSIONS");
           if (perms != null)
               perms.add(perm);
           else {
               Permissions newPermissions = new Permissions();
               newPermissions.add(perm);
               grantSettings.put("PERMISSIONS", newPermissions);
           }

           // Save file
           setConfiguration();
       }
   }

   /**
    * This method is used to remove a permission from a grant's permission grant list.
    * @param grantID grant to remove the permission to.
    * @param perm the permission to remove from the grant
    * @return boolean value indicating if a change has occurred.
    */
   public boolean removePermissionFromGrant(String grantID, Permission perm) {
      // Get all of the grants and change the specific one's permissions
      synchronized(this) {
         getConfiguration();

         Map grantSettings = (Map) m_grants.get(grantID.toLowerCase());
         if (grantSettings == null)
            return false;
         Permissions perms = (Permissions) grantSettings.get("PERMISSIONS");
         boolean ret = false;
         if (perms != null) {
            Permissions newPerms = new Permissions();
            Enumeration permsIter = perms.elements();
            while (permsIter.hasMoreElements()) {
               Permission curPerm = (Permission) permsIter.nextElement();
               if (!curPerm.equals(perm))
                  newPerms.add(curPerm);
               else
                  ret = true;
            }

            if (ret) {
               grantSettings.remove("PERMISSIONS");
               grantSettings.put("PERMISSIONS", newPerms);
            }
         }

         // Save file
         setConfiguration();
         return ret;
      }
   }

   /**
    * This method is used to add a new principal to a grant's right grant list.
    * @param grantID grant to add the new principal to.
    * @param prin the principal to add to the grant.
    * @throws UnknownSecurityObjectException This exception is thrown if the grant id is invalid.
    */
   public void addPrincipalToGrant(String grantID, Principal prin) throws UnknownSecurityObjectException {
      // Get all of the grants and change the specific one's rights
      synchronized(this) {
         getConfiguration();

         Map grantSettings = (Map) m_grants.get(grantID.toLowerCase());
         if (grantSettings == null)
            throw new UnknownSecurityObjectException("Grant \"" + grantID + "\" does not exist.");
         Set rights = (Set) grantSettings.get("RIGHTS");
         if (rights != null)
            rights.add(prin);
         else {
            Set newRights = new HashSet();
            newRights.add(prin);
            grantSettings.put("RIGHTS", newRights);
         }

         // Save file
         setConfiguration();
      }
   }

   /**
    * This method is used to remove a principal from a grant's right grant list.
    * @param grantID grant to remove the principal from.
    * @param prin the principal to remove from the grant.
    * @return boolean value indicating if a change has occurred.
    */
   public boolean removePrincipalFromGrant(String grantID, Principal prin) {
      synchronized(this) {
         getConfiguration();

         Map grantSettings = (Map) m_grants.get(grantID.toLowerCase());
         if (grantSettings == null)
            return false;
         Set rights = (Set) grantSettings.get("RIGHTS");
         boolean ret = false;
         if (rights != null)
            ret = rights.remove(prin);

         // Save file
         setConfiguration();
         return ret;
      }
   }

   /**
    * This method is used to remove a grant from the repository.
    * @param grantID grant to remove from the xml security file.
    * @return boolean value indicating if a change has occurred.
    */
   public boolean removeGrant(String grantID) {
      // Get all of the grants and remove the specific one
      synchronized(this) {
         getConfiguration();
         if (m_grants.containsKey(grantID.toLowerCase())) {
            // Remove grant, and the users' and groups' access to it
            m_grants.remove(grantID.toLowerCase());
            ArrayList holders = new ArrayList(m_users.values());
            holders.addAll(m_groups.values());
            for (int i = 0; i < holders.size(); i++) {
               Iterator grantIter = ((ArrayList) ((Map) holders.get(i)).get("GRANT_ACCESS")).iterator();
               while (grantIter.hasNext())
                  if (((GrantAccess) grantIter.next()).getGrantID().equalsIgnoreCase(grantID))
                     grantIter.remove();
            }

            // Save file
            setConfiguration();
            return true;
         }
         else
            return false;
      }
   }


   // ********************************************************** Essential File IO and parsing ************************************************************
   /**
    * This method runs through information related to the users XML file and determines if the contents have changed, then loads them into the series of hashmaps.
    */
   private void getConfiguration() {
      try {
         // Get URI for configuration file
         URI configDataURI = getFileURI();
         if (configDataURI == null)
            return;
         LOGGER.debug("XMLUsers URI: " + configDataURI);

         // Load last modified
         File file = new File(configDataURI);
         LOGGER.debug("Last Modified: " + file.lastModified());
         if (m_lastModified < file.lastModified()) {
            // Open XML file for reading
            FileInputStream fileReader = new FileInputStream(file);

            try {
               // Parse file and set configuration accordingly.
               readConfiguration(fileReader);
            }
            finally {
               // Close XML stream
               fileReader.close();
            }

            // Load file timestamp
            m_lastModified = file.lastModified();
            LOGGER.debug("New Last Modified: " + m_lastModified);
         }
      }
      catch (FileNotFoundException fnfe) {
         LOGGER.debug(fnfe);
         // We do not need to do any processing if the file has not been found.  We will just carry on as if no configuration data is available.
      }
      catch (IOException ioe) {
         LOGGER.debug("Error closing XMLUsers file.", ioe);
      }
      catch (SecurityException se) {
         throw new RuntimeException("Access denied to XMLUsers.xml file.", se);
      }
   }

   /**
    * This method gets the core configuration data URI.
    */
   private URI getFileURI() {
      LOGGER.debug("Getting Configuration (" + m_xmlUsersFilename + ")");
      URL configDataURL = this.getClass().getClassLoader().getResource(m_xmlUsersFilename);
      LOGGER.debug("configDataURL: " + configDataURL);
      if (configDataURL != null) {
         try {
            URI configDataURI = new URI(configDataURL.toString());
            LOGGER.debug("configDataURI: " + configDataURI);
            return configDataURI;
         }
         catch (URISyntaxException urise) {
            LOGGER.debug(urise);
            return null;
         }
      }
      else
         return null;
   }

   /**
    * This method saves information about the security configuration back to the original file source
    */
   private void setConfiguration() {
      File outFile;
      File newFile;
      FileOutputStream out;

      // Get URI for configuration file and temporary file
      URI tempURI = null;
      URI configDataURI = null;
      try {
         // Get URI for configuration file
         configDataURI = getFileURI();
         if (configDataURI == null)
            return;

         // Build URI for temporary file by replacing the file extension with .swp
         String filePath = configDataURI.getPath();
         int extIndex = filePath.lastIndexOf('.');
         if (extIndex != -1)
            filePath = filePath.substring(0, extIndex) + ".swp";
         else
            filePath += ".swp";
         tempURI = new URI(configDataURI.getScheme(), configDataURI.getHost(), filePath, configDataURI.getFragment());
      }
      catch (URISyntaxException urise) {
         LOGGER.debug("Unable to determine security configuration changes swap filename.", urise);
         throw new RuntimeException("Unable to determine security configuration changes swap filename.", urise);
      }

      try {
         newFile = new File(tempURI);
         if (!newFile.createNewFile()) {
            // Delete old file and try again
            newFile.delete();
            if (!newFile.createNewFile())
               throw new RuntimeException("Unable to create temporary XMLUsers File.  Existing file exists that can not be deleted (" + newFile.getAbsolutePath() + ").");
         }

         out = new FileOutputStream(newFile);

         try {
            // Perform output
            outputXML(out);
            out.flush();
         }
         finally {
            out.close();
         }

         // If successful, we can now overwrite the file.
         outFile = new File(configDataURI);

         if (!outFile.delete())
            throw new RuntimeException("Unable to replace \"" + outFile.getAbsolutePath() + "\"");
         if (!newFile.renameTo(outFile))
            throw new RuntimeException("Unable to rename swap file (" + outFile.getAbsolutePath() + "," + newFile.getAbsolutePath() + ")");

         // Get last modification time for the security file
         m_lastModified = outFile.lastModified();
         LOGGER.debug("New Last Modified: " + m_lastModified);
      }
      catch (SecurityException se) {
         LOGGER.error(se);
         throw se;
      }
      catch (IOException ioe) {
         LOGGER.error("Unable to save security changes", ioe);
         throw new RuntimeException("Unable to save security changes", ioe);
      }
   }

   /**
    * Outputs the settings to the given stream, which is used to write the swap file.
    *
    * @param out output stream to write changes to.
    */
   private void outputXML(OutputStream out) throws IOException {
      Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      writer.write("<security>");
      outputUsers(writer);
      outputGroups(writer);
      outputGrants(writer);
      writer.write("</security>");
      writer.flush();
      writer.close();
   }

   private void outputUsers(Writer writer) throws IOException {
      if (m_users.size() > 0) {
         writer.write("<users>");
         Iterator userIter = m_users.keySet().iterator();
         while (userIter.hasNext()) {
            Map userSettings = (Map) m_users.get(userIter.next());
            outputUserElement(userSettings, writer);
         }
         writer.write("</users>");
      }
   }

   private void outputUserElement(Map userSettings, Writer writer) throws IOException {
      StringBuffer userElement = new StringBuffer();
      userElement.append("<user ");
      appendNameValue(userElement, "NAME", userSettings.get("NAME"));
      appendNameValue(userElement, "PASSWORD", userSettings.get("PASSWORD"));

      String[] membershipList = (String[]) userSettings.get("MEMBERSHIP");
      userElement.append("MEMBERSHIP");
      if (membershipList.length > 0) {
         userElement.append("=\"");
         for (int i = 0; i < membershipList.length; i++) {
            if (i > 0)
               userElement.append(",");
            userElement.append(escapeXml(String.valueOf(membershipList[i])));
         }
         userElement.append("\" ");
      }
      else
         userElement.append("=\"\" ");

      Object[] userGrantAccess = ((ArrayList) userSettings.get("GRANT_ACCESS")).toArray();
      if (userGrantAccess.length > 0) {
         // If I have grants use an opening tag, otherwise I can use a single element (with a closing slash)
         userElement.append(">");
         writer.write(userElement.toString());
         for (int i = 0; i < userGrantAccess.length; i++)
            outputGrantAccessElement(((GrantAccess) userGrantAccess[i]), writer);
         writer.write("</user>");
      }
      else {
         userElement.append("/>");
         writer.write(userElement.toString());
      }
   }

   private void outputGrantAccessElement(GrantAccess grantAccess, Writer writer) throws IOException {
      StringBuffer grantAccessElement = new StringBuffer();
      grantAccessElement.append("<grant_access ");
      appendNameValue(grantAccessElement, "GRANTID", grantAccess.getGrantID());
      if (grantAccess.getExpiration() != null)
         appendNameValue(grantAccessElement, "EXPIRATION", grantAccess.getExpiration().getTime());
      grantAccessElement.append("/>");
      writer.write(grantAccessElement.toString());
   }

   private void outputGroups(Writer writer) throws IOException {
      if (m_groups.size() > 0) {
         writer.write("<groups>");
         Iterator groupIter = m_groups.keySet().iterator();
         while (groupIter.hasNext()) {
            Map groupSettings = (Map) m_groups.get(groupIter.next());
            outputGroupElement(groupSettings, writer);
         }
         writer.write("</groups>");
      }
   }

   private void outputGroupElement(Map groupSettings, Writer writer) throws IOException {
      StringBuffer groupElement = new StringBuffer();
      groupElement.append("<group ");
      appendNameValue(groupElement, "ID", groupSettings.get("ID"));
      appendNameValue(groupElement, "SHORT_DESCRIPTION", groupSettings.get("SHORT_DESCRIPTION"));
      if (groupSettings.get("LONG_DESCRIPTION") != null)
         appendNameValue(groupElement, "LONG_DESCRIPTION", groupSettings.get("LONG_DESCRIPTION"));

      Object[] groupGrantAccess = ((ArrayList) groupSettings.get("GRANT_ACCESS")).toArray();
      if (groupGrantAccess.length > 0) {
         // If I have grants use an opening tag, otherwise I can use a single element (with a closing slash)
         groupElement.append(">");
         writer.write(groupElement.toString());
         for (int i = 0; i < groupGrantAccess.length; i++)
            outputGrantAccessElement(((GrantAccess) groupGrantAccess[i]), writer);
         writer.write("</group>");
      }
      else {
         groupElement.append("/>");
         writer.write(groupElement.toString());
      }
   }

   private void outputGrants(Writer writer) throws IOException {
      if (m_grants.size() > 0) {
         writer.write("<grants>");
         Iterator grantIter = m_grants.keySet().iterator();
         while (grantIter.hasNext()) {
            Map grantSettings = (Map) m_grants.get(grantIter.next());
            outputGrantElement(grantSettings, writer);
         }
         writer.write("</grants>");
      }
   }

   private void outputGrantElement(Map grantSettings, Writer writer) throws IOException {
      StringBuffer grantElement = new StringBuffer();
      grantElement.append("<grant ");
      appendNameValue(grantElement, "ID", grantSettings.get("ID"));
      appendNameValue(grantElement, "SHORT_DESCRIPTION", grantSettings.get("SHORT_DESCRIPTION"));
      if (grantSettings.get("LONG_DESCRIPTION") != null)
         appendNameValue(grantElement, "LONG_DESCRIPTION", grantSettings.get("LONG_DESCRIPTION"));

      boolean hasPermsOrRights = false;
      Permissions grantPermissions = (Permissions) grantSettings.get("PERMISSIONS");
      if (grantPermissions != null) {
         Enumeration grantPermissionIter = grantPermissions.elements();
         while (grantPermissionIter.hasMoreElements()) {
            if (!hasPermsOrRights) {
               grantElement.append(">");
               writer.write(grantElement.toString());
            }
            hasPermsOrRights = true;
            outputPermissionElement(((Permission) grantPermissionIter.nextElement()), writer);
         }
      }

      Set grantRights = (Set) grantSettings.get("RIGHTS");
      if (grantRights != null) {
         Iterator grantRightsIter = grantRights.iterator();
         while (grantRightsIter.hasNext()) {
            if (!hasPermsOrRights) {
               grantElement.append(">");
               writer.write(grantElement.toString());
            }
            hasPermsOrRights = true;
            outputRightElement(((Principal) grantRightsIter.next()), writer);
         }
      }

      if (hasPermsOrRights)
         writer.write("</grant>");
      else {
         grantElement.append("/>");
         writer.write(grantElement.toString());
      }
   }

   private void outputPermissionElement(Permission perm, Writer writer) throws IOException {
      StringBuffer permissionElement = new StringBuffer();
      permissionElement.append("<permission ");
      appendNameValue(permissionElement, "TYPE", perm.getClass().getName());
      if (perm.getName() != null)
         appendNameValue(permissionElement, "NAME", perm.getName());
      if (perm.getActions() != null)
         appendNameValue(permissionElement, "ACTION", perm.getActions());
      permissionElement.append("/>");
      writer.write(permissionElement.toString());
   }

   private void outputRightElement(Principal right, Writer writer) throws IOException {
      StringBuffer rightElement = new StringBuffer();
      rightElement.append("<right ");
      appendNameValue(rightElement, "TYPE", right.getClass().getName());
      if (right.getName() != null)
         appendNameValue(rightElement, "NAME", right.getName());
      if (right instanceof IRight && ((IRight) right).getQualifier() != null)
         appendNameValue(rightElement, "QUALIFIER", ((IRight) right).getQualifier());
      else if (right instanceof IValuePrincipal && ((IValuePrincipal) right).getValue() != null)
         appendNameValue(rightElement, "QUALIFIER", ((IValuePrincipal) right).getValue());
      rightElement.append("/>");
      writer.write(rightElement.toString());
   }

   private void appendNameValue(StringBuffer buffer, String name, Object value) {
      buffer.append(name);
      buffer.append("=\"");
      buffer.append(escapeXml(String.valueOf(value)));
      buffer.append("\" ");
   }

   private void appendNameValue(StringBuffer buffer, String name, long value) {
      buffer.append(name);
      buffer.append("=\"");
      buffer.append(value);
      buffer.append("\" ");
   }

   /**
    * Escapes the characters that have a special meaning inside an xml attribute value.
    * @param value text to escape
    * @return escaped text
    */
   private String escapeXml(String value) {
      StringBuffer escaped = new StringBuffer();
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '&':
               escaped.append("&amp;");
               break;
            case '<':
               escaped.append("&lt;");
               break;
            case '>':
               escaped.append("&gt;");
               break;
            case '"':
               escaped.append("&quot;");
               break;
            default:
               escaped.append(c);
         }
      }
      return escaped.toString();
   }

   /**
    * This method reads a stream of xml data to data structures.
    * @param xmlConfigStream stream of xml data to parse.
    */
   private void readConfiguration(InputStream xmlConfigStream) {
       LOGGER.debug("Reading Configuration");

       // Make XML Parser
       SAXParser saxParser;
       try {
           SAXParserFactory saxFactory = SAXParserFactory.newInstance();
           if (m_validateXML)
               saxFactory.setValidating(true);
           try {
               saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
           } catch (ParserConfigurationException | SAXException fe) {
               // Parser does not support turning off external entities
           }
           saxParser = saxFactory.newSAXParser();
       } catch (FactoryConfigurationError fce) {
           return;
       } catch (ParserConfigurationException pce) {
           return;
       } catch (SAXException saxe) {
           return;
       }

       // Create buffer hashmaps to store group, user and grant settings.
       HashMap groups = new HashMap();
       HashMap users = new HashMap();
       HashMap grants = new HashMap();

       // The database file parser will set values in the hashmaps.
       XMLUsersSecurityDefaultHandler handler = new XMLUsersSecurityDefaultHandler(groups, users, grants);
       try {
           saxParser.parse(xmlConfigStream, handler);

           // Set the new group, user and grant information
           synchronized (this) {
               m_groups = groups;
               m_users = users;
               m_grants = grants;

               LOGGER.debug("New Settings:  groups=" + m_groups + "|users=" + m_users + "|grants=" + m_grants);
           }
       } catch (IOException ioe) {
           // Data not initialized
           LOGGER.error(ioe);
           throw new RuntimeException("IO Exception occured parsing user xml file.", ioe);
       } catch (SAXException saxe) {
           // Rethrow if it is a runtime exception, otherwise wrap the SAX Exception
           LOGGER.error(saxe);
           if (saxe.getException() instanceof RuntimeException)
               throw (RuntimeException) saxe.getException();
           else
               throw new RuntimeException("SAX Parser exception parsing user xml file.", saxe);
       }
   }

   /**
    * This method gets the group grant information from a group and adds the information into the permissions instance.
    * @param grantSettings hashmap that the grant settings information may be found
    * @param curGrantExpiration current expiration info about grant being processed
    * @param now current timestamp
    * @param origExpiration current global expiration information that may be updated
    * @param perms permissions instance to hold updated permissions information
    * @return possibly updated expiration information
    */
   private Date internalAddPermissions(Map grantSettings, Date curGrantExpiration, Date now, Date origExpiration, Permissions perms) {
       // Compute any earlier expiration time
       Date ret = origExpiration;

       // Need to compute the earliest expiration date for group grants
       boolean bAddPermissions = false;
       if (curGrantExpiration == null) {
           // This grant never expires
           bAddPermissions = true;
       } else if (curGrantExpiration.after(now)) {
           // This grant expires at a future time
           bAddPermissions = true;

           // See if this perm expires before the global expiration
           if (ret != null) {
               if (ret.after(curGrantExpiration))
                   ret = curGrantExpiration;
           } else
               ret = curGrantExpiration;
       }

       // Check to see if we need to add in any of the grant's permissions
       if (bAddPermissions) {
           // Get permission information and add this value to the permissions to return
           Permissions grantPermissions = (Permissions) grantSettings.get("PERMISSIONS");

           Enumeration grantPermissionIter = grantPermissions.elements();
           while (grantPermissionIter.hasMoreElements())
               perms.add((Permission) grantPermissionIter.nextElement());
       }

       return ret;
   }

   /**
    * This method gets the group grant information from a group and adds the information into the principals instance.
    * @param grantSettings hashmap that the grant settings information may be found
    * @param curGrantExpiration current expiration info about grant being processed
    * @param now current timestamp
    * @param origExpiration current global expiration information that may be updated
    * @param principals principals instance to hold updated permissions information
    * @return possibly updated expiration information
    */
   private Date internalAddPrincipals(Map grantSettings, Date curGrantExpiration, Date now, Date origExpiration, Set principals) {
       // Compute any earlier expiration time
       Date ret = origExpiration;

       // Need to compute the earliest expiration date for group grants
       boolean bAddPrincipals = false;
       if (curGrantExpiration == null) {
           // This grant never expires
           bAddPrincipals = true;
       } else if (curGrantExpiration.after(now)) {
           // This grant expires at a future time
           bAddPrincipals = true;

           // See if this principal expires before the global expiration
           if (ret != null) {
               if (ret.after(curGrantExpiration))
                   ret = curGrantExpiration;
           } else
               ret = curGrantExpiration;
       }

       // Check to see if we need to add in any of the grant's principals
       if (bAddPrincipals) {
           // Get right information and add this value to the principals to return
           Set grantRights = (Set) grantSettings.get("RIGHTS");

           Iterator grantRightsIter = grantRights.iterator();
           while (grantRightsIter.hasNext())
               principals.add((Principal) grantRightsIter.next());
       }

       return ret;
   }

   /**
    * This method retrieves a hashmap of the settings for a certain user.
    * @param username name of the user to retrieve the settings from
    * @exception UnknownSecurityObjectException thrown if the name specified does not exist
    * @return information about the user encapsulated in a map
    */
   private Map getUserSettings(String username) throws UnknownSecurityObjectException {
       // Get users hashmap from within a sync on this, since the configuration may be replaced when the file is reloaded.
       Map users;
       synchronized (this) {
           getConfiguration();
           users = m_users;
       }

       // Return user settings
       Map userSettings = (Map) users.get(username.toLowerCase());
       if (userSettings == null)
           throw new UnknownSecurityObjectException("User \"" + username + "\" does not exist.");
       else
           return userSettings;
   }

   /**
    * This method retrieves a hashmap of the settings for a certain group.
    * @param groupID id of the group to retrieve the settings from
    * @exception UnknownSecurityObjectException thrown if the id specified does not exist
    * @return information about the group encapsulated in a map
    */
   private Map getGroupSettings(String groupID) throws UnknownSecurityObjectException {
       // Get groups hashmap from within a sync on this, since the configuration may be replaced when the file is reloaded.
       Map groups;
       synchronized (this) {
           getConfiguration();
           groups = m_groups;
       }

       // Return group settings
       Map groupSettings = (Map) groups.get(groupID.toLowerCase());
       if (groupSettings == null)
           throw new UnknownSecurityObjectException("Group \"" + groupID + "\" does not exist.");
       else
           return groupSettings;
   }

   /**
    * This method retrieves a hashmap of the settings for a certain grant.
    * @param grantID id of the grant to retrieve the settings from
    * @exception UnknownSecurityObjectException thrown if the id specified does not exist
    * @return information about the grant encapsulated in a map
    */
   private Map getGrantSettings(String grantID) throws UnknownSecurityObjectException {
       // Get grants hashmap from within a sync on this, since the configuration may be replaced when the file is reloaded.
       Map grants;
       synchronized (this) {
           getConfiguration();
           grants = m_grants;
       }

       // Return grant settings
       Map grantSettings = (Map) grants.get(grantID.toLowerCase());
       if (grantSettings == null)
           throw new UnknownSecurityObjectException("Grant \"" + grantID + "\" does not exist.");
       else
           return grantSettings;
   }

   /**
    * This method will modify the users group membership array and the group user membership array to reflect any changes that had to be made to add a user
    * to a group
    * @param username name of the user to add membership to.  This is assumed to be lower case.
    * @param groupID group id of group to add user to.  This is assumed to be lower case.
    */
   private void internalAddUserToGroup(String username, String groupID) {
       // Get user and group information
       Map userSettings = (Map) m_users.get(username);
       Map groupSettings = (Map) m_groups.get(groupID);

       // Add group to user list
       String[] oldGroupList = (String[]) userSettings.get("MEMBERSHIP");
       if (oldGroupList != null) {
           userSettings.remove("MEMBERSHIP");
           boolean addUser = true;
           String[] newGroupList = new String[oldGroupList.length + 1];
           for (int i = 0; i < oldGroupList.length; i++) {
               // Check to see if the group is to be added
               if (oldGroupList[i].compareToIgnoreCase(groupID) == 0) {
                   addUser = false;
                   break;
               } else
                   newGroupList[i] = oldGroupList[i];
           }

           if (addUser) {
               newGroupList[oldGroupList.length] = groupID;
               userSettings.put("MEMBERSHIP", newGroupList);
           } else
               userSettings.put("MEMBERSHIP", oldGroupList);
       } else
           userSettings.put("MEMBERSHIP", new String[]{groupID});

       // Add user into member list
       String[] oldUserList = (String[]) groupSettings.get("MEMBERSHIP");
       LOGGER.debug("Updating Group/User membership: " + oldUserList);
       if (oldUserList != null) {
           groupSettings.remove("MEMBERSHIP");
           boolean addUser = true;
           String[] newUserList = new String[oldUserList.length + 1];
           for (int i = 0; i < oldUserList.length; i++) {
               // Check to see if the user is to be added
               if (oldUserList[i].compareToIgnoreCase(username) == 0) {
                   addUser = false;
                   break;
               } else
                   newUserList[i] = oldUserList[i];
           }

           if (addUser) {
               newUserList[oldUserList.length] = username;
               groupSettings.put("MEMBERSHIP", newUserList);
               LOGGER.debug("Changed Group/User membership information: " + groupSettings.get("MEMBERSHIP"));
           } else
               groupSettings.put("MEMBERSHIP", oldUserList);
       } else {
           groupSettings.put("MEMBERSHIP", new String[]{username});
           LOGGER.debug("Added new Group/User membership information: " + groupSettings.get("MEMBERSHIP"));
       }
   }

   /**
    * This method will attach an expiration to a user to access to a new grant and will attach the grant to the user
    * @param username name of the user that you wish to give the new grant access to.  This is assumed to be lower case.
    * @param grantID the id of the grant that you wish to give the user access to.  This is assumed to be lower case.
    * @param expiration the date in which you want the user's rights to expire.  (A vlaue of null means that this grant will never expire.
    */
   private void internalGrantUserAccessTo(String username, String grantID, Date expiration) {
       // Get user and grant information
       Map userSettings = (Map) m_users.get(username);
       Map grantSettings = (Map) m_grants.get(grantID);

       // Add grant to user list
       ArrayList grants = (ArrayList) userSettings.get("GRANT_ACCESS");
       if (grants != null) {
           // See if the grant exists and remove it if it does
           Iterator grantIter = grants.iterator();
           while (grantIter.hasNext()) {
               GrantAccess curGrant = (GrantAccess) grantIter.next();
               if (curGrant.getGrantID().compareToIgnoreCase(grantID) == 0) {
                   grantIter.remove();
                   break;
               }
           }

           // Add the grant into the list
           grants.add(new GrantAccess(grantID.toLowerCase(), expiration));
       } else {
           ArrayList newGrants = new ArrayList();
           newGrants.add(new GrantAccess(grantID.toLowerCase(), expiration));
           userSettings.put("GRANT_ACCESS", newGrants);
       }

       // Add user into grant grants
       ArrayList userGrants = (ArrayList) grantSettings.get("USER_GRANTS");
       LOGGER.debug("Updating Grant/User Access Information");
       if (userGrants != null) {
           // See if the user exists and remove it if it does
           Iterator grantIter = userGrants.iterator();
           while (grantIter.hasNext()) {
               UserGrant curGrant = (UserGrant) grantIter.next();
               if (curGrant.getUsername().compareToIgnoreCase(username) == 0) {
                   LOGGER.debug("Removed previous user access information");
                   grantIter.remove();
                   break;
               }
           }

           // Add the user into the list
           userGrants.add(new UserGrant(username.toLowerCase(), expiration));
           LOGGER.debug("Adding into existing user access information");
       } else {
           ArrayList newGrants = new ArrayList();
           newGrants.add(new UserGrant(username.toLowerCase(), expiration));
           grantSettings.put("USER_GRANTS", newGrants);
           LOGGER.debug("Added new user access information: (" + newGrants + "," + newGrants.size() + ")");
       }
   }

   /**
    * This method will attach an expiration to a group to access to a new grant and will attach the grant to the group
    * @param groupID id of the group that you wish to give the new grant access to.  This is assumed to be lower case.
    * @param grantID the id of the grant that you wish to give the group access to.  This is assumed to be lower case.
    * @param expiration the date in which you want the grant to expire for the group.  (A value of null means that this grant will never expire.
    */
   private void internalGrantGroupAccessTo(String groupID, String grantID, Date expiration) {
       // Get group and grant information
       Map groupSettings = (Map) m_groups.get(groupID);
       Map grantSettings = (Map) m_grants.get(grantID);

       // Add grant to group list
       ArrayList grants = (ArrayList) groupSettings.get("GRANT_ACCESS");
       if (grants != null) {
           // See if the grant exists and remove it if it does
           Iterator grantIter = grants.iterator();
           while (grantIter.hasNext()) {
               GrantAccess curGrant = (GrantAccess) grantIter.next();
               if (curGrant.getGrantID().compareToIgnoreCase(grantID) == 0) {
                   grantIter.remove();
                   break;
               }
           }

           // Add the grant into the list
           grants.add(new GrantAccess(grantID.toLowerCase(), expiration));
       } else {
           ArrayList newGrants = new ArrayList();
           newGrants.add(new GrantAccess(grantID.toLowerCase(), expiration));
           groupSettings.put("GRANT_ACCESS", newGrants);
       }

       // Add group into grant grants
       ArrayList groupGrants = (ArrayList) grantSettings.get("GROUP_GRANTS");
       if (groupGrants != null) {
           // See if the group exists and remove it if it does
           Iterator grantIter = groupGrants.iterator();
           while (grantIter.hasNext()) {
               GroupGrant curGrant = (GroupGrant) grantIter.next();
               if (curGrant.getGroupID().compareToIgnoreCase(groupID) == 0) {
                   grantIter.remove();
                   break;
               }
           }

           // Add the group into the list
           groupGrants.add(new GroupGrant(groupID.toLowerCase(), expiration));
       } else {
           ArrayList newGrants = new ArrayList();
           newGrants.add(new GroupGrant(groupID.toLowerCase(), expiration));
           grantSettings.put("GROUP_GRANTS", newGrants);
       }
   }

   /**
    * This method will resolve the group to an active group id
    * @param groups map of group information
    * @param shortDescription short description of group to find
    * @return the matching group id, or null if no group matches
    */
   private String resolveGroupID(Map groups, String shortDescription) {
       // First check to see if an entry already exists (assuming group id check)
       if (groups.containsKey(shortDescription))
           return shortDescription;

       // Next, try matching this to a group short description
       Iterator groupsIter = groups.values().iterator();
       while (groupsIter.hasNext()) {
           Map groupSettings = (Map) groupsIter.next();
           String curGroupName = (String) groupSettings.get("SHORT_DESCRIPTION");
           if (LOGGER.isDebugEnabled())
               LOGGER.debug("Checking for group by short description: " + shortDescription + "|" + curGroupName);

           // If we got one, return that instead
           if (shortDescription.equalsIgnoreCase(curGroupName))
               return (String) groupSettings.get("ID");
       }

       return null;
   }
}
