/*
 * Turns an outcome map key back into an Outcome by reflection: the text before the first '#' names
 * a class, loaded without running its initializers, which must implement Outcome and have a public
 * static fromString that receives the whole key. Every failure along the way ends as
 * OutcomeDeserializationException.
 */
package ru.brivaren.melbet.outcomedef;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Jackson key deserializer for {@link Outcome} map keys: loads the class named before {@code #} in the key and
 * calls its static {@code fromString}. A key that names no outcome class, or that its class does not read, is an
 * {@link OutcomeDeserializationException}.
 */
public class OutcomeKeyDeserializer extends KeyDeserializer {

    @Override
    public Outcome deserializeKey(String key, DeserializationContext ctxt) {
        // Only the first '#' splits, so for "a.B#x#y" the class is "a.B" and fromString still sees
        // "a.B#x#y".
        final int hash = key.indexOf('#');
        if (hash < 0) {
            throw new OutcomeDeserializationException(String.format("Key %s names no outcome class.", key));
        }
        final String className = key.substring(0, hash);
        try {
            // Initialization is deferred, so static initializers run only when fromString is
            // invoked.
            final Class<?> outcomeClass = Class.forName(className, false, classLoader());
            if (!Outcome.class.isAssignableFrom(outcomeClass)) {
                throw new OutcomeDeserializationException(String.format("%s is no outcome class.", className));
            }
            // getMethod sees public methods only; a missing one is NoSuchMethodException, caught
            // below as ReflectiveOperationException.
            final Method fromString = outcomeClass.getMethod("fromString", String.class);
            if (!Modifier.isStatic(fromString.getModifiers())) {
                throw new OutcomeDeserializationException(String.format("%s has no static fromString.", className));
            }
            return (Outcome) fromString.invoke(null, key);
        } catch (InvocationTargetException e) {
            // Passes fromString's own exception through unwrapped, so its message reaches the
            // caller unchanged.
            if (e.getCause() instanceof OutcomeDeserializationException) {
                throw (OutcomeDeserializationException) e.getCause();
            }
            throw new OutcomeDeserializationException(String.format("Cannot read outcome %s.", key), e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new OutcomeDeserializationException(String.format("Cannot read outcome %s.", key), e);
        }
    }

    /**
     * Prefers the thread's context loader so classes visible to the running application can be
     * found, with this class's loader as the fallback.
     */
    private static ClassLoader classLoader() {
        final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        return contextLoader != null ? contextLoader : OutcomeKeyDeserializer.class.getClassLoader();
    }
}
