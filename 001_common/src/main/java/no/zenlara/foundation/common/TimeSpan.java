/*
 * Works out a start and end Date for a reporting period relative to a reference date: yesterday,
 * last week, month, quarter or year, or week, month, quarter or year to date. The constructor only
 * records the span code and the date. The first getStartDate or getEndDate call runs calculate,
 * which moves the shared calendar to the date's midnight and steps it for the span. The results
 * are cached in startDate and endDate, with starts at 00:00:00.000 and ends at 23:59:59.000.
 */
package no.zenlara.foundation.common;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeSpan {
    /**
     * Span codes are not in period order (LAST_QUARTER is 8); the constructor accepts only 0 to 8.
     */
    public static final int YESTERDAY = 0;
    public static final int LAST_WEEK = 1;
    public static final int LAST_MONTH = 2;
    public static final int LAST_QUARTER = 8;
    public static final int LAST_YEAR = 3;
    public static final int WEEK_TO_DATE = 4;
    public static final int MONTH_TO_DATE = 5;
    public static final int QUARTER_TO_DATE = 6;
    public static final int YEAR_TO_DATE = 7;

    private int span;
    private Date date;
    private Date startDate;
    private Date endDate;
    /**
     * Working calendar with the default time zone and locale; calculate mutates it in place, and
     * the locale decides getFirstDayOfWeek for the week spans.
     */
    private GregorianCalendar calendar;

    public TimeSpan(int span) {
        this(null, span);
    }

    public TimeSpan(Date currentDate, int span) {
            Verify.argument(span >= 0 && span <= 8);
            this.span = span;
            this.date = currentDate;
            this.calendar = new GregorianCalendar();

            // A null date means the current time, read here at construction rather than when the
            // dates are first asked for.
            if (this.date == null) {
                    this.date = getToday();
            }
    }

    private void calculate() {
            calendar.setTimeInMillis(date.getTime());
            setStartDateTime(calendar);

            switch (span) {
                case TimeSpan.YESTERDAY:
                    // add carries across month and year boundaries, so from the first of a month
                    // this lands on the last day of the previous month.
                    calendar.add(Calendar.DAY_OF_WEEK, -1);
                    GregorianCalendar yesterday = new GregorianCalendar();
                    yesterday.setTime(calendar.getTime());
                    startDate = calendar.getTime();
                    endDate = getEndDateTime(yesterday);
                    break;
                case TimeSpan.LAST_WEEK:
                    // Goes back a week and snaps to its first day. The end day (first + 5) % 7 + 1
                    // is the day before the first day, i.e. the week's last: SUNDAY (1) gives 6 %
                    // 7 + 1 = 7, SATURDAY, and MONDAY (2) gives 0 + 1 = 1, SUNDAY.
                    calendar.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                    calendar.set(Calendar.DAY_OF_WEEK,
                        calendar.getFirstDayOfWeek());
                    startDate = calendar.getTime();

                    calendar.set(Calendar.DAY_OF_WEEK,
                        (calendar.getFirstDayOfWeek() + 5) % 7 + 1);
                    endDate = getEndDateTime(calendar);
                    break;
                case TimeSpan.LAST_MONTH:
                    calendar.add(GregorianCalendar.MONTH, -1);
                    calendar.set(Calendar.DATE, 1);
                    startDate = calendar.getTime();

                    calendar.set(Calendar.DATE,
                        calendar.getActualMaximum(Calendar.DATE));
                    endDate = getEndDateTime(calendar);
                    break;
                case TimeSpan.LAST_YEAR:
                    calendar.add(GregorianCalendar.YEAR, -1);
                    calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    calendar.set(GregorianCalendar.MONTH, Calendar.JANUARY);
                    startDate = calendar.getTime();

                    calendar.set(GregorianCalendar.DAY_OF_MONTH, 31);
                    calendar.set(GregorianCalendar.MONTH, Calendar.DECEMBER);
                    endDate = getEndDateTime(calendar);
                    break;
                case TimeSpan.WEEK_TO_DATE:
                    // For the to-date spans the end is taken first, from the reference day, before
                    // the calendar moves back to the period start.
                    endDate = getEndDateTime(calendar);
                    calendar.set(Calendar.DAY_OF_WEEK,
                        calendar.getFirstDayOfWeek());
                    startDate = calendar.getTime();
                    break;
                case TimeSpan.MONTH_TO_DATE:
                    endDate = getEndDateTime(calendar);
                    calendar.set(Calendar.DATE,
                        calendar.getActualMinimum(Calendar.DATE));
                    startDate = calendar.getTime();
                    break;
                case TimeSpan.QUARTER_TO_DATE:
                    endDate = getEndDateTime(calendar);
                    int firstMonth2 = getQuarterStart(calendar
                            .get(GregorianCalendar.MONTH));

                    calendar.set(GregorianCalendar.MONTH, firstMonth2);
                    calendar.set(Calendar.DATE, 1);
                    startDate = calendar.getTime();
                    break;
                case TimeSpan.YEAR_TO_DATE:
                    endDate = getEndDateTime(calendar);
                    calendar.set(GregorianCalendar.DAY_OF_YEAR, 1);
                    startDate = calendar.getTime();
                    break;
                case TimeSpan.LAST_QUARTER:
                    // Snaps to the current quarter's first day, then steps back three months,
                    // crossing into the prior year if needed. For month 1 the start month is 0;
                    // minus three gives month 9 of the prior year, and getQuarterEnd(9) is 11.
                    int firstMonth3 = getQuarterStart(calendar
                            .get(Calendar.MONTH));
                    calendar.set(GregorianCalendar.MONTH, firstMonth3);
                    calendar.set(Calendar.DATE, 1);
                    calendar.add(GregorianCalendar.MONTH, -3);
                    startDate = calendar.getTime();

                    int lastMonth3 = getQuarterEnd(calendar
                            .get(GregorianCalendar.MONTH));
                    calendar.set(GregorianCalendar.MONTH, lastMonth3);

                    calendar.set(Calendar.DATE,
                        calendar.getActualMaximum(Calendar.DATE));
                    endDate = getEndDateTime(calendar);
                    break;
                default:
                    break;
            }
    }

    private void setStartDateTime(Calendar calendar) {
            calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
            calendar.set(GregorianCalendar.MINUTE, 0);
            calendar.set(GregorianCalendar.SECOND, 0);
            calendar.set(GregorianCalendar.MILLISECOND, 0);
    }

    private Date getEndDateTime(Calendar calendar) {
            // The clone leaves the caller's calendar where it was; with zero milliseconds, the
            // last 999 ms of the day fall outside the span.
            Calendar cal = (Calendar)calendar.clone();
            cal.set(GregorianCalendar.HOUR_OF_DAY, 23);
            cal.set(GregorianCalendar.MINUTE, 59);
            cal.set(GregorianCalendar.SECOND, 59);
            cal.set(GregorianCalendar.MILLISECOND, 0);
            return  cal.getTime();
    }

    private Date getToday() {
            return new Date();
    }

    public Date getStartDate() {
            // Computed once and cached; span and date never change after construction, so the
            // cache never goes stale.
            if (!hasBeenCalculated()) {
                    calculate();
            }
            return startDate;
    }

    public Date getEndDate() {
            if (!hasBeenCalculated()) {
                    calculate();
            }
            return endDate;
    }

    private boolean hasBeenCalculated() {
            return startDate != null && endDate != null;
    }

    /**
     * month is the 0-based Calendar.MONTH; months 0-2, 3-5, 6-8 and 9-11 map to 0, 3, 6 and 9.
     */
    private int getQuarterStart(int month) {

            if (month < 3) {
                    return 0;
            } else if (month > 2 && month < 6) {
                    return 3;
            } else if (month > 5 && month < 9) {
                    return 6;
            } else {
                    return 9;
            }
    }

    private int getQuarterEnd(int month) {

            if (month < 3) {
                    return 2;
            } else if (month > 2 && month < 6) {
                    return 5;
            } else if (month > 5 && month < 9) {
                    return 8;
            } else {
                    return 11;
            }

    }

    public Date getDate() {
            return this.date;
    }

    public int getSpan() {
            return this.span;
    }

    /**
     * Builds a new TimeSpan with the same span and the date moved by the given milliseconds
     * (negative moves back); this instance is unchanged.
     */
    public TimeSpan shift(long milliseconds) {
            long shifedTime = this.date.getTime() + milliseconds;
            return new TimeSpan(new Date(shifedTime), this.span);
    }
}
