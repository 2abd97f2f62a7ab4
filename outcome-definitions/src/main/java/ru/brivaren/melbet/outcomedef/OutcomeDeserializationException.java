package ru.brivaren.melbet.outcomedef;

/**
 * Thrown when a string or key is no outcome of the class it names.
 */
public class OutcomeDeserializationException extends RuntimeException {

    public OutcomeDeserializationException(String message) {
        super(message);
    }

    public OutcomeDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
