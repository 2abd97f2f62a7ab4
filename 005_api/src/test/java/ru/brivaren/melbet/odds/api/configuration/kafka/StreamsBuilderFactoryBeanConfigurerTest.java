package ru.brivaren.melbet.odds.api.configuration.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.apache.kafka.streams.KafkaStreams;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;

class StreamsBuilderFactoryBeanConfigurerTest {

    @Test
    void stoppedStreamsEndTheProgramOnlyAfterAFailure() {
        StreamsBuilderFactoryBean factoryBean = mock(StreamsBuilderFactoryBean.class);
        when(factoryBean.getKafkaStreams()).thenReturn(mock(KafkaStreams.class));
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.refresh();
        new KafkaSupportConfiguration.StreamsBuilderFactoryBeanConfigurer(factoryBean, ctx).afterPropertiesSet();
        ArgumentCaptor<KafkaStreams.StateListener> listener = ArgumentCaptor.forClass(KafkaStreams.StateListener.class);
        verify(factoryBean).setStateListener(listener.capture());
        ArgumentCaptor<Thread.UncaughtExceptionHandler> handler = ArgumentCaptor.forClass(Thread.UncaughtExceptionHandler.class);
        verify(factoryBean).setUncaughtExceptionHandler(handler.capture());

        // a normal shutdown
        listener.getValue().onChange(KafkaStreams.State.NOT_RUNNING, KafkaStreams.State.PENDING_SHUTDOWN);
        assertThat(ctx.isActive()).isTrue();

        handler.getValue().uncaughtException(Thread.currentThread(), new IllegalStateException("test"));
        listener.getValue().onChange(KafkaStreams.State.NOT_RUNNING, KafkaStreams.State.PENDING_SHUTDOWN);
        assertThat(ctx.isActive()).isFalse();
    }
}
