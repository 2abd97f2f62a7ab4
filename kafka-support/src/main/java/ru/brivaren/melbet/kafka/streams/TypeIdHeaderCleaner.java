/*
 * Removes every __TypeId__ header, the key Spring Kafka's JSON serializer uses for type
 * information.
 */
package ru.brivaren.melbet.kafka.streams;

public class TypeIdHeaderCleaner extends HeaderCleaner {

    public static final String TYPEID_HEADER_KEY = "__TypeId__";

    public TypeIdHeaderCleaner() {
        super(TYPEID_HEADER_KEY);
    }
}
