/*
 * Parameter of a primitive kind, mapping SimpleType to a Java primitive name: DECIMAL to double,
 * INTEGER to int, BOOLEAN to boolean.
 */
package ru.brivaren.melbet.outcomedef;

import java.util.EnumMap;

public class SimpleOutcomeParameter extends OutcomeParameterDefinition {
  /**
   * Covers every SimpleType constant, so getJavaTypeName returns null only when the constructor
   * received a null type.
   */
  private static final EnumMap<SimpleType, String> SIMPLE_2_JAVA = new EnumMap<>(SimpleType.class);
  private final SimpleType simpleType;

  static {
    SIMPLE_2_JAVA.put(SimpleType.BOOLEAN, boolean.class.getName());
    SIMPLE_2_JAVA.put(SimpleType.DECIMAL, double.class.getName());
    SIMPLE_2_JAVA.put(SimpleType.INTEGER, int.class.getName());
  }

  public SimpleOutcomeParameter(String paramName, SimpleType simpleType) {
    super(paramName);
    this.simpleType = simpleType;
  }

  public SimpleType getType() {
    return simpleType;
  }

  @Override
  public String getJavaTypeName() {
    return SIMPLE_2_JAVA.get(simpleType);
  }
}
