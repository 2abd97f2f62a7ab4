/*
 * Primitive parameter kinds, each tied to a one-character code.
 */
package ru.brivaren.melbet.outcomedef;

import java.util.Arrays;

public enum SimpleType {
  DECIMAL("#"), INTEGER("%"), BOOLEAN("^");

  private final String code;

  SimpleType(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }

  /**
   * Finds the constant whose code equals s, so "%" gives INTEGER. Any other string, including
   * null, throws IllegalArgumentException.
   */
  public static SimpleType from(String s) {
    return Arrays.stream(values())
        .filter(v -> v.getCode().equals(s))
        .findFirst()
        .orElseThrow(IllegalArgumentException::new);
  }
}
