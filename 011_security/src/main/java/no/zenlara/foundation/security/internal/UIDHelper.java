package no.zenlara.foundation.security.internal;

/**
 * Encodes Windows SIDs as the user security uids sent to the search engine.
 */

public class UIDHelper {
    /**
     * Creates the standard text form of a binary SID: S-revision-authority-sub1-...
     * 
     * @param sid
     *          the SID: revision, sub-authority count, 48-bit big-endian authority, then each
     *          sub-authority as a 32-bit little-endian number.
     * @return the SID as text.
     */

    public static String createFDSUID(byte[] sid) {
        long authority = 0;
        for (int i = 2; i < 8; i++)
            authority = (authority << 8) | (sid[i] & 0xFF);
        StringBuffer uid = new StringBuffer("S-").append(sid[0] & 0xFF).append('-').append(authority);
        for (int i = 0; i < (sid[1] & 0xFF); i++) {
            int offset = 8 + 4 * i;
            long sub = (sid[offset] & 0xFFL) | (sid[offset + 1] & 0xFFL) << 8 | (sid[offset + 2] & 0xFFL) << 16
                    | (sid[offset + 3] & 0xFFL) << 24;
            uid.append('-').append(sub);
        }
        return uid.toString();
    }
}
