/*
 * Spring application event carrying the set of host ids whose per-host monitoring task counts
 * changed; listeners read them through a read-only view.
 */
package ru.brivaren.melbet.scraper.bootstrapper.metrics.event;

import java.util.Collections;
import java.util.Set;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

public class MonitoringTaskCountPerHostUpdateEvent extends ApplicationEvent {
    @Getter
    private final Set<String> hostIds;

    public MonitoringTaskCountPerHostUpdateEvent(Object source, Set<String> hostIds) {
        super(source);
        this.hostIds = Collections.unmodifiableSet(hostIds);
    }
}
