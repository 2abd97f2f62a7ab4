/*
 * Single-method callback mapping a matcher and a part to a result.
 */
package ru.brivaren.melbet.parser;

@FunctionalInterface
public interface RegexpOutcomeFunction<M, P, S> {
    S apply(M matcher, P part);
}
