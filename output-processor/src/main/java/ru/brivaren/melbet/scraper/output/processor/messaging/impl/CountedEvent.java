/*
 * Pairs a parsed event with a long count so that repeated events can be merged by summing their
 * counts.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public class CountedEvent {
    private final ParsedEvent event;
    private final long count;

    /**
     * Keeps the argument's event, not this one's, and adds both counts, so count 2 reduced with
     * count 3 gives 5.
     */
    CountedEvent reduce(CountedEvent event) {
        return new CountedEvent(event.event, count + event.count);
    }
}
