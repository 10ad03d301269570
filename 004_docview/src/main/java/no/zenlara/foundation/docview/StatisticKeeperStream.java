/*
 * Wraps a stage's content stream to measure how long reading it takes, for timing logs. Each read
 * and available call adds its elapsed milliseconds to a running total, while skip, mark and reset
 * pass straight through without timing. On close, the wrapped stream is closed and the total is
 * logged. When this wrapper is linked to the previous stage's wrapper for the same content type,
 * that wrapper's total is subtracted to give this stage's own processing time.
 */
package no.zenlara.foundation.docview;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class StatisticKeeperStream extends InputStream {

    private static final Log TIMER_LOGGER =
        LogFactory.getLog("no.zenlara.foundation.timer.docview");

    private InputStream m_wrappedStream = null;
    /**
     * Wrapper of the earlier stage's stream for the same content type, or null for the first one.
     */
    private StatisticKeeperStream m_previousStageStatKeeper = null;
    private int m_stageIndex = -1;
    private String m_stageClassName;

    /**
     * Sum of milliseconds spent in read and available calls. The resolution is that of
     * System.currentTimeMillis, so very short calls may add 0.
     */
    private long m_readTime = 0L;
    private long m_lastReadStartTime = 0L;
    private long m_lastReadEndTime = 0L;

    public StatisticKeeperStream(InputStream wrappedStream, int stageIndex,
            String stageClassName)
    {
        m_wrappedStream = wrappedStream;
        m_stageIndex = stageIndex;
        m_stageClassName = stageClassName;
    }
    public StatisticKeeperStream(InputStream wrappedStream, int stageIndex,
            String stageClassName, StatisticKeeperStream previous)
    {
        m_wrappedStream = wrappedStream;
        m_stageIndex = stageIndex;
        m_stageClassName = stageClassName;
        m_previousStageStatKeeper = previous;
    }

    public int read() throws IOException {
        m_lastReadStartTime = getTickCount();
        int ret = m_wrappedStream.read();
        m_lastReadEndTime = getTickCount();
        // Both timestamps are kept so the last call's window can be read through
        // getLastReadStartTime and getLastReadEndTime.
        m_readTime += m_lastReadEndTime - m_lastReadStartTime;
        return ret;
    }

    public int read(byte[] array) throws IOException {
        m_lastReadStartTime = getTickCount();
        int ret = m_wrappedStream.read(array);
        m_lastReadEndTime = getTickCount();
        m_readTime += m_lastReadEndTime - m_lastReadStartTime;
        return ret;
    }

    public int read(byte[] array, final int offset, final int length)
            throws IOException
    {
        m_lastReadStartTime = getTickCount();
        int ret = m_wrappedStream.read(array, offset, length);
        m_lastReadEndTime = getTickCount();
        m_readTime += m_lastReadEndTime - m_lastReadStartTime;
        return ret;
    }

    public long skip(long n) throws IOException {
        return m_wrappedStream.skip(n);
    }

    public int available() throws IOException {
        m_lastReadStartTime = getTickCount();
        int ret = m_wrappedStream.available();
        m_lastReadEndTime = getTickCount();
        m_readTime += m_lastReadEndTime - m_lastReadStartTime;
        return ret;
    }

    public void close() throws IOException {
        m_wrappedStream.close();
        // This is logged after the close call, so if that call throws, no timing line is written.
        // The subtraction uses the previous wrapper's total at this moment: for example, 120 ms
        // here and 80 ms there logs a computed process time of 40 ms.
        TIMER_LOGGER.info("Stage " + m_stageIndex + " ("
            + m_stageClassName + ") total read time: "
            + m_readTime + ((m_previousStageStatKeeper != null)
                ? "ms computed process time: " +
                    (m_readTime -
                        m_previousStageStatKeeper.getTotalReadTime()) + "ms"
                : "") + ".");
    }

    public synchronized void mark(int readlimit) {
        m_wrappedStream.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        m_wrappedStream.reset();
    }

    public boolean markSupported() {
        return m_wrappedStream.markSupported();
    }

    public long getLastReadStartTime() {
        return m_lastReadStartTime;
    }

    public long getLastReadEndTime() {
        return m_lastReadEndTime;
    }

    public long getTotalReadTime() {
        return m_readTime;
    }

    /**
     * Gets a tick count for timing purposes.
     *
     * @return  The current tick count.
     */
    public static long getTickCount() {
        return System.currentTimeMillis();
    }
}
