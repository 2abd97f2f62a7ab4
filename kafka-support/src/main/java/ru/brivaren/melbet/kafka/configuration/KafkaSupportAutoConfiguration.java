/*
 * Spring configuration that runs after construction and waits for the required topics to exist on
 * the broker. It registers the Kafka Streams state metrics bean and, unless one is already
 * defined, a configurer for the default streams factory bean. The configurer installs two
 * callbacks that share a failure flag. The uncaught-exception handler sets the flag and closes the
 * streams. The state listener records every transition and shuts the application down on ERROR, or
 * on NOT_RUNNING once the flag is set.
 */
package ru.brivaren.melbet.kafka.configuration;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.streams.KafkaStreams;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;
import org.springframework.kafka.core.KafkaAdmin;

import ru.brivaren.melbet.kafka.metrics.KafkaSupportMetrics;
import ru.brivaren.melbet.kafka.utils.TopicChecker;
import ru.brivaren.melbet.metrics.EnableMetrics;

@Configuration
@Slf4j
@EnableMetrics
@AllArgsConstructor
public class KafkaSupportAutoConfiguration {

    /**
     * Upper bound on how long the exception handler waits for the streams to close before it
     * returns.
     */
    private static final Duration CLOSE_KAFKA_STREAMS_TIMEOUT = Duration.ofSeconds(10);

    private final KafkaAdmin kafkaAdmin;
    private final RequiredTopics requiredTopics;

    /**
     * Uses the admin client properties with the default limits: up to one minute of waiting,
     * polled every second. A missing topic makes the checker throw, which aborts creation of this
     * bean and so application startup.
     */
    @PostConstruct
    public void init() throws InterruptedException {
        TopicChecker.ensureTopicsExist(requiredTopics, kafkaAdmin.getConfigurationProperties());
    }

    @Bean
    KafkaSupportMetrics kafkaSupportMetrics() {
        return new KafkaSupportMetrics();
    }

    /**
     * Any other bean of this type in the context replaces this one, and with it both
     * exit-on-failure callbacks.
     */
    @Bean
    @ConditionalOnMissingBean
    StreamsBuilderFactoryBeanConfigurer streamBuilderConfigurer(
            @Qualifier("defaultKafkaStreamsBuilder") StreamsBuilderFactoryBean factoryBean,
            ApplicationContext ctx,
            KafkaSupportMetrics metrics) {
        return new StreamsBuilderFactoryBeanConfigurer(factoryBean, ctx, metrics);
    }

    @AllArgsConstructor
    static class StreamsBuilderFactoryBeanConfigurer implements InitializingBean {
        private final StreamsBuilderFactoryBean factoryBean;
        private final ApplicationContext ctx;
        private final KafkaSupportMetrics metrics;
        /**
         * Written by the handler on the failing stream thread and read by the state listener, so
         * it needs to be visible across threads.
         */
        private final AtomicBoolean failed = new AtomicBoolean();

        @Override
        public void afterPropertiesSet() {
            factoryBean.setUncaughtExceptionHandler((t, e) -> {
                log.error(String.format("Uncaught exception in the thread %s", t.getName()), e);
                failed.set(true);
                // The flag is already set at this point, so the NOT_RUNNING transition this close
                // causes is taken as a failure rather than a normal shutdown.
                factoryBean.getKafkaStreams().close(CLOSE_KAFKA_STREAMS_TIMEOUT);
                log.info("Kafka streams closed.");
            });

            factoryBean.setStateListener((newState, oldState) -> {
                metrics.recordKafkaStreamsState(newState);
                // NOT_RUNNING also ends a normal shutdown; only after a failure does it exit.
                if (newState == KafkaStreams.State.NOT_RUNNING && failed.get() ||
                        newState == KafkaStreams.State.ERROR) {
                    log.info("Kafka streams entered in state {}. Now exiting the application.", newState);
                    // Closes the Spring context, with exit code 1 supplied by the given generator.
                    SpringApplication.exit(ctx, () -> 1);
                }
            });
        }
    }
}
