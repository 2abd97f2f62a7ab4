/*
 * Turns scraper output for category pages into new scraping tasks. Each record's content is parsed
 * into zero or more categories, using the domain resolved from the record URL. flatMapValues
 * spreads those categories into separate records under the original key. The terminal foreach then
 * hands one task per category to StaticTaskService, so this branch sends nothing further
 * downstream.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.streams.kstream.KStream;

import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;

@RequiredArgsConstructor
public class CategoriesHandler implements Consumer<KStream<String, ScraperOutputDto>> {
    private final ParsingProperties parsingProperties;
    private final ParsingService parsingService;
    private final StaticTaskService staticTaskService;

    @Override
    public void accept(KStream<String, ScraperOutputDto> stream) {
        stream.flatMapValues(dto -> {
            Domain domain = parsingProperties.getDomainByUrl(dto.getUrl());
            ParsingTarget parsingTarget = ParsingTarget.builder()
                    .domain(domain)
                    .url(dto.getUrl())
                    .redirectedUrl(dto.getRedirectedUrl())
                    .html(dto.getContent())
                    .build();
            return parsingService.parseCategories(parsingTarget);
        }).foreach((key, category) -> {
            setTask(category, TaskType.PRE_CATEGORIES);
        });
    }

    private void setTask(Category category, TaskType taskType) {
        Domain domain = parsingProperties.getDomainByUrl(category.getUrl());
        // The new task's type is whatever PRE_CATEGORIES generates, and the locator is looked up
        // for that generated type, not for the input type.
        TaskType newTaskType = taskType.getGeneratedType();
        Task task = new Task();
        task.setId(category.getUrl().replace(domain.getUrl(), ""));
        task.setUrl(category.getUrl());
        task.setLocator(domain.getLocatorByTaskType(newTaskType));
        task.setTaskType(newTaskType);
        staticTaskService.delegateSingleTask(task);
    }
}
