/*
 * Checks the start and end dates TimeSpan gives for spans 0 to 8 around Sunday 19 May 2024, once
 * under a US and once under a Norwegian default locale. The helper sets the default locale before
 * building the spans, and the @After method restores it so later tests keep the JVM's own locale.
 * Only spans 1 and 4 differ between the two tests, as they follow the first day of the week.
 */
package no.zenlara.foundation.common;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class TimeSpanTest {

    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale m_locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(m_locale);
    }

    /** Every span, in span order, for Sunday 19 May 2024 15:30 with the given default locale. */
    private static String spans(Locale locale) {
        Locale.setDefault(locale);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer sb = new StringBuffer();
        for (int span = 0; span <= 8; span++) {
            TimeSpan ts = new TimeSpan(new GregorianCalendar(2024, Calendar.MAY, 19, 15, 30).getTime(), span);
            sb.append(span).append(' ').append(f.format(ts.getStartDate()))
                    .append(" - ").append(f.format(ts.getEndDate())).append('\n');
        }
        return sb.toString();
    }

    /**
     * Spans 2 and 3 cover all of April 2024 and all of 2023, whole calendar periods that do not
     * depend on the locale.
     */
    private static final String REST = "2 2024-04-01 00:00:00 - 2024-04-30 23:59:59\n"
            + "3 2023-01-01 00:00:00 - 2023-12-31 23:59:59\n";

    /**
     * Spans 5 to 8 start on 1 May, 1 April and 1 January and run to 19 May, except span 8, which
     * covers January to 31 March; each ends at 23:59:59 of its last day.
     */
    private static final String TO_DATE = "5 2024-05-01 00:00:00 - 2024-05-19 23:59:59\n"
            + "6 2024-04-01 00:00:00 - 2024-05-19 23:59:59\n"
            + "7 2024-01-01 00:00:00 - 2024-05-19 23:59:59\n"
            + "8 2024-01-01 00:00:00 - 2024-03-31 23:59:59\n";

    @Test
    public void everySpanWhereTheWeekStartsOnSunday() {
        // Sunday starts the week here, so the week of 19 May begins that very day: span 4 is the
        // single day and span 1 is 12 to 18 May.
        assertEquals("0 2024-05-18 00:00:00 - 2024-05-18 23:59:59\n"
                + "1 2024-05-12 00:00:00 - 2024-05-18 23:59:59\n" + REST
                + "4 2024-05-19 00:00:00 - 2024-05-19 23:59:59\n" + TO_DATE, spans(Locale.US));
    }

    @Test
    public void everySpanWhereTheWeekStartsOnMonday() {
        // Monday starts the week here, so span 4 runs from Monday 13 May and span 1 covers 6 to 12
        // May.
        assertEquals("0 2024-05-18 00:00:00 - 2024-05-18 23:59:59\n"
                + "1 2024-05-06 00:00:00 - 2024-05-12 23:59:59\n" + REST
                + "4 2024-05-13 00:00:00 - 2024-05-19 23:59:59\n" + TO_DATE, spans(new Locale("no", "NO")));
    }
}
