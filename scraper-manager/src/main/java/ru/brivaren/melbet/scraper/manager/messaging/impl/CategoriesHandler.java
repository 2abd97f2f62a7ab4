/*
 * Turns each scraped category listing page into one task per category found and delegates each
 * task for single execution. For every record, the domain is looked up from the page URL and the
 * page is parsed into categories. Each category then becomes a task whose type is the one
 * PRE_CATEGORIES generates, with a locator taken from the category's domain.
 */
package ru.brivaren.melbet.scraper.manager.messaging.impl;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.apache.kafka.streams.kstream.KStream;

import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.TaskService;
import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.Category;
import ru.brivaren.melbet.scraper.manager.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.manager.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.manager.service.ParsingService;

@AllArgsConstructor
public class CategoriesHandler implements Consumer<KStream<String, ScraperOutputDto>> {

    private final ParsingProperties parsingProperties;
    private final ParsingService parsingService;
    private final TaskService taskService;

    @Override
    public void accept(KStream<String, ScraperOutputDto> stream) {
        // flatMapValues lets one page yield zero or many categories, so a page with no categories
        // produces no records and no tasks.
        stream
            .flatMapValues(
                dto -> {
                    ParsingProperties.Domain domain = parsingProperties.getDomainByUrl(dto.getUrl());
                    ParsingTarget parsingTarget = ParsingTarget.builder()
                        .domain(domain)
                        .url(dto.getUrl())
                        .html(dto.getContent())
                        .build();
                    return parsingService.parseCategories(parsingTarget);
                }
            )
            .foreach(
                (key, category) -> {
                    setTask(category, TaskType.PRE_CATEGORIES);
                }
            );
    }

    /**
     * Builds and delegates the task for one category, looking the domain up from the category's
     * own URL because it supplies both the id prefix and the locator.
     */
    private void setTask(Category category, TaskType taskType) {
        ParsingProperties.Domain domain = parsingProperties.getDomainByUrl(category.getUrl());
        TaskType newTaskType = taskType.getGeneratedType();
        Task task = new Task();
        // Every occurrence of the domain URL is stripped to form the id, e.g. domain URL "site"
        // and category URL "site/foot/1" give "/foot/1".
        task.setId(category.getUrl().replace(domain.getUrl(), ""));
        task.setUrl(category.getUrl());
        task.setLocator(domain.getLocatorByTaskType(newTaskType));
        task.setTaskType(newTaskType);
        taskService.delegateSingleTask(task);
    }
}
