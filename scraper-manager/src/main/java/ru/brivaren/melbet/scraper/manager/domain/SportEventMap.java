/*
 * Concrete map type of parsed events keyed by string, usable by JSON serdes.
 */
package ru.brivaren.melbet.scraper.manager.domain;

import java.util.HashMap;

import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedEvent;

public class SportEventMap extends HashMap<String, ParsedEvent> {}
