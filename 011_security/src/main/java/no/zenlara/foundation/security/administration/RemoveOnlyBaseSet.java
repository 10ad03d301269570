/*
 * Base for sets whose members cannot be added directly. Both add methods always throw
 * UnsupportedOperationException, with a message built from two strings that subclasses set after
 * construction.
 */
package no.zenlara.foundation.security.administration;

import java.util.Collection;
import java.util.Set;

abstract class RemoveOnlyBaseSet extends BaseSet implements Set {
    private String m_expectedType;
    private String m_addFunction;

    public RemoveOnlyBaseSet() {
        super();
    }

    public RemoveOnlyBaseSet(Object lock) {
        super(lock);
    }

    /**
     * Set this before any add attempt, or the message shows "null" in place of the type.
     */
    protected void setExpectedType(String type) {
        m_expectedType = type;
    }

    protected void setAddFunction(String funcName) {
        m_addFunction = funcName;
    }

    /**
     * With type "users" and function "IGroups#addUser", as GroupMemberSet sets them, the message
     * reads "You must add users through the IGroups#addUser function."
     */
    public boolean add(Object obj) {
        throw new UnsupportedOperationException(new StringBuffer().
                                                append("You must add ").
                                                append(m_expectedType).
                                                append(" through the ").append(m_addFunction).
                                                append(" function.").toString());
    }

    /**
     * Throws the same way even for an empty collection, so bulk adds are refused too.
     */
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException(new StringBuffer().
                                                append("You must add ").
                                                append(m_expectedType).
                                                append(" through the ").append(m_addFunction).
                                                append(" function.").toString());
    }
}
