/*
 * Describes a parameter whose value is one of a list of string values, optionally paired with one
 * extra simple parameter. Its Java type name is the parameter name with the first letter
 * upper-cased.
 */
package ru.brivaren.melbet.outcomedef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnumOutcomeParameterDefinition extends OutcomeParameterDefinition {
  private final List<String> values = new ArrayList<>();
  private final String capitalizedName;
  private SimpleOutcomeParameter additionalParam;

  public EnumOutcomeParameterDefinition(String paramName) {
    super(paramName);
    // For example "period" becomes "Period". An empty name throws StringIndexOutOfBoundsException
    // from substring.
    this.capitalizedName = paramName.substring(0, 1).toUpperCase() + paramName.substring(1);
  }

  @Override
  public String getJavaTypeName() {
    return capitalizedName;
  }

  public void addValue(String value) {
    values.add(value);
  }

  public void setAdditionalParam(SimpleOutcomeParameter additionalParam) {
    this.additionalParam = additionalParam;
  }

  public SimpleOutcomeParameter getAdditionalParam() {
    return additionalParam;
  }

  public List<String> getValues() {
    return Collections.unmodifiableList(values);
  }
}
