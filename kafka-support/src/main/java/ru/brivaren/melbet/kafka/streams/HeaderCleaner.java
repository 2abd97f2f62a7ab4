package ru.brivaren.melbet.kafka.streams;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.header.Headers;

/**
 * Компонент, предназначенный для удаления хэдера с именем key.
 */
@AllArgsConstructor
public class HeaderCleaner implements Consumer<Headers> {

    private final String key;

    @Override
    public void accept(Headers headers) {
        headers.remove(key);
    }
}
