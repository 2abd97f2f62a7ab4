/*
 * Refreshes the proxy list on a fixed delay, keeps it in memory for getProxies, and publishes it
 * to Redis for other components. Each run fetches proxies and groups them by the URL prefix of
 * every configured preference whose countries include the proxy's country. In one MULTI/EXEC
 * transaction it then writes a host set per prefix plus a hash of connection details per host. The
 * initialized flag, read by the task managers, is raised only after a run's transaction completes.
 */
package ru.brivaren.melbet.scraper.bootstrapper.schedule;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;

import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.Proxy;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyGetter;

@Slf4j
@Component
@RequiredArgsConstructor
public class ProxyManager {

    private final ProxyGetter proxyGetter;
    private final ScraperTaskProperties scraperTaskProperties;
    private final JedisPool jedisPool;
    /**
     * Replaced whole on each refresh; starts empty.
     */
    private final AtomicReference<List<Proxy>> proxies = new AtomicReference<>(Collections.emptyList());
    private final AtomicBoolean proxiesInitialized = new AtomicBoolean(false);

    @PostConstruct
    void init() {
        log.info("Scheduled proxy list extractor with fixed delay: {}",
                scraperTaskProperties.getProxyProviderConfig().getFixedDelay());
    }

    @Scheduled(fixedDelayString = "${scraper.task.proxyProviderConfig.fixedDelay}",
            initialDelayString = "${scraper.task.initialDelay}")
    public void manage() {
        try {
            final List<Proxy> proxyList = proxyGetter.getProxies();
            // The in-memory list is replaced before Redis is written, so it updates even when the
            // Redis step then fails.
            proxies.set(proxyList);
            final List<ScraperTaskProperties.ProxyPreference> proxyPreferences = scraperTaskProperties.getProxyPreferences();
            // store proxies in redis
            final Map<String, List<Proxy>> proxyCollections = proxyList.stream()
                    .flatMap(p -> proxyPreferences.stream()
                            .filter(pp -> pp.getCountries().contains(p.getCountry()))
                            .map(pp -> Map.entry(pp.getUrlPrefix(), p)))
                    .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
            try (final Jedis jedis = jedisPool.getResource()) {
                final Transaction multi = jedis.multi();
                // Deleting every preference's set and re-adding inside the transaction replaces the
                // sets' contents without readers seeing them empty; a prefix absent from this run's
                // groups is left with no set.
                proxyPreferences.forEach(pp -> multi.del(String.format("proxies:%s", pp.getUrlPrefix())));
                // proxies list
                for (final Map.Entry<String, List<Proxy>> proxyCollection : proxyCollections.entrySet()) {
                    final String key = String.format("proxies:%s", proxyCollection.getKey());
                    multi.sadd(key, proxyCollection.getValue().stream().map(Proxy::getHost).toArray(String[]::new));
                }
                // proxy details
                for (final Proxy p : proxyList) {
                    final String key = String.format("proxy:%s", p.getHost());
                    final Map<String, String> map = Map.of(
                            "host", p.getHost(),
                            "port", Integer.toString(p.getPort()),
                            "user", p.getUser(),
                            "password", p.getPassword()
                    );
                    multi.hmset(key, map);
                    // Detail hashes expire after 43200 seconds, i.e. twelve hours, unless a later
                    // refresh renews them.
                    multi.expire(key, 60 * 60 * 12);
                }
                multi.exec();
            }
            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>");
            proxiesInitialized.set(true);
        } catch (JedisConnectionException e) {
            log.warn("Couldn't connect to redis: {}", e.getMessage());
        } catch (IOException e) {
            log.warn("Error while getting list of proxies", e);
        }
    }

    public List<Proxy> getProxies() {
        return proxies.get();
    }

    public boolean areProxiesInitialized() {
        return proxiesInitialized.get();
    }

}
