/*
 * Static helpers that turn Dates into display strings through Android DateUtils and string
 * resources, plus day, week and month boundary arithmetic, input pattern checks, list and name
 * formatting, permission requests and small utilities. The event-range formatters build on the
 * boundary helpers: they take day starts from startOfDay and startOfNextDay in the event's zone,
 * test instants against them with isWithinOneSecond, and ask isSameDisplayDay whether one date or
 * two should appear. The date and list formatters that take a Context return an empty string for a
 * null context, and those calling isContextAlive also do so for a destroyed Activity. The three
 * SimpleDateFormat fields are shared by every caller, and formatIsoUtc sets isoFormat's zone to
 * UTC on each call.
 */
package ols.microsoft.com.shiftr.ratings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Shift;

public class DateHelper {
    /**
     * All three formats take the default locale when the class loads, so a later locale change
     * does not reach them.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
    /**
     * The 'Z' is a literal letter, not a zone offset, so the text is correct UTC only because
     * formatIsoUtc sets the UTC zone before formatting.
     */
    private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

    public static String formatDayOfMonth(Date date) {
        return dayFormat.format(date);
    }

    public static String formatMonthName(Date date) {
        return monthFormat.format(date);
    }

    /**
     * A null context or date yields an empty string instead of an exception; formatShortDate and
     * formatDateTimeWithFlags follow the same rule.
     */
    public static String formatWeekdayDate(Context context, Date date) {
        return context != null && date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY) : "";
    }

    public static String formatShortDate(Context context, Date date) {
        return context != null && date != null? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE) : "";
    }

    public static String formatDateTime(Context context, Date date) {
        return formatDateTimeWithFlags(context, date, false, false);
    }

    /**
     * The month is always abbreviated; showYear adds the year and containsTime adds the time of
     * day, all in one DateUtils call.
     */
    public static String formatDateTimeWithFlags(Context context, Date date, boolean showYear, boolean containsTime) {
        int dateFlag = showYear ? DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                : DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
        int flags = containsTime ? dateFlag | DateUtils.FORMAT_SHOW_TIME : dateFlag;

        return context != null && date != null ? DateUtils.formatDateTime(context, date.getTime(), flags) : "";
    }

    /**
     * Returns null for a null date, unlike the Context formatters, which return an empty string.
     */
    public static String formatIsoUtc(Date date) {
        String timestamp = null;
        if(date != null) {
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timestamp = isoFormat.format(date);
        }
        return timestamp;
    }



    /**
     * After trimming, at least two characters are required; the pattern allows a leading run of
     * plus signs and digits, then only digits, parentheses, hyphens, spaces and asterisks, with no
     * letters anywhere.
     */
    public static boolean isPhoneNumber(CharSequence input) {
        if(!TextUtils.isEmpty(input)) {
            input = input.toString().trim();
            return input.length() < 2 ? false :
                    Pattern.compile("^[+\\d]*[\\(\\)\\d\\-\\s\\*]*$").matcher(input).matches();
        }

        return false;
    }

    public static boolean isEmailAddress(CharSequence input) {
        return TextUtils.isEmpty(input) ? false : Pattern.compile("^.+@.+\\..+$").matcher(input).matches();
    }

    //Catches words separated by '_' or '-'
    public static boolean isHyphenatedName(CharSequence input) {
        return TextUtils.isEmpty(input) ? false : Pattern.compile("^(\\w+(-|_)\\w+)+$").matcher(input).matches();

    }

    /**
     * The range runs from getWeekStart, midnight of the configured first weekday, to six days
     * later, both shown as short dates inside the time_range resource.
     */
    public static String formatWeekRange(Context context, Date date) {
        if(!isContextAlive(context)) return "";

        Calendar startDate = getWeekStart(date);
        Calendar endDate = getWeekEnd(startDate.getTime());

        String start = formatShortDate(context, startDate.getTime());
        String end = formatShortDate(context, endDate.getTime());

        return context.getResources().getString(R.string.time_range, start, end);
    }

    /**
     * Whole days by truncating division of the millisecond gap: 36 hours gives 1, and a date2
     * earlier than date1 gives a negative count. Both dates must be non-null.
     */
    public static long daysBetween(Date date1, Date date2) {
        return (date2.getTime() - date1.getTime()) / DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Format the date and time range of an event.
     * An end that falls exactly on the start of a day is moved back by one millisecond,
     * so that all-day events end on their last day.
     *
     * @param timeZone timezone used to find the day boundaries.
     * @param start start date.
     * @param end end date.
     * @return formatted range.
     */
    public static String formatEventRange(Context context, String timeZone, Date start, Date end) {
        if(!isContextAlive(context)) return "";

        String day = "";
        // True when start and end fall on different display days; an end at the following midnight
        // still counts as the same day.
        boolean isOneDisplayDay = !isSameDisplayDay(start, end);
        Calendar calendar;

        // Day boundaries come from timeZone when it is given, otherwise from the device zone.
        if(!TextUtils.isEmpty(timeZone)) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        }
        else {
            calendar = Calendar.getInstance();
        }

        calendar.setTime(start);
        // startOfDay and startOfNextDay return copies, so calendar keeps the start instant until
        // it is reset to end.
        Date startDate = startOfDay(calendar).getTime();
        Date startNextDay = startOfNextDay(calendar).getTime();

        calendar.setTime(end);
        Date endDate = startOfDay(calendar).getTime();

        // An all-day start sits within one second of its own midnight and the end reaches the next
        // midnight: start Mon 00:00:00.400 with end Tue 00:00 gives true, start Mon 09:00 gives
        // false.
        boolean startsAtMidnight = isWithinOneSecond(start, startDate) && (end.after(startNextDay) || isWithinOneSecond(end, startNextDay));

        if(end.equals(endDate)) {
            end = new Date(end.getTime() - 1);
            // calendar now follows the adjusted end, so endNextDay is the midnight closing the
            // last covered day, while endDate keeps the original midnight.
            calendar.setTime(end);
        }

        Date endNextDay = startOfNextDay(calendar).getTime();
        // Trace Mon 00:00 to Tue 00:00: endDate is Tue 00:00, end becomes Mon 23:59:59.999,
        // endNextDay is Tue 00:00, so both flags are true and, being one display day, only
        // Monday's date is shown.
        boolean endsBeforeMidnight = (isWithinOneSecond(start, endDate) || start.before(endDate)) && isWithinOneSecond(end, endNextDay);

        if((endsBeforeMidnight && startsAtMidnight)) {
            //Whole days: a range of dates when more than one day is covered, otherwise only the date.
            day = isOneDisplayDay ? context.getString(R.string.time_range,
                    formatDateTime(context, start), formatDateTime(context, end)) : formatDateTime(context, start);
        }
        else {
            // Partial days show a date and time at both ends, even when both fall on the same day.
            String startString = formatDateTimeWithFlags(context,start, false, true);
            String endString = formatDateTimeWithFlags(context,end,false, true);
            day = context.getString(R.string.time_range, startString, endString);
        }

        return day;
    }

    /**
     * Shows a time or the all_day text next to each date: one display day gives either the date
     * plus all_day, or the date with its start time and then the end time; several display days
     * give a date with its time text at each end.
     */
    public static String formatEventRangeDetailed(Context context, String timezone, Date start, Date end) {
        if(!isContextAlive(context)) return "";

        boolean showTwoDates = !isSameDisplayDay(start, end);
        String day = "";
        Calendar calendar;

        if(!TextUtils.isEmpty(timezone)) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        }
        else {
            calendar = Calendar.getInstance();
        }

        calendar.setTime(start);
        final Date startDate = startOfDay(calendar).getTime();
        final Date startNextDay = startOfNextDay(calendar).getTime();

        calendar.setTime(end);
        final Date endDate = startOfDay(calendar).getTime();

        boolean startsAtMidnight = isWithinOneSecond(start, startDate) && (end.after(startNextDay) || isWithinOneSecond(end, startNextDay));

        // An end exactly at midnight is counted to the previous day.
        if(showTwoDates && end.equals(endDate)) {
            end = new Date(end.getTime() - 1);
            calendar.setTime(end);
        }

        // On one display day an end at midnight is not moved back, so Mon 09:00 to Tue 00:00 gets
        // endNextDay Wed 00:00 and shows its end as a clock time rather than all_day.
        Date endNextDay = startOfNextDay(calendar).getTime();
        boolean endsBeforeMidnight = (isWithinOneSecond(start, endDate) || start.before(endDate)) && isWithinOneSecond(end, endNextDay);

        // all_day replaces the start time whenever the event starts at midnight and runs to at
        // least the next midnight.
        String startTime = startsAtMidnight ? context.getString(R.string.all_day) :
                 DateUtils.formatDateTime(context, start.getTime(), DateUtils.FORMAT_SHOW_TIME);

        if(!showTwoDates && startsAtMidnight) {
            day = context.getString(R.string.display_day_and_time, formatDateTime(context, start), startTime);
        }
        else {
            String endTime = endsBeforeMidnight ? context.getString(R.string.all_day) :
                    DateUtils.formatDateTime(context, end.getTime(), DateUtils.FORMAT_SHOW_TIME);

            String startString = context.getString(R.string.display_day_and_time, formatDateTime(context, start), startTime);

            if(showTwoDates) {
                String endString = context.getString(R.string.display_day_and_time, formatDateTime(context, end), endTime);
                day = context.getString(R.string.time_range, startString, endString);
            } else {
                day = context.getString(R.string.time_range, startString, endTime);
            }


        }

        return day;
    }

    /**
     * Uses the zone's offset at the current instant, so daylight saving is included; an ID that
     * TimeZone does not recognise yields GMT and therefore 0. An offset of 19800000 ms gives 5.5.
     */
    public static float getTimeZoneOffsetHours(String timeZone) {
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        return tz.getOffset(new Date().getTime()) / (float) DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * Both null count as equal and one null as different; otherwise the gap may be up to 1000 ms
     * in either direction.
     */
    public static boolean isWithinOneSecond(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
            return true;
        }

        if (d1 == null || d2 == null) {
            return false;
        }

        return Math.abs(d1.getTime() - d2.getTime()) <= 1000;
    }

    /**
     * True only when d1 is more than one second after d2: d1 = d2 + 1000 ms gives false, d2 + 1001
     * ms gives true.
     */
    public static boolean isAfterMinusOneSecond(Date d1, Date d2){
        long d1minus1 = d1.getTime() - 1000;
        return new Date(d1minus1).after(d2);
    }

    /**
     * For a live context, times are always shown; when start and end are on different display
     * days, each time is followed by its date, or by the today text when that instant is today.
     */
    public static String formatDateRange(Context context, Date start, Date end) {
        if(!isContextAlive(context)) return "";

        String startTime = DateUtils.formatDateTime(context, start.getTime(), DateUtils.FORMAT_SHOW_TIME);
        String endTime = DateUtils.formatDateTime(context, end.getTime(), DateUtils.FORMAT_SHOW_TIME);
        boolean isOneDisplayDay = !isSameDisplayDay(start, end);

        if(isOneDisplayDay) {
            boolean startIsToday = DateUtils.isToday(start.getTime());
            boolean endIsToday = DateUtils.isToday(end.getTime());

            String today = context.getString(R.string.today);
            String startDay = startIsToday ? today : formatDateTime(context, start);
            String endDay = endIsToday ? today : formatDateTime(context, end);

            return context.getString(R.string.time_range_multi_day, startTime, startDay, endTime, endDay);
        }

        return context.getString(R.string.time_range, startTime, endTime);
    }

    /**
     * Steps back to the most recent configured first weekday, which may be the date itself, and
     * returns its midnight in the device zone.
     */
    public static Calendar getWeekStart(Date date) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);

        int day = now.get(Calendar.DAY_OF_WEEK);
        int weekStartDay = ShiftrApplication.getWeekStartDay();

        // Days since the week start, wrapped into 0 to 6: Tuesday (3) with a Monday start (2)
        // gives 1, and Sunday (1) with a Monday start gives -1 + 7 = 6.
        day = day - weekStartDay;
        if(day < 0) {
            day += 7;
        }

        now.add(Calendar.DAY_OF_YEAR, -day);
        return startOfDay(now);
    }

    /**
     * Adds six days and keeps the time of day, so a midnight week start yields midnight of the
     * last day, not its end.
     */
    public static Calendar getWeekEnd(Date date) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);

        now.add(Calendar.DAY_OF_YEAR, 6);
        return now;
    }

    public static Date getDayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar = startOfDay(calendar);

        return calendar.getTime();
    }

    /**
     * Works on a clone, so the caller's Calendar is left unchanged and its time zone is kept.
     */
    public static Calendar startOfDay(Calendar calendar) {
        Calendar cal = (Calendar) calendar.clone();

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    /**
     * Returns the next day's midnight, an exclusive end, not the last instant of the given date.
     */
    public static Date getDayEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar = startOfNextDay(calendar);

        return calendar.getTime();
    }

    /**
     * Adding to DAY_OF_YEAR rolls into the next month or year, so Dec 31 gives Jan 1 at midnight.
     */
    public static Calendar startOfNextDay(Calendar calendar) {
        Calendar cal = startOfDay(calendar);
        cal.add(Calendar.DAY_OF_YEAR, 1);

        return cal;
    }

    public static Date getMonthStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar = startOfMonth(calendar);

        return calendar.getTime();
    }

    public static Calendar startOfMonth(Calendar calendar) {
        Calendar cal = startOfDay(calendar);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        return cal;
    }

    /**
     * Calculate whether two dates happen on the same day,
     * taking into consideration an event whose end date occurs
     * on the next day at midnight and would actually be a one-day event.
     *
     * @return true if  date1 and date2 happen on the same day
     */

    public static boolean isSameDisplayDay(Date date1, Date date2) {
        Calendar date1Calendar = Calendar.getInstance();
        Calendar date2Calendar = Calendar.getInstance();

        date1Calendar.setTime(date1);
        date2Calendar.setTime(date2);

        boolean isSameDay = isSameCalendarDay(date1Calendar, date2Calendar);

        // Different calendar days can still be one display day when the later instant less one
        // second lands on the earlier day: Mon 09:00 and Tue 00:00 compare Mon 09:00 with Mon
        // 23:59:59 and give true, while Tue 00:00:01 less a second is Tue 00:00 and gives false.
        if(!isSameDay) {
            Calendar earlyDateCal, endDateCal;

            if(date1Calendar.compareTo(date2Calendar) > 0) {
                earlyDateCal = date2Calendar;
                endDateCal = Calendar.getInstance();
                //If event ends midnight, reduce 1 second to end time
                endDateCal.setTimeInMillis(date1.getTime() - 1000);
            } else {
                earlyDateCal = date1Calendar;
                endDateCal = Calendar.getInstance();
                endDateCal.setTimeInMillis(date2.getTime() - 1000);

            }

            isSameDay = isSameCalendarDay(earlyDateCal, endDateCal);
        }

        return isSameDay;
    }

    /**
     * Fields are read in each Calendar's own zone, so calendars in different zones can disagree
     * about one instant.
     */
    public static boolean isSameCalendarDay(Calendar date1, Calendar date2) {
        return date1.get(Calendar.DATE) == date2.get(Calendar.DATE) &&
                date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) &&
                date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH);
    }

    /**
     * Compares the calendar days of two instants in the device time zone. Unlike
     * isSameDisplayDay, a date at midnight belongs to the day it starts.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar date1Calendar = Calendar.getInstance();
        Calendar date2Calendar = Calendar.getInstance();
        date1Calendar.setTime(date1);
        date2Calendar.setTime(date2);

        return isSameCalendarDay(date1Calendar, date2Calendar);
    }

    /**
     * A random version 4 UUID in its 36-character hyphenated form.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String formatDuration(Context context, long durationMills) {
        if(!isContextAlive(context)) return "";

        // Splits the duration into whole days, hours and minutes and a rounded-up seconds
        // remainder: 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, so the days text;
        // 1500 ms gives 2 seconds; 0 gives 0 seconds.
        int days = (int) Math.floor(durationMills / (double) DateUtils.DAY_IN_MILLIS);
        int hours = (int) Math.floor((durationMills - (days * DateUtils.DAY_IN_MILLIS)) / (double) DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) Math.floor((durationMills - (days * DateUtils.DAY_IN_MILLIS) - (hours * DateUtils.HOUR_IN_MILLIS)) / (double) DateUtils.MINUTE_IN_MILLIS);
        int seconds = (int) Math.ceil((durationMills - (days * DateUtils.DAY_IN_MILLIS) - (hours * DateUtils.HOUR_IN_MILLIS) - (minutes * DateUtils.MINUTE_IN_MILLIS)) / (double) DateUtils.SECOND_IN_MILLIS);

        // the largest unit that isn't zero, in whole days, hours or minutes, or the seconds rounded up
        if(days > 0) {
            return context.getResources().getQuantityString(R.plurals.time_days, days, days);
        }

        if(hours > 0) {
            return context.getResources().getQuantityString(R.plurals.time_hours, hours, hours);
        }

        if(minutes > 0) {
            return context.getResources().getQuantityString(R.plurals.time_minutes, minutes, minutes);
        }

        return context.getResources().getQuantityString(R.plurals.time_seconds, seconds, seconds);
    }

    public static boolean isContextAlive(Context context) {
        // A destroyed activity is not treated as alive.
        return context != null && (!(context instanceof Activity) || !((Activity)context).isDestroyed());
    }

    /**
     *
     * @param day must be one of the days (ignoring case) Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday
     * @return parsed first day of the week or first day of the locale week when unable to parse an argument
     */
    public static int parseFirstDayOfWeek(String day) {
        // Results match Calendar.SUNDAY through Calendar.SATURDAY (1 to 7), the scale getWeekStart
        // compares against.
        if(day == null) return Calendar.getInstance().getFirstDayOfWeek();

        switch(day.toLowerCase()) {
            case "sunday": return 1;
            case "monday": return 2;
            case "tuesday": return 3;
            case "wednesday": return 4;
            case "thursday": return 5;
            case "friday": return 6;
            case "saturday": return 7;
            default: return Calendar.getInstance().getFirstDayOfWeek();
        }
    }

    /**
     * Elements must be non-null, since toString is called on each. With concatenateAndLast, [a]
     * gives "a", [a, b] gives "a" plus and_last_item for b, and [a, b, c] gives "a",
     * list_separator for b and list_separator_and_last_item for c; without it, every element after
     * the first uses list_separator.
     */
    public static String joinList(List<?> list, boolean concatenateAndLast, Context context) {
        if(!isContextAlive(context)) return "";

        StringBuilder sb = new StringBuilder();

        if(list != null && !list.isEmpty()) {
            for(int i = 0, size = list.size(); i < size; i++) {
                Object el = list.get(i);
                if(concatenateAndLast && size > 1 && i == size - 1) {
                    if(size > 2) {
                        sb.append(context.getString(R.string.list_separator_and_last_item, el.toString()));
                    }else {
                        sb.append(context.getString(R.string.and_last_item, el.toString()));
                    }
                }
                else {
                    if(sb.length() > 0) {
                        sb.append(context.getString(R.string.list_separator, el.toString()));
                    }else {
                        sb.append(el.toString());
                    }
                }
            }
        }

        return sb.toString();
    }

    public static String formatRelativeDate(Context context, Date date, boolean shortForm) {
        if(!isContextAlive(context)) return "";

        String result;
        // Thresholds come from the device zone: today's midnight and the midnight before it.
        Calendar todayCal = startOfDay(Calendar.getInstance());
        Calendar yesterdayCal = (Calendar) todayCal.clone();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);

        long diff = new Date().getTime() - date.getTime();

        String time = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);

        // Any instant after today's midnight, including one on a future day, shows only its time.
        if(todayCal.getTime().before(date)) {
            result = time;
        } else if(yesterdayCal.getTime().before(date)) {
            if(shortForm) {
                result = context.getString(R.string.time_yesterday_short);
            }
            else {
                result = context.getString(R.string.time_yesterday_long, time);
            }
        } else if(diff <= DateUtils.WEEK_IN_MILLIS){
            if(shortForm) {
                result = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY);
            }
            else {
                result = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
            }
        } else {
            if(shortForm) {
                result = formatDateTime(context, date);
            }
            else {
                result = context.getString(R.string.date_at_time_long, formatDateTime(context, date), time);
            }
        }

        return result;
    }

    /**
     * All four dates must be non-null; ranges that only touch at an endpoint do not overlap.
     */
    public static boolean rangesOverlap(Date startDate1, Date endDate1, Date startDate2, Date endDate2) {
        long sd1 = startDate1.getTime();
        long ed1 = endDate1.getTime();
        long sd2 = startDate2.getTime();
        long ed2 = endDate2.getTime();

        // Clause one: range 1 starts first and ends after range 2 starts; clause two: it starts
        // before range 2 ends and ends at or after it; clause three: it lies inside range 2. For
        // 9–12 against 12–15, 12 > 12 fails and the other clauses fail too, so the result is
        // false.
        return (sd1 <= sd2 && ed1 > sd2) || (sd1 < ed2 && ed1 >= ed2) || (sd1 >= sd2 && ed1 <= ed2);
    }

    public static Date nowTruncatedToSeconds() {
        Date now = new Date();
        long millis = now.getTime();
        // Integer division drops the milliseconds: 1234567 ms becomes 1234000.
        return new Date((millis / 1000) * 1000);
    }

    /**
     *
     * @param s the string which should be parsed from digits only
     * @return string which contains only digits
     */
    public static String extractDigits(CharSequence s) {
        // Keeps only ASCII 0 to 9, so separators and other digit characters are dropped: "+1 (20)
        // 3-4" gives "12034".
        if(TextUtils.isEmpty(s)) return "";

        int len = s.length();
        StringBuilder sb = new StringBuilder(len);

        for(int i = 0; i < len; i++) {
            char c = s.charAt(i);

            if(c >= '0' && c <= '9') {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    public static SpannableStringBuilder highlightMatch(String text, String match) {
        return highlightWithStyle(text, match, new StyleSpan(Typeface.BOLD));
    }

    private static SpannableStringBuilder highlightWithStyle(String text, String match, CharacterStyle style) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        if(match != null && !TextUtils.isEmpty(text)) {
            String lowerCaseText = text.toLowerCase();
            String lowerInput = match.toLowerCase();

            // Matching ignores case by lower-casing both strings, and only the first occurrence is
            // styled; a null match or empty text leaves the text plain.
            int start = lowerCaseText.indexOf(lowerInput);

            if(start >= 0) {
                int end = start + match.length();
                ssb.setSpan(style, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        return ssb;
    }

    /**
     * Marks a shift as scheduled when it overlaps an event, walking both lists once with a shift
     * index j that is not reset between events, so a shift passed for one event is never tested
     * against a later one. Null lists count as empty.
     */
    public static void markOverlappingShifts(List<Shift> shifts, List<Note> events) {
        int eventCount = events == null ? 0 : events.size();
        int shiftCount = shifts == null ? 0 : shifts.size();
        int j = 0;

        for(int i = 0; i < eventCount; i++) {
            Note event = events.get(i);

            while(j < shiftCount) {
                Shift shift = shifts.get(j);

                if(DateHelper.rangesOverlap(shift.getStartTime(), shift.getEndTime(), event.getStartTime(), event.getEndTime())) {
                    shift.setScheduled(true);
                }

                // When the event starts before this shift, the shift stays at j for the next
                // event; otherwise it is passed.
                if(event.getStartTime().before(shift.getStartTime())) {
                    break;
                }

                j++;
            }
        }
    }

    public static void openUrl(Context context, String url) {
        openUri(context, Uri.parse(url));
    }

    /**
     * Failures are posted as GenericError events on the default EventBus instead of being thrown:
     * no matching activity gives one message, and any other exception, a null context included,
     * gives another and is also logged.
     */
    public static void openUri(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (ActivityNotFoundException anfe) {
            EventBus.getDefault().post(new ErrorEvent.GenericError(R.string.in_app_browser_no_activity_for_intent_error));
        } catch (Exception e) {
            EventBus.getDefault().post(new ErrorEvent.GenericError(R.string.in_app_browser_page_load_error));

            Logger.logException(e, 1);
        }
    }

    /**
     * Below 1024 bytes the count is printed whole, for example "512 B".
     */
    public static String formatFileSize(long size) {
        if(size < 1024) return size + " B";
        // exp is the power of 1024 under size: 1536 gives a log ratio near 1.06, exp 1, 1536 /
        // 1024 = 1.5 and letter 'K', so "1.5 KB"; Locale.US keeps the decimal point.
        int exp = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB", size / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * True if any argument equals "release" ignoring case; no arguments give false.
     */
    public static boolean isReleaseBuild(String... buildParameters) {
        for(String param : buildParameters) {
            if("release".equalsIgnoreCase(param)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Commons IO drops only the last extension: "a.tar.gz" becomes "a.tar".
     */
    public static String removeExtension(String content) {
        return org.apache.commons.io.FilenameUtils.removeExtension(content);
    }

    /**
     *
     * @param uiContainer uiContainer a container provided in order to request permissions.
     *                    Must be instance of Activity or Fragment.
     * @param permissions list of permissions to ask for in context of 'uiContainer'
     * @param requestCode application specific request code to match with a result
     *                    reported to callback object in call to
     *                    onRequestPermissionsResult(int, String[], int[])
     * @return true if request was started successfully, otherwise - false.
     */
    public static boolean requestPermissions(Object uiContainer, List<String> permissions, int requestCode) {
        if(permissions == null || permissions.isEmpty()) return false;

        boolean isActivity = uiContainer instanceof Activity;
        boolean isFragment = uiContainer instanceof Fragment;
        List<String> notApprovedPermissions = new ArrayList<>();

        // Any other container is logged and rejected before a single permission is checked.
        if(!isActivity && !isFragment) {
            Logger.log("uiContainer should be either an activity or fragment", 1);

            return false;
        }

        for(String permission : permissions) {
            int result;

            if(isActivity) {

                result = android.support.v4.content.ContextCompat.checkSelfPermission((Activity)uiContainer, permission);
            } else {
                // A fragment's permissions are checked through its host activity, but the request
                // goes through the fragment so that its own result callback receives it.
                result = android.support.v4.content.ContextCompat.checkSelfPermission(((Fragment)uiContainer).getActivity(), permission);
            }

            if(result != PackageManager.PERMISSION_GRANTED) {
                notApprovedPermissions.add(permission);
            }
        }

        if (!notApprovedPermissions.isEmpty()) {
            String[] permissionsToAsk = new String[notApprovedPermissions.size()];
            notApprovedPermissions.toArray(permissionsToAsk);

            if(isActivity) {
                ActivityCompat.requestPermissions((Activity) uiContainer, permissionsToAsk, requestCode);
            } else {
                ((Fragment)uiContainer).requestPermissions(permissionsToAsk, requestCode);
            }

            return true;
        }

        // Reaching here means every permission was already granted, so no request was made.
        return false;
    }

    /**
     * A null or empty array counts as all granted.
     */
    public static boolean allGranted(int[] grantResults) {
        if(grantResults != null) {
            for(int result : grantResults) {
                if(result != PackageManager.PERMISSION_GRANTED) {

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Full names are shown wherever a live context can format them.
     */
    public static boolean shouldShowFullName(Context context) {
        return isContextAlive(context);
    }

    /**
     * Both names with a live context give the full_name resource; otherwise the first name if
     * present, else the last name, else an empty string, so a dead context with both names returns
     * only the first name.
     */
    public static String formatFullName(String firstName, String lastName, Context context) {
        if(isContextAlive(context) && !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            return context.getString(R.string.full_name, firstName, lastName);
        }
        if(TextUtils.isEmpty(firstName)) {
            return TextUtils.isEmpty(lastName) ? "" : lastName;
        }
        return firstName;
    }

    /**
     * Takes the first character of each non-empty name and upper-cases the result: "alpha" and
     * "beta" give "AB".
     */
    public static String initials(String firstName, String lastName) {
        StringBuilder sb = new StringBuilder();

        if(!TextUtils.isEmpty(firstName)) {
            sb.append(firstName.substring(0, 1));
        }

        if(!TextUtils.isEmpty(lastName)) {
            sb.append(lastName.substring(0, 1));
        }

        return sb.toString().toUpperCase();
    }

    /**
     * True when every whitespace-separated word of the trimmed, lower-cased mainString is a prefix
     * of some lower-cased query word, stopping at the first word with none: "ab cd" against "abc
     * cde" matches, against "abc" does not. An empty query becomes one empty word, which only an
     * empty main word prefixes. mainString must be non-null.
     */
    public static boolean matchesAllWords(String mainString, String query) {
        if(TextUtils.isEmpty(query)) {
            query = "";
        }
        else {
            query = query.toLowerCase();
        }

        String[] words = query.split("\\s+");
        mainString = mainString.toLowerCase().trim();
        String[] mainWords = mainString.split("\\s+");

        if(mainWords.length == 0) return true;

        boolean match = false;

        for(String word : mainWords) {
            for(int i = 0; i < words.length; i++) {
                if (words[i].startsWith(word)) {
                    match = true;
                    break;
                } else {
                    match = false;
                }
            }

            if(match == false) {
                break;
            }
        }

        return match;
    }

    /**
     * Lower-cases in place and returns the same array; null entries stay null.
     */
    public static String[] lowerCaseAll(String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            if (s != null) {
                strings[i] = s.toLowerCase();
            }
        }

        return strings;
    }

    // Appends the suffix to the base unless either is empty or the base points to "/pictures/".
    public static String joinPath(String base, String suffix) {
        return !TextUtils.isEmpty(base) && !TextUtils.isEmpty(suffix) && !base.contains("/pictures/") ? base + suffix : base;
    }

    /**
     * Runs r at once when already on the main thread; otherwise posts it and returns before it
     * runs.
     */
    public static void runOnUiThread(Runnable r) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        }else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
