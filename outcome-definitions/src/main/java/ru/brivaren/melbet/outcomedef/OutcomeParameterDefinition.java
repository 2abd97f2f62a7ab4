/*
 * Base of a singly linked chain of named parameters. Subclasses supply the Java type name used for
 * each parameter.
 */
package ru.brivaren.melbet.outcomedef;

public abstract class OutcomeParameterDefinition {
  private final String paramName;
  private OutcomeParameterDefinition next;

  public OutcomeParameterDefinition(String paramName) {
    this.paramName = paramName;
  }

  /**
   * Returns the argument typed as itself so calls chain: a.add(b).add(c) links a to b to c.
   * Calling again replaces the previous successor.
   */
  public <T extends OutcomeParameterDefinition> T add(T next) {
    this.next = next;
    return next;
  }

  public OutcomeParameterDefinition getNext() {
    return next;
  }

  public String getParamName() {
    return paramName;
  }

  public abstract String getJavaTypeName();
}
