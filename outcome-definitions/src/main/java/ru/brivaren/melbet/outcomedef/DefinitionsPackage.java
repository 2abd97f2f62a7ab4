/*
 * Holds a named, sport-tagged group of outcome definitions. Entries are appended through the
 * package-private addDefinition and read back as a read-only view.
 */
package ru.brivaren.melbet.outcomedef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DefinitionsPackage {
  private final String name;
  private final String sport;
  /**
   * Keeps insertion order. getDefinitions wraps this list, so callers see later additions but
   * cannot modify it.
   */
  private final List<OutcomeDefinition> definitions = new ArrayList<>();

  public DefinitionsPackage(String name, String sport) {
    this.name = name;
    this.sport = sport;
  }

  void addDefinition(OutcomeDefinition definition) {
    definitions.add(definition);
  }

  public List<OutcomeDefinition> getDefinitions() {
    return Collections.unmodifiableList(definitions);
  }

  public String getPackageName() {
    return name;
  }

  public String getSport() {
    return sport;
  }
}
