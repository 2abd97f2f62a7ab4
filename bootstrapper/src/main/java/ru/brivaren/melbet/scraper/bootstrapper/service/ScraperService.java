/*
 * Contract for listing the scrapers found in Redis, either all of them or only the live ones.
 */
package ru.brivaren.melbet.scraper.bootstrapper.service;

import java.util.Set;

import ru.brivaren.melbet.scraper.bootstrapper.domain.Scraper;

public interface ScraperService {
    Set<Scraper> getMonitoringScrapers();

    Set<Scraper> getAliveMonitoringScrapers();
}
