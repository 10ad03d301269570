package no.zenlara.foundation.security;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.zenlara.foundation.security.administration.GenericSecurityAdministrator;
import no.zenlara.foundation.security.jaas.IJAASLoginMgr;
import no.zenlara.foundation.security.jaas.InternalAnonymousUserCallbackHandler;
import no.zenlara.foundation.security.jaas.JAASSecurityFactory;
import no.zenlara.foundation.security.provider.XMLSecurityProvider;
import no.zenlara.foundation.security.provider.jaas.JAASGenericLoginFactory;

/** The security beans of the tests, set up by their setters as the start's Spring XML does. */
public class SecurityBeans {
    public final XMLSecurityProvider provider = new XMLSecurityProvider();
    public final JAASGenericLoginFactory login = new JAASGenericLoginFactory();
    public final JAASSecurityFactory factory = new JAASSecurityFactory();
    public final GenericSecurityAdministrator admin = new GenericSecurityAdministrator();

    /** @param usersFile class path name of the XML user file */
    public SecurityBeans(String usersFile) {
        provider.setXmlUsersFilename(usersFile);
        provider.afterPropertiesSet();
        login.setSecurityHelper(provider);
        login.setRequired(true);
        login.afterPropertiesSet();
    }

    public SecurityBeans start() {
        return start(Arrays.asList(login), Arrays.asList(provider), null);
    }

    public SecurityBeans start(List loginModules, List principalDecorators, List meterHandlers) {
        factory.setLoginModules(loginModules);
        factory.setPermissionDecorators(Collections.singletonList(provider));
        factory.setPrincipalDecorators(principalDecorators);
        factory.setMeterHandlers(meterHandlers);
        factory.setAnonymousUsername("anonymous");
        factory.afterPropertiesSet();
        admin.setSecurityFactory(factory);
        admin.setSecurityAdminProvider(provider);
        admin.afterPropertiesSet();
        return this;
    }

    public String login(String name, String password) throws Exception {
        return ((IJAASLoginMgr) factory.getUserSessionMgr()).login(name, new InternalAnonymousUserCallbackHandler(name, password));
    }

    /** Runs the action as the user of the token, as a request of the web app runs. */
    public Object as(String token, PrivilegedExceptionAction action) throws Exception {
        return factory.getSecurityContext().doAsUser(token, action);
    }

    public IUserSecurity user() throws NoUserConfiguredException {
        return factory.getCurrentUserSecurity();
    }

    /** Copies users.xml to a new name beside it on the class path, for the tests that write it. */
    public static String copyOfUsers(String name) throws Exception {
        File users = new File(SecurityBeans.class.getClassLoader().getResource("users.xml").toURI());
        Files.copy(users.toPath(), users.toPath().resolveSibling(name), StandardCopyOption.REPLACE_EXISTING);
        return name;
    }
}
