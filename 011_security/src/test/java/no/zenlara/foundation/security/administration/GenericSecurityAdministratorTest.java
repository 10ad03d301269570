/*
 * These tests drive the administration API against XML user files. Each test that writes first
 * copies users.xml under its own name beside it on the class path, so the shared file stays as it
 * was. The test builds SecurityBeans over the copy, changes users, groups and grants through
 * admin, and checks the result in one of two ways: through the provider's query methods, or by
 * building a second SecurityBeans over the same file, which rereads it and so sees only what was
 * written back. One test installs a SecurityManager only to record which permissions the three
 * list getters check.
 */
package no.zenlara.foundation.security.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.AuthPermission;

import no.zenlara.foundation.security.SecurityBeans;
import no.zenlara.foundation.security.internal.GroupGrant;
import no.zenlara.foundation.security.internal.UserGrant;
import no.zenlara.foundation.security.rights.StringValuePrincipal;

import org.junit.Test;

public class GenericSecurityAdministratorTest {

    /**
     * Collects the names into a set, so that asserts compare membership without depending on the
     * order in which the view iterates.
     */
    static Set usernames(IUsers users) {
        Set names = new HashSet();
        for (Iterator i = users.iterator(); i.hasNext();)
            names.add(((IUser) i.next()).getUsername());
        return names;
    }

    /** A copy of users.xml under name, with each pair of strings replaced. */
    static String copyOfUsers(String name, String... replacements) throws Exception {
        // Resolves users.xml through the same class loader as SecurityBeans, so the copy lands in
        // that class-path folder and the provider can load it by bare name.
        Path users = Paths.get(SecurityBeans.class.getClassLoader().getResource("users.xml").toURI());
        String xml = new String(Files.readAllBytes(users), "UTF-8");
        // Replacements come in (from, to) pairs, and an odd count makes replacements[i + 1] throw.
        // Each String.replace changes every occurrence. For example, the pair ("<groups>",
        // "<groups><group ID=\"editors\" .../>") puts the editors group first inside each groups
        // element.
        for (int i = 0; i < replacements.length; i += 2)
            xml = xml.replace(replacements[i], replacements[i + 1]);
        // Files.write replaces any file of that name, so each run starts from the current
        // users.xml.
        Files.write(users.resolveSibling(name), xml.getBytes("UTF-8"));
        return name;
    }

    static boolean allowed(SecurityBeans beans, String token, String perm) throws Exception {
        // The check runs inside beans.as, so user() answers for the token's user; the Boolean
        // comes back as Object, hence the cast.
        return ((Boolean) beans.as(token, () -> beans.user().checkPermission(new AuthPermission(perm)))).booleanValue();
    }

    @Test
    public void createsChangesAndRemovesUsersGroupsAndGrantsInTheUserFile() throws Exception {
        String file = SecurityBeans.copyOfUsers("administration.xml");
        // Baseline: the shared users.xml is expected to hold exactly these three users.
        ISecurityAdministration admin = new SecurityBeans(file).start().admin;
        assertEquals(new HashSet(Arrays.asList("anonymous", "admin", "restricted")), usernames(admin.getUsers()));

        // No ID is set: the group is later found as "editors", so the test expects the ID to be
        // derived from the short description in lower case.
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
        // Membership and access are changed after add, through lookups on the views, and the
        // reread below checks that these later changes reach the file too.
        admin.getUsers().getUser("editor").addToGroup("editors");
        admin.getGroups().getGroup("editors").grantAccess("edit", null);
        admin.getGroups().getGroup("editors").setLongDescription("Those who edit");
        assertTrue(admin.getUsers().remove(admin.getUsers().getUser("restricted")));

        // A fresh SecurityBeans over the same file name rereads it, so everything asserted from
        // here on was written to disk by the first admin.
        SecurityBeans again = new SecurityBeans(file).start();
        assertEquals(new HashSet(Arrays.asList("anonymous", "admin", "editor")), usernames(again.admin.getUsers()));
        assertEquals("Those who edit", again.admin.getGroups().getGroup("editors").getLongDescription());
        // A successful login with "pen" shows that the password was stored in a form the login
        // module accepts.
        String token = again.login("editor", "pen");
        assertTrue(allowed(again, token, "no.zenlara.foundation.ui.edit"));
        // The principal "edit" reaches the user only through grant "edit", which is held by group
        // editors.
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

        // The provider answers from the new entries at once, with no reload in between.
        assertEquals(Arrays.asList("carol"), Arrays.asList(beans.provider.getGroupMembers("editors")));
        assertEquals("carol", beans.provider.getUsersWhoHaveAccessToGrant("ui")[0].getUsername());
        // Index 1 expects writers after the group that already held "ui" in users.xml.
        assertEquals("writers", beans.provider.getGroupsWhoHaveAccessToGrant("ui")[1].getGroupID());
        // This check reads the file written by the adds above and expects the grant's value
        // principal query=category:public to survive the write back.
        assertTrue(new SecurityBeans(file).provider.getGrantPrincipals("publicdocs").contains(new StringValuePrincipal("query", "category:public")));
    }

    @Test
    public void removingAGrantTakesItFromItsUsersAndGroups() throws Exception {
        String file = SecurityBeans.copyOfUsers("removegrant.xml");
        SecurityBeans beans = new SecurityBeans(file).start();
        assertTrue(beans.admin.getGrants().remove(beans.admin.getGrants().getGrant("alldocs")));
        assertTrue(beans.admin.getGrants().remove(beans.admin.getGrants().getGrant("ui")));

        String token = beans.login("admin", "secret");
        // Once alldocs and ui are removed, admin no longer has the edit permission, even in a new
        // session.
        assertFalse(allowed(beans, token, "no.zenlara.foundation.ui.edit"));
        SecurityBeans again = new SecurityBeans(file).start();
        assertEquals(new HashSet(Arrays.asList("publicdocs")), new HashSet(Arrays.asList(again.provider.getGrantList())));
        // Group users is expected to have lost its grants together with the removed grant entries.
        assertEquals(0, again.provider.getGroupGrants("users").length);
    }

    @Test
    public void removingAUserOrAGroupTakesItFromItsGroupsAndGrants() throws Exception {
        SecurityBeans beans = new SecurityBeans(SecurityBeans.copyOfUsers("removeuser.xml")).start();
        assertTrue(beans.admin.getUsers().remove(beans.admin.getUsers().getUser("restricted")));
        assertFalse(Arrays.asList(beans.provider.getGroupMembers("users")).contains("restricted"));
        // publicdocs is expected to have had restricted as its only direct user.
        assertEquals(0, beans.provider.getUsersWhoHaveAccessToGrant("publicdocs").length);
        assertTrue(beans.admin.getGroups().remove(beans.admin.getGroups().getGroup("users")));
        // ui is expected to have had group users as its only group.
        assertEquals(0, beans.provider.getGroupsWhoHaveAccessToGrant("ui").length);
    }

    @Test
    public void aNewGrantForUnknownUsersOrGroupsListsNone() throws Exception {
        SecurityBeans beans = new SecurityBeans(SecurityBeans.copyOfUsers("ghostgrant.xml")).start();
        // The names ghost and ghosts match no user or group, and the null arguments leave the
        // other details unset.
        beans.provider.createNewGrant("Ghost", null, null, null, new UserGrant[] { new UserGrant("ghost", (Date) null) },
                new GroupGrant[] { new GroupGrant("ghosts", (Date) null) });
        // The grant is looked up as "ghost", the lower-cased short description, and its unknown
        // holders are left out of both lists.
        assertEquals(0, beans.provider.getUsersWhoHaveAccessToGrant("ghost").length);
        assertEquals(0, beans.provider.getGroupsWhoHaveAccessToGrant("ghost").length);
    }

    @Test
    public void membershipListsMayHaveSpacesAfterTheCommas() throws Exception {
        // The first pair gives admin's membership a space after the comma; the second defines
        // editors so that the name resolves.
        SecurityBeans beans = new SecurityBeans(copyOfUsers("spaces.xml",
                "PASSWORD=\"secret\" MEMBERSHIP=\"users\"", "PASSWORD=\"secret\" MEMBERSHIP=\"users, editors\"",
                "<groups>", "<groups><group ID=\"editors\" SHORT_DESCRIPTION=\"Editors\"/>")).start();
        // The list keeps the file's order, and " editors" is read without its space.
        assertEquals(Arrays.asList("users", "editors"), Arrays.asList(beans.provider.getUserMembership("admin")));
        assertEquals(Arrays.asList("admin"), Arrays.asList(beans.provider.getGroupMembers("editors")));
    }

    @Test
    public void removingThroughTheSetViewsLeavesTheEntriesOut() throws Exception {
        // restricted and anonymous list the group users twice.
        SecurityBeans beans = new SecurityBeans(copyOfUsers("setviews.xml",
                "MEMBERSHIP=\"users\"/>", "MEMBERSHIP=\"users,Users\"/>",
                "PASSWORD=\"pw\" MEMBERSHIP=\"users\"", "PASSWORD=\"pw\" MEMBERSHIP=\"users,Users\"")).start();
        IUsers members = (IUsers) beans.admin.getGroups().getGroup("users").getUsers();
        // One remove is expected to take restricted out even though it is listed under both
        // spellings.
        assertTrue(members.remove(beans.admin.getUsers().getUser("restricted")));
        assertEquals(new HashSet(Arrays.asList("anonymous", "admin")), usernames(members));
        Set groups = beans.admin.getUsers().getUser("anonymous").getGroupMembership();
        assertTrue(groups.remove(beans.admin.getGroups().getGroup("users")));
        // A single remove leaves nothing, so "users" and "Users" count as one group.
        assertFalse(groups.iterator().hasNext());

        Set grantGroups = ((Grant) beans.admin.getGrants().getGrant("ui")).getGroupGrants();
        Iterator i = grantGroups.iterator();
        i.next();
        // Removing through the iterator must reach the grant itself, not just a copy of the set.
        i.remove();
        assertEquals(0, grantGroups.size());
        beans.admin.getGroups().getGroup("users").grantAccess("ui", null);
        Set groupGrants = beans.admin.getGroups().getGroup("users").getGrants();
        // Group users gets ui again so that removal can also be tried from the group's side.
        assertTrue(groupGrants.remove(groupGrants.iterator().next()));
        assertEquals(0, groupGrants.size());

        IGrant grant = beans.admin.createGrant();
        grant.setShortDescription("Two");
        grant.addPrincipal(new StringValuePrincipal("a", null));
        grant.addPrincipal(new StringValuePrincipal("b", null));
        beans.admin.getGrants().add(grant);
        // The principals are removed one by one through the iterator while it runs; "two" is the
        // ID derived from "Two".
        for (i = beans.admin.getGrants().getGrant("two").getPrincipals().iterator(); i.hasNext();) {
            i.next();
            i.remove();
        }
        assertEquals(0, beans.admin.getGrants().getGrant("two").getPrincipals().size());

        IUser dave = beans.admin.createUser("dave");
        dave.addToGroup("users");
        // Writing into the array from toArray must not touch the membership; the assert shows the
        // array is separate.
        dave.getGroupMembership().toArray()[0] = "other";
        assertEquals("users", dave.getGroupMembership().toArray()[0]);
    }

    @Test
    public void listsGrantsUnderTheGrantsListPermission() throws Exception {
        // Nothing is written here, so the shared file is used directly.
        SecurityBeans beans = new SecurityBeans("users.xml").start();
        final List checked = new ArrayList();
        System.setSecurityManager(new SecurityManager() {
            // Records only AuthPermission names; without a call to super, every check passes,
            // which is also what lets setSecurityManager(null) succeed afterwards.
            public void checkPermission(Permission perm) {
                if (perm instanceof AuthPermission) checked.add(perm.getName());
            }
        });
        try {
            beans.admin.getUsers();
            beans.admin.getGroups();
            beans.admin.getGrants();
        } finally {
            // Removed in finally so that later tests never run under this manager, even when a
            // getter throws.
            System.setSecurityManager(null);
        }
        // The exact list means each getter checked one AuthPermission, in call order, and no
        // other.
        assertEquals(Arrays.asList("no.zenlara.foundation.security.administration.users.list",
                "no.zenlara.foundation.security.administration.groups.list",
                "no.zenlara.foundation.security.administration.grants.list"), checked);
    }
}
