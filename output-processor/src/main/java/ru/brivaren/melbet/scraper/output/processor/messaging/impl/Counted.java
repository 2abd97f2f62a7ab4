package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Класс-обёртка для назначения события, подсчёта количества аналогичных событий в топологии.
 *
 * @param <T> тип события
 */
@Value
@NonFinal
public class Counted<T> {
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    T event;
    long count;

    Counted<T> reduce(Counted<T> event) {
        return new Counted<>(event.event, this.count + event.count);
    }
}
