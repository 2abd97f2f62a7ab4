/*
 * Finds scrapers by scanning Redis for heartbeat keys of the form
 * heartBeatPrefix:monitoringPrefix:scraperId. Each key becomes a Scraper whose id is cut from the
 * key. The scraper is marked alive by comparing its stored heartbeat time with the configured
 * maximum interval. getAliveMonitoringScrapers reuses the full scan and filters it, so both
 * methods read Redis afresh on every call.
 */
package ru.brivaren.melbet.scraper.bootstrapper.service.impl;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperServiceProperties;
import ru.brivaren.melbet.scraper.bootstrapper.domain.Scraper;
import ru.brivaren.melbet.scraper.bootstrapper.service.ScraperService;

@Service
public class ScraperServiceImpl implements ScraperService {
    private final StringRedisTemplate redisTemplate;
    private final ScraperServiceProperties scraperServiceProperties;

    @Override
    public Set<Scraper> getMonitoringScrapers() {
        String heartBeatValuePrefix = scraperServiceProperties.getHeartBeatValuePrefix();
        String monitoringTaskSetPrefix = scraperServiceProperties.getMonitoringTaskSetPrefix();
        // KEYS walks the whole keyspace in one blocking command; the trailing * matches every
        // scraper id after the second colon.
        Set<String> scraperHeartBeatKeys = redisTemplate.keys(heartBeatValuePrefix + ":" + monitoringTaskSetPrefix + ":*");

        Set<Scraper> scrapers = new HashSet<>();
        for (String heartBeatKey : scraperHeartBeatKeys) {
            Scraper scraper = new Scraper();
            scraper.setId(heartBeatKey.replace(heartBeatValuePrefix + ":" + monitoringTaskSetPrefix + ":", ""));

            // The stored value is the last heartbeat in epoch seconds; a key removed between
            // keys() and get() yields null, and that scraper is skipped.
            String timestampInSecs = redisTemplate.opsForValue().get(heartBeatKey);
            if (timestampInSecs == null) {
                continue;
            }
            // Elapsed whole seconds since the heartbeat; a non-numeric stored value makes
            // Long.valueOf throw NumberFormatException, which ends the whole call.
            Duration durationAfterLastHeartBeat = Duration.ofSeconds(Instant.now().getEpochSecond() - Long.valueOf(timestampInSecs));
            Duration maxHeartBeatInterval = scraperServiceProperties.getMaxHeartBeatInterval();
            // Alive only when elapsed minus maximum is negative: with a 30s maximum, 20s elapsed
            // gives -10s (alive), while exactly 30s gives zero (not alive).
            scraper.setAlive(durationAfterLastHeartBeat
                    .minus(maxHeartBeatInterval).isNegative());

            scrapers.add(scraper);
        }
        return scrapers;
    }

    @Override
    public Set<Scraper> getAliveMonitoringScrapers() {
        return getMonitoringScrapers().stream()
                .filter(Scraper::isAlive)
                .collect(Collectors.toSet());
    }

    public ScraperServiceImpl(StringRedisTemplate redisTemplate, ScraperServiceProperties scraperServiceProperties) {
        this.redisTemplate = redisTemplate;
        this.scraperServiceProperties = scraperServiceProperties;
    }
}
