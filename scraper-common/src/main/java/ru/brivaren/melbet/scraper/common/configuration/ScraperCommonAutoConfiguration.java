/*
 * Registers one JedisPool, and the two task services built on it, for programs that depend on this
 * module. Each bean steps aside when the program defines its own bean of that type.
 */
package ru.brivaren.melbet.scraper.common.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.common.service.impl.MonitoringTaskServiceImpl;
import ru.brivaren.melbet.scraper.common.service.impl.StaticTaskServiceImpl;

/**
 * Gives a program that depends on this module the Redis pool and the task services.
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(JacksonAutoConfiguration.class)
public class ScraperCommonAutoConfiguration {

    /**
     * The host and port come from spring.redis.host and spring.redis.port, defaulting to localhost
     * and 6379.
     */
    @Bean
    @ConditionalOnMissingBean
    public JedisPool jedisPool(@Value("${spring.redis.host:localhost}") final String host,
                               @Value("${spring.redis.port:6379}") final int port) {
        return new JedisPool(host, port);
    }

    /**
     * Runs after Jackson auto-configuration, so the program's ObjectMapper is used when one is
     * present; otherwise a new default ObjectMapper is made for this service alone.
     */
    @Bean
    @ConditionalOnMissingBean
    public StaticTaskService staticTaskService(final JedisPool jedisPool,
                                               final ObjectProvider<ObjectMapper> objectMapper) {
        return new StaticTaskServiceImpl(jedisPool, objectMapper.getIfAvailable(ObjectMapper::new));
    }

    /**
     * Uses the same pool and mapper lookup as staticTaskService. With proxyBeanMethods off, shared
     * beans arrive as method parameters.
     */
    @Bean
    @ConditionalOnMissingBean
    public MonitoringTaskService monitoringTaskService(final JedisPool jedisPool,
                                                       final ObjectProvider<ObjectMapper> objectMapper) {
        return new MonitoringTaskServiceImpl(jedisPool, objectMapper.getIfAvailable(ObjectMapper::new));
    }
}
