package ru.brivaren.melbet.scraper.output.processor.dto;

import lombok.Getter;
import lombok.Setter;

import ru.brivaren.melbet.scraper.common.domain.TaskType;

/**
 * Результат работы скрапера по одной задаче. Ключ сообщения - id задачи.
 */
@Getter
@Setter
public class ScraperOutputDto {
	private String url;
	private String redirectedUrl;
	private String content;
	private String sportId;
	private TaskType taskType;
}
