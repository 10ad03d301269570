/*
 * Holds four usage flags behind plain getters and setters. Subclass factories pass these flags
 * into the constructor of each login module they build, so setting a flag here shapes every module
 * they create afterwards.
 */
package no.zenlara.foundation.security.provider.jaas;

public class JAASBaseLoginFactory 
{
	// Usage properties
    private boolean m_requisite = false;
    private boolean m_required = false;
    private boolean m_sufficient = false;
    /**
     * Only this flag starts true, and each setter changes just its own field, so setting another
     * flag leaves optional true unless it is cleared too.
     */
    private boolean m_optional = true;
    
    public boolean getRequisite()
    {
        return m_requisite;
    }

    public boolean getRequired()
    {
        return m_required;
    }

    public boolean getSufficient()
    {
        return m_sufficient;
    }

    public boolean getOptional()
    {
        return m_optional;
    }

    public void setRequisite(boolean requisite)
    {
        m_requisite = requisite;
    }

    public void setRequired(boolean required)
    {
        m_required = required;
    }

    public void setSufficient(boolean sufficient)
    {
        m_sufficient = sufficient;
    }

    public void setOptional(boolean optional)
    {
        m_optional = optional;
    }
}
