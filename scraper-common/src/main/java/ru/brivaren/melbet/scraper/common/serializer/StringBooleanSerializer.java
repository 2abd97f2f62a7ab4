/*
 * Jackson serializer that writes a Boolean as a JSON string, so true is written as "true" instead
 * of the literal true.
 */
package ru.brivaren.melbet.scraper.common.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class StringBooleanSerializer extends JsonSerializer<Boolean> {

    public void serialize(Boolean aBoolean, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeString(String.valueOf(aBoolean));
    }

}
