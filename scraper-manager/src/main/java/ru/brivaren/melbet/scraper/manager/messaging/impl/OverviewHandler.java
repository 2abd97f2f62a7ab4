/*
 * Parses overview pages into maps of events and keeps, per record key, the last known set of
 * events in a state store named for the given task type. Each new page is compared with that
 * stored set: events that disappeared are withdrawn from their scrapers, and current events become
 * tasks of the type the task type generates. Static scraper types delegate each task as a single
 * job, while dynamic ones attach it to the least loaded alive monitoring scraper. The aggregate is
 * mutated in place after those side effects and returned as the new stored value.
 */
package ru.brivaren.melbet.scraper.manager.messaging.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueStore;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.stereotype.Component;

import ru.brivaren.melbet.scraper.common.domain.Scraper;
import ru.brivaren.melbet.scraper.common.domain.ScraperType;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.ScraperService;
import ru.brivaren.melbet.scraper.common.service.TaskService;
import ru.brivaren.melbet.scraper.manager.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.manager.domain.SportEventMap;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.manager.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.manager.service.ParsingService;

@Component
@AllArgsConstructor
public class OverviewHandler implements BiConsumer<KStream<String, ScraperOutputDto>, TaskType> {

    private final ObjectMapper objectMapper;
    private final ParsingProperties parsingProperties;
    private final ParsingService parsingService;
    private final TaskService taskService;
    private final ScraperKafkaProperties scraperKafkaProperties;
    private final ScraperService scraperService;


    @Override
    public void accept(KStream<String, ScraperOutputDto> stream, TaskType taskType) {
        JsonSerde<SportEventMap> sportEventMapSerde = new JsonSerde<>(SportEventMap.class, objectMapper);
        sportEventMapSerde
            .configure(Collections.singletonMap(
                "spring.json.trusted.packages",
                "ru.brivaren.melbet.scraper.manager.domain.pageobjects"
            ), false);
        // Each value becomes the SportEventMap parsed from its page with the URL's domain;
        // groupByKey then makes pages with the same key share one aggregate, which starts empty.
        stream
            .mapValues(v -> {
                ParsingProperties.Domain domain = parsingProperties.getDomainByUrl(v.getUrl());
                return parsingService.parseOverview(
                        new ParsingTarget(domain, v.getUrl(), v.getContent())
                    );
            })
            .groupByKey()
            .aggregate(
                SportEventMap::new,
                (key, value, aggregate) -> {
                    //process out dated events
                    Set<String> outDatedSportEventIds = aggregate.keySet()
                        .stream()
                        .filter(k -> !value.containsKey(k))
                        .collect(Collectors.toSet());
                    // Stored events whose keys are absent from the new page are outdated; each is
                    // withdrawn using its map key as the task id and removed before fresh events
                    // are merged.
                    outDatedSportEventIds.forEach(
                        taskId -> {
                            processOutDatedSportEvent(taskId, taskType.getScraperType());
                            aggregate.remove(taskId);
                        });

                    //process fresh events
                    value.entrySet().forEach(e -> {
                        // An event is a duplicate when it equals the stored one under the same
                        // key; a newly seen event compares with null and so is never a duplicate.
                        boolean isDuplicate = e.getValue().equals(aggregate.get(e.getKey()));
                        processSportEvent(e.getValue(), taskType, isDuplicate);
                    });
                    // putAll runs only after every event is processed, so the duplicate check
                    // above always compares against the previous page's values.
                    aggregate.putAll(value);
                    return aggregate;
                },
                Materialized
                    .<String, SportEventMap, KeyValueStore<Bytes, byte[]>>as(scraperKafkaProperties.getStores().get(taskType))
                    .withKeySerde(Serdes.String())
                    .withValueSerde(new JsonSerde<>(SportEventMap.class, objectMapper))
            );
    }

    /**
     * Saves a task for one event and dispatches it by scraper type; duplicates are skipped only
     * for PRE_OVERVIEW, so for other task types an unchanged event is saved and dispatched again.
     */
    private void processSportEvent(ParsedEvent sportEvent, TaskType taskType, boolean isDuplicate) {
        if (isDuplicate && TaskType.PRE_OVERVIEW.equals(taskType)) {
            return;
        }

        TaskType newTaskType = taskType.getGeneratedType();
        ParsingProperties.Domain domain = parsingProperties.getDomainByUrl(sportEvent.getUrl());
        ScraperType scraperType = taskType.getScraperType();
        Task task = new Task();
        task.setId(sportEvent.getId());
        task.setUrl(sportEvent.getUrl());
        task.setLocator(domain.getLocatorByTaskType(newTaskType));
        task.setTaskType(newTaskType);
        // Only dynamic scraper types mark the task active before it is saved.
        if (ScraperType.DYNAMIC.equals(scraperType)) {
            task.setIsActive(true);
        }
        taskService.saveTask(task);
        if (ScraperType.STATIC.equals(scraperType)) {
            taskService.delegateSingleTask(task);
        } else {

            // check whether the current monitoring task ids contain task id
            Map<Scraper, Set<String>> scraperToCurrentTaskIds =
                taskService.getCurrentMonitoringTaskIds(
                    scraperService.getAliveMonitoringScrapers()
                );
            // The task counts as already set when any alive monitoring scraper currently holds its
            // id; it is then saved but not delegated again.
            boolean taskIsAlreadySet = scraperToCurrentTaskIds.values()
                .stream()
                .flatMap(Collection::stream)
                .anyMatch(task.getId()::equals);

            // With no alive monitoring scrapers the map is empty and the task is only saved; this
            // check also guarantees min() below has a value.
            if (!taskIsAlreadySet && !scraperToCurrentTaskIds.isEmpty()) {
                //choose one scraper with the min size of task ids
                int minTasksSizeForScraper = scraperToCurrentTaskIds.values()
                    .stream()
                    .mapToInt(Set::size)
                    .min()
                    .getAsInt();

                // All scrapers tied at the minimum are candidates and one is picked at random,
                // e.g. counts A=3, B=1, C=1 give minimum 1 and a random choice between B and C.
                List<String> scraperIds = scraperToCurrentTaskIds
                    .entrySet()
                    .stream()
                    .filter(e -> minTasksSizeForScraper == e.getValue().size())
                    .map(Map.Entry::getKey)
                    .map(Scraper::getId)
                    .collect(Collectors.toList());

                String scraperId = scraperIds.get(ThreadLocalRandom.current().nextInt(scraperIds.size()));
                taskService.delegateMonitoringTask(task, scraperId);
            }
        }
    }

    /**
     * Withdraws an outdated event: a static type rejects its single task, a dynamic type frees all
     * monitoring scrapers from it rather than only alive ones, and any other type does nothing.
     */
    private void processOutDatedSportEvent(String taskId, ScraperType scraperType) {
        if (ScraperType.STATIC.equals(scraperType)) {
            taskService.rejectSingleTask(taskId);
        } else if (ScraperType.DYNAMIC.equals(scraperType)) {
            Set<Scraper> scrapers = scraperService.getMonitoringScrapers();
            taskService.freeScrapersFromMonitoringTask(
                scrapers,
                taskId
            );
        }
    }
}
