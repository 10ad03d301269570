package no.zenlara.foundation.security.provider;

import java.util.Map;

import no.zenlara.foundation.security.MeterActionException;

/**
 * Interface that provides the generic way to meter specific action.
 */

public interface IMeter {
    /**
     * Failure to meter the action is reported by throwing MeterActionException.
     */
    public boolean meterAction(ISubject subject, String action, Map context) throws MeterActionException;
}
