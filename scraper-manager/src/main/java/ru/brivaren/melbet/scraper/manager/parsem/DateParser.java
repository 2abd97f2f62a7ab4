/*
 * Turns an event time text into a LocalDateTime, filling the parts the text omits from now. The
 * text may hold a day with a three-letter Russian or English month, an optional year and a
 * required hour:minute; without an hour:minute the result is null.
 */
package ru.brivaren.melbet.scraper.manager.parsem;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Преобразует дату и время события из строки формата определенного вида в
 * {@link LocalDateTime}
 */
public class DateParser implements BiFunction<String, LocalDateTime, LocalDateTime> {

    /**
     * find() matches anywhere in the text; the day and month share one optional group, so a day
     * never comes without its month.
     */
    private static final Pattern DATE_REGEX = Pattern
            .compile("((?<d>\\d+) +(?<M>[^ ]{3}) +)?((?<y>\\d+) +)?(?<h>\\d+):(?<m>\\d+)");
    private static final Map<String, Integer> MONTHS = new HashMap<>();

    static {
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
        if (!m.find()) {
            return null;
        }

        // Years below 100 are read as 2000 plus the value.
        int year = Optional.ofNullable(m.group("y")).map(Integer::parseInt).map(y -> y < 100 ? 2000 + y : y)
                .orElse(now.getYear());
        // An unknown month abbreviation maps to null, which Optional replaces with the current
        // month.
        int month = Optional.ofNullable(m.group("M")).map(MONTHS::get).orElse(now.getMonthValue());
        // With no year, a month more than six before the current one rolls into next year: current
        // month 12 and month 3 give 3 < 6, so the year rises; month 7 keeps the year.
        if (m.group("y") == null && month < now.getMonthValue() - 6) {
            year++;
        }
        int day = Optional.ofNullable(m.group("d")).map(Integer::parseInt)
                .orElse(now.getDayOfMonth());

        // LocalDate.of throws when the parts form no real date, such as day 30 in month 2.
        return LocalDateTime.of(LocalDate.of(year, month, day),
                LocalTime.of(Integer.parseInt(m.group("h")), Integer.parseInt(m.group("m"))));

    }

}
