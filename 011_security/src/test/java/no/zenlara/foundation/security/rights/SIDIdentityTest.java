/*
 * Checks that SIDIdentity gives the standard text form of a binary SID, that
 * GroupMembershipWithSID encodes it the same way, and that two SIDs differing in one byte are not
 * equal.
 */
package no.zenlara.foundation.security.rights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SIDIdentityTest {

    /** S-1-5-21-3623811015-3361044348-30300820-1013 in binary form. */
    static final byte[] SID = { 1, 5, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, (byte) 0xC7, (byte) 0xF7, (byte) 0xFE,
            (byte) 0xD7, 124, 119, 85, (byte) 0xC8, (byte) 0x94, 90, (byte) 0xCE, 1, (byte) 0xF5, 3, 0, 0 };

    @Test
    public void encodesTheStandardTextFormOfTheSid() {
        SIDIdentity identity = new SIDIdentity(SID);
        assertEquals("S-1-5-21-3623811015-3361044348-30300820-1013", identity.getName());
        assertEquals(identity.getName(), new GroupMembershipWithSID("group", SID, "test").getEncodedSID());
        // The array is cloned so that the shared static SID stays unchanged for other tests.
        byte[] other = SID.clone();
        other[24] = (byte) 0xF6;
        assertFalse(identity.equals(new SIDIdentity(other)));
    }
}
