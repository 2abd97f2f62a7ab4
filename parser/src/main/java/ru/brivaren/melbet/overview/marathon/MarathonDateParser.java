/*
 * Turns the date text shown beside an event into a LocalDateTime, taking any part the text omits
 * from the reference time passed in (a month over half a year before it is next year's). The regex
 * requires hours:minutes and optionally accepts a day with a three-character month name, then a
 * year. Month names map to numbers through a fixed table
 * of Russian and English abbreviations.
 */
package ru.brivaren.melbet.overview.marathon;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public class MarathonDateParser implements BiFunction<String, LocalDateTime, LocalDateTime> {

    private static final Pattern DATE_REGEX;

    /**
     * Keys are matched exactly, so the case of the page text must agree with these abbreviations.
     */
    private static final Map<String, Integer> MONTHS = new HashMap<>();

    static {
        DATE_REGEX = Pattern.compile(
                "((?<d>\\d+) +(?<M>[^ ]{3}) +)?((?<y>\\d+) +)?(?<h>\\d+):(?<m>\\d+)");
        MONTHS.put("янв", 1);
        MONTHS.put("Jan", 1);
        MONTHS.put("фев", 2);
        MONTHS.put("Feb", 2);
        MONTHS.put("мар", 3);
        MONTHS.put("Mar", 3);
        MONTHS.put("апр", 4);
        MONTHS.put("Apr", 4);
        MONTHS.put("мая", 5);
        MONTHS.put("May", 5);
        MONTHS.put("июн", 6);
        MONTHS.put("Jun", 6);
        MONTHS.put("июл", 7);
        MONTHS.put("Jul", 7);
        MONTHS.put("авг", 8);
        MONTHS.put("Aug", 8);
        MONTHS.put("сен", 9);
        MONTHS.put("Sep", 9);
        MONTHS.put("окт", 10);
        MONTHS.put("Oct", 10);
        MONTHS.put("ноя", 11);
        MONTHS.put("Nov", 11);
        MONTHS.put("дек", 12);
        MONTHS.put("Dec", 12);
    }

    @Override
    public LocalDateTime apply(String date, LocalDateTime now) {
        Matcher m = DATE_REGEX.matcher(date);
        // Text without any hours:minutes pair, including an empty string, gives null rather than
        // an exception.
        if (!m.find()) {
            return null;
        }
        // A two-digit year is in this century.
        int year = Optional.ofNullable(m.group("y")).map(Integer::parseInt).map(y -> y < 100 ? 2000 + y : y)
                .orElse(now.getYear());
        // An abbreviation missing from MONTHS maps to null, which Optional replaces with the
        // reference month; text holding only "18:30" gives the reference day at 18:30.
        int month = Optional.ofNullable(m.group("M")).map(MONTHS::get).orElse(now.getMonthValue());
        // Without a year, a month more than half a year before the reference month is next year's.
        if (m.group("y") == null && month < now.getMonthValue() - 6) {
            year++;
        }
        int day = Optional.ofNullable(m.group("d")).map(Integer::parseInt).orElse(now.getDayOfMonth());
        // LocalDate.of throws DateTimeException when the combined day does not exist, for example
        // day 31 with a thirty-day reference month.
        return LocalDateTime.of(
                LocalDate.of(year, month, day),
                LocalTime.of(Integer.parseInt(m.group("h")), Integer.parseInt(m.group("m"))));
    }
}
