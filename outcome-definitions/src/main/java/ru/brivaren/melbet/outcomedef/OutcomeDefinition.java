/*
 * Pairs the class name generated for one outcome with the head of its parameter chain, which
 * continues through getNext.
 */
package ru.brivaren.melbet.outcomedef;

public class OutcomeDefinition {
  private final String className;
  private final OutcomeParameterDefinition parameter;

  public OutcomeDefinition(String className, OutcomeParameterDefinition parameter) {
    this.className = className;
    this.parameter = parameter;
  }

  public String getClassName() {
    return className;
  }

  public OutcomeParameterDefinition getParameter() {
    return parameter;
  }
}
