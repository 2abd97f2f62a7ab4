package ru.brivaren.melbet.scraper.output.processor.domain;

import java.util.HashMap;

import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

/**
 * Карта (id события, событие) для хранения событий определенного вида спорта.
 */
public class SportEventMap extends HashMap<String, ParsedEvent>{

}
