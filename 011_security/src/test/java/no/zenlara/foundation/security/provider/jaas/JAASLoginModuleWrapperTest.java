/*
 * These tests wrap NamesLoginModule, an outside JAAS module, next to the XML login. m_subjectMap
 * is shared by the wrapper factory, which logs in through the module, and by the principal
 * decorator, which adds that module's principals to the user. Each test builds its wrapper and
 * starts m_beans with its own lists of modules and decorators. JUnit creates a new instance for
 * each test, so the map and the beans start fresh every time.
 */
package no.zenlara.foundation.security.provider.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import no.zenlara.foundation.security.SecurityBeans;
import no.zenlara.foundation.security.provider.StaticGroupMembershipPrincipalDecorator;
import no.zenlara.foundation.security.rights.GroupMembership;

import org.junit.Test;

import com.sun.security.auth.UserPrincipal;

public class JAASLoginModuleWrapperTest {

    final JAASLoginModuleWrapperHelper m_subjectMap = new JAASLoginModuleWrapperHelper();
    final SecurityBeans m_beans = new SecurityBeans("users.xml");

    JAASLoginModuleWrapperFactory wrapper(boolean required) throws Exception {
        JAASLoginModuleWrapperFactory wrapper = new JAASLoginModuleWrapperFactory();
        wrapper.setSubjectMap(m_subjectMap);
        wrapper.setJaasLoginModuleClassName(NamesLoginModule.class.getName());
        // These are the users of users.xml; a name outside this list is ignored, or refused when
        // "refuse" is set.
        wrapper.setJaasOptions(Collections.singletonMap("names", "admin,restricted,anonymous"));
        wrapper.setRequired(required);
        wrapper.afterPropertiesSet();
        return wrapper;
    }

    Set principals(String token) throws Exception {
        return (Set) m_beans.as(token, () -> m_beans.user().getPrincipals());
    }

    @Test
    public void wrappedModuleAndStaticGroupAddTheirPrincipals() throws Exception {
        JAASLoginModuleWrapperPrincipalDecorator wrapped = new JAASLoginModuleWrapperPrincipalDecorator();
        wrapped.setSubjectMap(m_subjectMap);
        wrapped.afterPropertiesSet();
        StaticGroupMembershipPrincipalDecorator everyone = new StaticGroupMembershipPrincipalDecorator();
        everyone.setGroupName("Everyone");
        everyone.setExcludeUsers(Arrays.asList("anonymous"));
        everyone.afterPropertiesSet();
        // The XML login runs before the wrapper, and the decorators run as wrapped, then everyone,
        // then the provider.
        m_beans.start(Arrays.asList(m_beans.login, wrapper(false)), Arrays.asList(wrapped, everyone, m_beans.provider), null);

        String admin = m_beans.login("admin", "secret");
        String restricted = m_beans.login("restricted", "pw");
        GroupMembership group = new GroupMembership("Everyone", StaticGroupMembershipPrincipalDecorator.class.getName());
        assertTrue(principals(admin).containsAll(Arrays.asList(new UserPrincipal("admin"), group)));
        assertTrue(principals(restricted).contains(new UserPrincipal("restricted")));
        // The anonymous user is excluded from Everyone.
        assertFalse(principals("").contains(group));

        m_beans.factory.getUserSessionMgr().refreshUser("admin");
        assertTrue(principals(admin).contains(new UserPrincipal("admin")));
        m_beans.factory.getUserSessionMgr().logout(admin);
        m_beans.factory.getUserSessionMgr().logout(restricted);
        // One entry is expected to remain, for the session that was not logged out here.
        assertEquals(1, m_subjectMap.size());
    }

    @Test
    public void requiredWrappedModuleThatIgnoresANameRefusesIt() throws Exception {
        m_beans.start(Arrays.asList(wrapper(true)), Arrays.asList(m_beans.provider), null);
        // The wrapped module never asks for a password, so "any" passes.
        m_beans.login("admin", "any");
        try {
            // The unknown name makes the module's login return false, and because the wrapper is
            // required, the whole login fails.
            m_beans.login("intruder", "any");
            fail("a name no module accepted logged in");
        } catch (LoginException expected) {
        }
    }

    @Test
    public void optionalModuleThatRefusesANameLeavesTheLoginToTheModulesThatAcceptIt() throws Exception {
        JAASLoginModuleWrapperFactory refusing = wrapper(false);
        // This module knows only admin and throws for any other name, yet restricted must still
        // log in through the XML module.
        refusing.setJaasOptions(Map.of("names", "admin", "refuse", "yes"));
        // the guest's login runs as the factory is built
        m_beans.start(Arrays.asList(m_beans.login, refusing), Arrays.asList(m_beans.provider), null);
        m_beans.login("restricted", "pw");
    }

    @Test
    public void optionalModuleWhoseCommitFailsLeavesTheLoginToTheRequiredOne() throws Exception {
        JAASLoginModuleWrapperFactory failing = wrapper(false);
        // The module knows every name but throws in commit; the login of restricted must still
        // succeed.
        failing.setJaasOptions(Map.of("names", "admin,restricted,anonymous", "failcommit", "yes"));
        m_beans.start(Arrays.asList(m_beans.login, failing), Arrays.asList(m_beans.provider), null);
        String token = m_beans.login("restricted", "pw");
        assertEquals("restricted", m_beans.as(token, () -> m_beans.user().getUserID()));
    }
}
