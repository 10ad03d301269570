/*
 * Defines the login module contract. Four flags report the module's usage setting, and initialize
 * takes the subject and callback handler. The login, commit, abort and logout methods each return
 * a boolean or throw LoginException.
 */
package no.zenlara.foundation.security.provider.jaas;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import no.zenlara.foundation.security.provider.ISubject;

public interface IJAASLoginModule 
{
	boolean getIsRequired();
    
    boolean getIsRequisite();

    boolean getIsSufficient();

    boolean getIsOptional();
    
    void initialize(ISubject subject, CallbackHandler callbackHandler);

    boolean login() throws LoginException;

    boolean logout() throws LoginException;

    boolean commit() throws LoginException;

    boolean abort() throws LoginException;
    
}
