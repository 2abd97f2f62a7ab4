/*
 * Header injector whose value is the current time with its offset, formatted as ISO date-time
 * text. The value is encoded with the platform default charset and computed afresh for each
 * record; by default it replaces any existing header.
 */
package ru.brivaren.melbet.kafka.streams;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Стандартный конфигуратор инжектора для даты в header.
 */
public class DateTimeHeaderInjector extends HeaderInjector {

    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_ZONED_DATE_TIME;

    public DateTimeHeaderInjector(String key) {
        super(key, DateTimeHeaderInjector::getValue);
    }

    private static byte[] getValue() {
        return OffsetDateTime.now().format(FORMATTER).getBytes();
    }
}
