/*
 * Turns a site date-time text into a LocalDateTime. It takes each part that is missing from the
 * text from the now argument, and returns null when no time is found.
 */
package ru.brivaren.melbet.scraper.manager.parser.marathon;

import static java.util.Optional.ofNullable;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarathonDateParser implements BiFunction<String, LocalDateTime, LocalDateTime> {
  /**
   * Day with month abbreviation, and year, are each optional and need trailing spaces, while
   * hours:minutes are required. For example "18:30" leaves d, M and y empty, so the result is
   * now's date at 18:30.
   */
  private static final Pattern DATE_REGEX =
      Pattern.compile(
          "((?<d>\\d+) +(?<M>[^ ]{3}) +)?"
              + "((?<y>\\d+) +)?"
              + "(?<h>\\d+):(?<m>\\d+)");
  /**
   * Maps both Russian and English three-letter month abbreviations to month numbers. The regex
   * takes exactly three non-space characters for M, so these keys must be three characters long.
   */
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
    // find() looks for the first match anywhere in the text, so text before the date or after it
    // is ignored.
    if (m.find()) {
      int year =
          ofNullable(m.group("y")).map(Integer::parseInt).map(y -> y < 100 ? 2000 + y : y)
              .orElse(now.getYear()); // regex group y
      int month =
          ofNullable(m.group("M"))
              .map(MONTHS::get) // regex group M
              .orElse(now.getMonthValue());
      if (m.group("y") == null && month < now.getMonthValue() - 6) {
        year++;
      }
      int day =
          ofNullable(m.group("d")).map(Integer::parseInt).orElse(now.getDayOfMonth()); // regex group d
      return LocalDateTime.of(
          LocalDate.of(year, month, day), // date
          LocalTime.of(
              Integer.parseInt(m.group("h")), Integer.parseInt(m.group("m")))); // regex h and m
    }
    // Reached for text with no hours:minutes pair, including the empty string the overview parser
    // passes when there is no .date element.
    return null;
  }
}
