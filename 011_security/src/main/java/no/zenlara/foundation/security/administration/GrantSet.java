/*
 * Keeps a cache that maps lower-cased grant IDs to Grant objects, loaded from the provider by
 * refresh(). Both add and removeInternal call the provider inside a privileged block while holding
 * m_lock, then rebuild the whole cache. Lookups lower-case the ID first, so matching ignores case.
 * Iteration runs over a GrantSetIterator snapshot.
 */
package no.zenlara.foundation.security.administration;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;
import no.zenlara.foundation.security.internal.IGenericSecurityAdminProvider;

class GrantSet
  extends AddAllBaseSet
  implements IGrants, IInternalRemove
{
  private GenericSecurityAdministrator m_securityAdministrator;
  private Map m_grants;
  private IGenericSecurityAdminProvider m_securityAdminHelper;

  public GrantSet(GenericSecurityAdministrator securityAdministrator, IGenericSecurityAdminProvider securityAdminHelper)
  {
    super(securityAdministrator);

    this.m_securityAdministrator = securityAdministrator;
    this.m_securityAdminHelper = securityAdminHelper;

    // Loading the map here means m_grants is never null when the other methods read it.
    refresh();
  }

  public IGrant getGrant(String grantID)
    throws UnknownSecurityObjectException
  {
    IGrant ret = null;

    synchronized (this.m_lock) {
      // The ID is lower-cased to match the keys built in refresh(), so "Admins" and "admins" find
      // the same Grant.
      ret = (IGrant)this.m_grants.get(grantID.toLowerCase());
    }

    if (ret == null) {
      // A missing grant throws instead of returning null.
      throw new UnknownSecurityObjectException(new StringBuffer().append("Grant \"").append(grantID).append("\" does not exist.").toString());
    }

    return ret;
  }

  public int hashCode()
  {
    synchronized (this.m_lock) {
      return this.m_grants.hashCode();
    }
  }

  public int size() {
    synchronized (this.m_lock) {
      return this.m_grants.size();
    }
  }

  public boolean add(Object newGrantObj)
  {
    if (!(newGrantObj instanceof Grant)) {
      throw new IllegalArgumentException("newGrantObj is not of type Grant.");
    }

    Grant newGrant = (Grant)newGrantObj;

    synchronized (this.m_lock) {
      try {
        // The checked exception from run() comes back wrapped in a PrivilegedActionException,
        // which the catch unwraps.
        AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction()
        {
          public Object run()
            throws UnknownSecurityObjectException
          {
            IGenericSecurityAdminProvider adminHelper = GrantSet.this.m_securityAdminHelper;

            // Only the grant's descriptions, permissions, principals and user and group grants are
            // passed. newGrant itself never enters the map, because refresh() builds fresh Grant
            // objects.
            adminHelper.createNewGrant(newGrant.getShortDescription(), newGrant.getLongDescription(), newGrant.getPermissionsInternal(), newGrant.getPrincipalsInternal(), newGrant.getUserGrantsInternal(), newGrant.getGroupGrantsInternal());

            return null; }  } );
      }
      catch (PrivilegedActionException pae)
      {
        // Both branches rethrow as RuntimeException. Only the message and the wrapped cause
        // differ.
        if (pae.getCause() instanceof UnknownSecurityObjectException) {
          throw new RuntimeException("Unknown error adding grant to security system.", pae.getCause());
        }
        throw new RuntimeException("Unexpected exception.", pae);
      }

      // When the provider call succeeded the map is reloaded, and add then returns true.
      refresh();
    }

    return true;
  }

  public boolean isEmpty() {
    synchronized (this.m_lock) {
      return this.m_grants.isEmpty();
    }
  }

  public Object[] toArray() {
    synchronized (this.m_lock) {
      return this.m_grants.values().toArray();
    }
  }

  public boolean contains(Object grant) {
    if (!(grant instanceof Grant)) {
      throw new IllegalArgumentException("grant is not of type Grant.");
    }

    synchronized (this.m_lock) {
      // Membership is decided by grant ID alone, so a different Grant object with the same ID also
      // counts as present.
      return this.m_grants.containsKey(((Grant)grant).getGrantID().toLowerCase());
    }
  }

  public boolean remove(Object grant)
  {
    if (!(grant instanceof Grant)) {
      throw new IllegalArgumentException("grant is not of type Grant.");
    }

    // Returns false when no grant with that ID is cached.
    return removeInternal(((Grant)grant).getGrantID());
  }

  public Iterator iterator()
  {
    // The lock is passed along so the iterator can copy the values without a concurrent refresh
    // replacing the map mid-copy.
    return new GrantSetIterator(this, this.m_lock, this.m_grants);
  }

  public boolean removeInternal(String removeID)
  {
    synchronized (this.m_lock) {
      // The check uses the lower-cased key, but the provider receives removeID exactly as given.
      if (!this.m_grants.containsKey(removeID.toLowerCase())) {
        return false;
      }

      AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction()
      {
        public Object run()
        {
          IGenericSecurityAdminProvider adminHelper = GrantSet.this.m_securityAdminHelper;

          adminHelper.removeGrant(removeID);

          return null; }  } );
      refresh();

      return true;
    }
  }

  // Reloads the grant list from the provider; keys are lower-cased grant IDs.
  private void refresh()
  {
    HashMap newGrants = new HashMap();

    String[] grantList = (String[])AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        IGenericSecurityAdminProvider adminHelper = GrantSet.this.m_securityAdminHelper;

        return adminHelper.getGrantList(); }  } );
    // IDs that differ only in case share a key, so the later one in the list replaces the earlier.
    for (int i = 0; i < grantList.length; i++) {
      newGrants.put(grantList[i].toLowerCase(), new Grant(this.m_securityAdministrator, this.m_securityAdminHelper, grantList[i]));
    }

    // The old map is replaced as a whole rather than cleared, so a reference obtained earlier
    // keeps its previous contents.
    this.m_grants = newGrants;
  }
}
