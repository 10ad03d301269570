package no.zenlara.foundation.security.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.AuthPermission;

import no.zenlara.foundation.security.SecurityBeans;
import no.zenlara.foundation.security.rights.StringValuePrincipal;

import org.junit.Test;

public class GenericSecurityAdministratorTest {

    static Set usernames(IUsers users) {
        Set names = new HashSet();
        for (Iterator i = users.iterator(); i.hasNext();)
            names.add(((IUser) i.next()).getUsername());
        return names;
    }

    static boolean allowed(SecurityBeans beans, String token, String perm) throws Exception {
        return ((Boolean) beans.as(token, () -> beans.user().checkPermission(new AuthPermission(perm)))).booleanValue();
    }

    @Test
    public void createsChangesAndRemovesUsersGroupsAndGrantsInTheUserFile() throws Exception {
        String file = SecurityBeans.copyOfUsers("administration.xml");
        ISecurityAdministration admin = new SecurityBeans(file).start().admin;
        assertEquals(new HashSet(Arrays.asList("anonymous", "admin", "restricted")), usernames(admin.getUsers()));

        IGroup group = admin.createGroup();
        group.setShortDescription("Editors");
        admin.getGroups().add(group);
        IGrant grant = admin.createGrant();
        grant.setShortDescription("Edit");
        grant.addPermission(new AuthPermission("no.zenlara.foundation.ui.edit"));
        grant.addPrincipal(new StringValuePrincipal("edit", null));
        admin.getGrants().add(grant);
        IUser user = admin.createUser("editor");
        user.setPassword("pen".toCharArray());
        admin.getUsers().add(user);
        admin.getUsers().getUser("editor").addToGroup("editors");
        admin.getGroups().getGroup("editors").grantAccess("edit", null);
        admin.getGroups().getGroup("editors").setLongDescription("Those who edit");
        assertTrue(admin.getUsers().remove(admin.getUsers().getUser("restricted")));

        SecurityBeans again = new SecurityBeans(file).start();
        assertEquals(new HashSet(Arrays.asList("anonymous", "admin", "editor")), usernames(again.admin.getUsers()));
        assertEquals("Those who edit", again.admin.getGroups().getGroup("editors").getLongDescription());
        String token = again.login("editor", "pen");
        assertTrue(allowed(again, token, "no.zenlara.foundation.ui.edit"));
        assertTrue(((Set) again.as(token, () -> again.user().getPrincipals())).contains(new StringValuePrincipal("edit", null)));
    }

    @Test
    public void newUsersAndGroupsShowOnBothSidesAndWriteBackKeepsValueRights() throws Exception {
        String file = SecurityBeans.copyOfUsers("bothsides.xml");
        SecurityBeans beans = new SecurityBeans(file).start();
        IGroup editors = beans.admin.createGroup();
        editors.setShortDescription("Editors");
        beans.admin.getGroups().add(editors);
        IUser carol = beans.admin.createUser("carol");
        carol.addToGroup("editors");
        carol.grantAccess("ui", null);
        beans.admin.getUsers().add(carol);
        IGroup writers = beans.admin.createGroup();
        writers.setShortDescription("Writers");
        writers.grantAccess("ui", null);
        beans.admin.getGroups().add(writers);

        assertEquals(Arrays.asList("carol"), Arrays.asList(beans.provider.getGroupMembers("editors")));
        assertEquals("carol", beans.provider.getUsersWhoHaveAccessToGrant("ui")[0].getUsername());
        assertEquals("writers", beans.provider.getGroupsWhoHaveAccessToGrant("ui")[1].getGroupID());
        assertTrue(new SecurityBeans(file).provider.getGrantPrincipals("publicdocs").contains(new StringValuePrincipal("query", "category:public")));
    }

    @Test
    public void removingAGrantTakesItFromItsUsersAndGroups() throws Exception {
        String file = SecurityBeans.copyOfUsers("removegrant.xml");
        SecurityBeans beans = new SecurityBeans(file).start();
        assertTrue(beans.admin.getGrants().remove(beans.admin.getGrants().getGrant("alldocs")));
        assertTrue(beans.admin.getGrants().remove(beans.admin.getGrants().getGrant("ui")));

        String token = beans.login("admin", "secret");
        assertFalse(allowed(beans, token, "no.zenlara.foundation.ui.edit"));
        SecurityBeans again = new SecurityBeans(file).start();
        assertEquals(new HashSet(Arrays.asList("publicdocs")), new HashSet(Arrays.asList(again.provider.getGrantList())));
        assertEquals(0, again.provider.getGroupGrants("users").length);
    }

    @Test
    public void listsGrantsUnderTheGrantsListPermission() throws Exception {
        SecurityBeans beans = new SecurityBeans("users.xml").start();
        final List checked = new ArrayList();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
                if (perm instanceof AuthPermission) checked.add(perm.getName());
            }
        });
        try {
            beans.admin.getUsers();
            beans.admin.getGroups();
            beans.admin.getGrants();
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Arrays.asList("no.zenlara.foundation.security.administration.users.list",
                "no.zenlara.foundation.security.administration.groups.list",
                "no.zenlara.foundation.security.administration.grants.list"), checked);
    }
}
