/*
 * These tests cover login, acting as a user, sessions and metering through the JAASSecurityFactory
 * that SecurityBeans builds. A token from login is handed to beans.as, and inside that call user()
 * gives the token's user. The session test grants access with an expiry date in a copied user file
 * and waits in real time for the grant to lapse.
 */
package no.zenlara.foundation.security.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.security.auth.AuthPermission;
import javax.security.auth.login.FailedLoginException;

import no.zenlara.foundation.security.IUserSessionMgr;
import no.zenlara.foundation.security.IllegalSecurityTokenException;
import no.zenlara.foundation.security.SecurityBeans;
import no.zenlara.foundation.security.provider.IMeter;
import no.zenlara.foundation.security.provider.XMLSecurityProvider;
import no.zenlara.foundation.security.rights.GroupMembership;
import no.zenlara.foundation.security.rights.StringValuePrincipal;

import org.junit.Test;

public class JAASSecurityFactoryTest {

    static final Permission SESSION_ADMIN = new AuthPermission("no.zenlara.foundation.security.session.admin");

    /**
     * This is the same helper as in the administration tests, but it takes any Permission rather
     * than building an AuthPermission from a name.
     */
    static boolean allowed(SecurityBeans beans, String token, Permission perm) throws Exception {
        return ((Boolean) beans.as(token, () -> beans.user().checkPermission(perm))).booleanValue();
    }

    @Test
    public void logsInWithNameAndPasswordAndRefusesAWrongOne() throws Exception {
        SecurityBeans beans = new SecurityBeans("users.xml").start();
        String token = beans.login("admin", "secret");
        assertEquals("admin", beans.as(token, () -> beans.user().getUserID()));
        try {
            // Only the case of one letter differs, so the password comparison is expected to be
            // case sensitive.
            beans.login("admin", "Secret");
            fail("wrong password accepted");
        } catch (FailedLoginException expected) {
        }
    }

    @Test
    public void guestTokenRunsAsTheAnonymousUser() throws Exception {
        SecurityBeans beans = new SecurityBeans("users.xml").start();
        // Outside beans.as there is no current user.
        assertFalse(beans.factory.inUserContext());
        assertEquals("anonymous", beans.as(IUserSessionMgr.GUEST_TOKEN, () -> beans.user().getUserID()));
        // The empty token is also expected to run as a user holding the nxtid permission.
        assertTrue(allowed(beans, "", new AuthPermission("no.zenlara.foundation.ui.nxtid")));
    }

    @Test
    public void runsAsAUserWithItsPermissionsGroupsAndRights() throws Exception {
        SecurityBeans beans = new SecurityBeans("users.xml").start();
        // "Admin" logs in, so user names are expected to match regardless of case.
        String admin = beans.login("Admin", "secret");
        String restricted = beans.login("restricted", "pw");
        assertTrue(allowed(beans, admin, SESSION_ADMIN));
        // the restricted user's grant of it has expired
        assertFalse(allowed(beans, restricted, SESSION_ADMIN));
        try {
            // A denied check also throws from AccessController, which shows the user's rights take
            // part in Java access control inside beans.as.
            beans.as(restricted, () -> { AccessController.checkPermission(SESSION_ADMIN); return null; });
            fail("denied permission passed");
        } catch (AccessControlException expected) {
        }
        assertEquals(new HashSet(Arrays.asList(new GroupMembership("Users", XMLSecurityProvider.class.getName()),
                new StringValuePrincipal("query", "category:public"))), beans.as(restricted, () -> beans.user().getPrincipals()));
    }

    @Test
    public void sessionsLogOutRefreshAndLoseExpiredGrants() throws Exception {
        SecurityBeans beans = new SecurityBeans(SecurityBeans.copyOfUsers("sessions.xml")).start();
        IUserSessionMgr sessions = beans.factory.getUserSessionMgr();
        String token = beans.login("restricted", "pw");
        // One session besides this login is expected; it remains after the logout below.
        assertEquals(2, sessions.getLoggedInUsers().length);
        assertTrue(Arrays.stream(sessions.getLoggedInUsers()).anyMatch(s -> s.getSecurityToken().equals(token) && s.getUserID().equals("restricted")));

        // The expiry is set 1.5 s ahead, which leaves time to check the grant while it still
        // holds.
        long expires = System.currentTimeMillis() + 1500;
        beans.admin.getUsers().getUser("restricted").grantAccess("alldocs", new Date(expires));
        // The new grant does not reach the live session until refreshUser is called.
        assertFalse(allowed(beans, token, SESSION_ADMIN));
        sessions.refreshUser("restricted");
        assertTrue(allowed(beans, token, SESSION_ADMIN));
        // The sleep ends 50 ms after expiry. No refresh follows, so the lapse must be caught when
        // the permission is checked.
        Thread.sleep(expires - System.currentTimeMillis() + 50);
        assertFalse(allowed(beans, token, SESSION_ADMIN));

        sessions.logout(token);
        assertEquals(1, sessions.getLoggedInUsers().length);
        try {
            beans.as(token, () -> null);
            fail("token still valid after logout");
        } catch (IllegalSecurityTokenException expected) {
        }
    }

    @Test
    public void metersActionsThroughTheGivenHooksOnly() throws Exception {
        SecurityBeans plain = new SecurityBeans("users.xml").start();
        assertEquals(Boolean.TRUE, plain.as("", () -> plain.user().meterAction("print", null)));

        List metered = new ArrayList();
        // List.add returns true, so the result is just !action.equals("print"), and each call is
        // recorded before it is answered.
        IMeter meter = (subject, action, context) -> metered.add(subject.getUserID() + " " + action) && !action.equals("print");
        SecurityBeans beans = new SecurityBeans("users.xml");
        beans.start(Arrays.asList(beans.login), Arrays.asList(beans.provider), Arrays.asList(meter));
        String token = beans.login("admin", "secret");
        assertEquals(Boolean.TRUE, beans.as(token, () -> beans.user().meterAction("view", null)));
        assertEquals(Boolean.FALSE, beans.as(token, () -> beans.user().meterAction("print", null)));
        // The refused call is recorded too, so the meter is asked for every action, in order.
        assertEquals(Arrays.asList("admin view", "admin print"), metered);
    }
}
