/*
 * Spring test context initializer that starts its own Kafka container before the context refreshes
 * and points spring.kafka.bootstrap-servers at that container's address. It then stops the
 * container when the context closes. Each initializer instance has its own container.
 */
package ru.brivaren.melbet.test.kafka;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

public class KafkaInitializer implements
        ApplicationContextInitializer<ConfigurableApplicationContext> {
    @Getter
    private final KafkaContainerEx kafka = new KafkaContainerEx();

    @Override
    public void initialize(@NotNull ConfigurableApplicationContext applicationContext) {
        kafka.start();
        TestPropertyValues.of(
                "spring.kafka.bootstrap-servers=" + kafka.getBootstrapServers()
        ).applyTo(applicationContext);
        // Ties the container's lifetime to the context, so a closed context does not leave the
        // broker running.
        applicationContext.addApplicationListener((ApplicationListener<ContextClosedEvent>) event -> {
            kafka.stop();
        });
    }

}
