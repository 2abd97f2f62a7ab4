/*
 * Header consumer, called once per record, that adds the key with a value taken from the supplier.
 * By default it first removes every existing header with that key, so exactly one remains;
 * otherwise it appends alongside the existing ones.
 */
package ru.brivaren.melbet.kafka.streams;

import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.header.Headers;

/**
 * Компонент, предназначенный для вставки значения в хэдер с именем key.
 */
@AllArgsConstructor
public class HeaderInjector implements Consumer<Headers> {
    private final String key;
    private final Supplier<byte[]> valueSupplier;
    private final boolean rewriteIfExists;

    public HeaderInjector(String key, Supplier<byte[]> valueSupplier) {
        this(key, valueSupplier, true);
    }

    @Override
    public void accept(Headers headers) {
        // With rewriting off, repeated passes add more headers with the same key, since Kafka
        // headers allow duplicates.
        if (rewriteIfExists) {
            headers.remove(key);
        }
        // The supplier is called once per record, so a changing value such as a clock reading is
        // fresh for each record.
        headers.add(key, valueSupplier.get());
    }
}
