/*
 * Makes startup wait until the configured topics exist, through KafkaUtils, and fails the context
 * if they never appear. It also sets up the Kafka Streams factory bean so that an uncaught
 * stream-thread exception closes the streams and exits the Spring application with code 1. None of
 * this is active under the "test" profile.
 */
package ru.brivaren.melbet.odds.api.configuration.kafka;

import java.time.Duration;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.streams.KafkaStreams;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;
import org.springframework.kafka.core.KafkaAdmin;

import ru.brivaren.melbet.odds.api.utils.KafkaUtils;

@Configuration
@Slf4j
@RequiredArgsConstructor
@Profile("!test")
public class KafkaSupportConfiguration {

    private final KafkaAdmin kafkaAdmin;
    /**
     * Topic names that startup requires; an empty set only logs a warning and skips the wait.
     */
    private final RequiredTopics requiredTopics;

    @PostConstruct
    public void init() throws InterruptedException {
        // Blocks context startup, polling every second for up to one minute; a RuntimeException
        // listing the missing topics aborts bean creation.
        KafkaUtils.ensureTopicsExist(requiredTopics, kafkaAdmin);
    }

    @Bean
    StreamsBuilderFactoryBeanConfigurer streamBuilderConfigurer(
            @Qualifier("defaultKafkaStreamsBuilder")
                    StreamsBuilderFactoryBean factoryBean, ApplicationContext ctx) {
        return new StreamsBuilderFactoryBeanConfigurer(factoryBean, ctx);
    }

    @RequiredArgsConstructor
    static class StreamsBuilderFactoryBeanConfigurer implements InitializingBean {

        private final StreamsBuilderFactoryBean factoryBean;
        private final ApplicationContext ctx;
        /**
         * Written on the failing stream thread and read in the state listener, so it is atomic for
         * cross-thread visibility.
         */
        private final AtomicBoolean failed = new AtomicBoolean();

        @Override
        public void afterPropertiesSet() {
            factoryBean.setUncaughtExceptionHandler((t, e) -> {
                log.error(String.format("Uncaught exception in the thread %s", t.getName()), e);
                // Set before close, because close drives the state to NOT_RUNNING, and the
                // listener must already see the failure to tell it from a normal shutdown.
                failed.set(true);
                // Bounded to ten seconds so a stuck stream cannot hold up the exit.
                factoryBean.getKafkaStreams().close(Duration.ofSeconds(10));
                log.info("Kafka streams closed.");
            });
            factoryBean.setStateListener((newState, oldState) -> {
                // NOT_RUNNING also ends a normal shutdown; only after a failure does it exit.
                if (newState == KafkaStreams.State.NOT_RUNNING && failed.get()
                        || newState == KafkaStreams.State.ERROR) {
                    // Make sure that we stop fast if there is some problem with Kafka Streams
                    log.info("Now exiting the application.");
                    // Closes the context and reports exit code 1.
                    SpringApplication.exit(ctx, () -> 1);
                }
            });
        }
    }

    /**
     * A distinct subtype, so the set can be injected by type without matching other Set<String>
     * beans.
     */
    public static class RequiredTopics extends HashSet<String> {
    }

}
