package ru.brivaren.melbet.scraper.manager.messaging.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Serialized;
import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.context.ApplicationContext;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import ru.brivaren.melbet.scraper.manager.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.manager.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.Scraper;
import ru.brivaren.melbet.scraper.manager.domain.ScraperType;
import ru.brivaren.melbet.scraper.manager.domain.SportEventMap;
import ru.brivaren.melbet.scraper.manager.domain.TaskType;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.manager.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.manager.messaging.ScraperListener;
import ru.brivaren.melbet.scraper.manager.service.ParsingService;
import ru.brivaren.melbet.scraper.manager.service.ScraperService;
import ru.brivaren.melbet.scraper.manager.service.TaskService;
import ru.brivaren.melbet.scraper.manager.util.KafkaStreamsBrancher;

/**
 * This service listens incoming topic with scraper outputs,
 * parses raw outputs, detects duplications, deletions and new sport events,
 * updates sport event states and sends new tasks for them
 */
@Component
@AllArgsConstructor
public class ScraperListenerImpl implements ScraperListener {
  private final ObjectMapper objectMapper;
  private final ScraperKafkaProperties scraperKafkaProperties;
  private final TaskService taskService;
  private final ScraperService scraperService;
  private final ApplicationContext applicationContext;
  private final ParsingProperties parsingProperties;

  /**
   * Process scraper outputs:
   *  - filter empty outputs
   *  - determine, if output contains LIVE events or PRE events
   *  - parse markup into a map of sport events keyed by the output id
   *  - for every single event in the output:
   *    - if event from PRE output is a duplicate of the stored one: nothing to do
   *    - otherwise: update its task (set active for LIVE events) and delegate it to scrapers
   *  - every stored event that is not contained in the latest output:
   *      - if event comes from LIVE output: free monitoring scrapers from its task
   *      - if event comes from PRE output: reject its task
   *    and remove it from the store
   *
   * @param dtoStream raw scraper outputs
   */
  @Override
  @StreamListener
  public void processMessage(@Input("input") KStream<String, ScraperOutputDto> dtoStream) {
    new KafkaStreamsBrancher<String, ScraperOutputDto>()
        .addBranch((k, v) -> v.getTaskType() == TaskType.PRE_OVERVIEW,
            k -> overviewHandler(k, TaskType.PRE_OVERVIEW))
        .addBranch((k, v) -> v.getTaskType() == TaskType.LIVE_OVERVIEW,
            k -> overviewHandler(k, TaskType.LIVE_OVERVIEW))
        .onTopOf(dtoStream.filter((k, v) -> StringUtils.hasText(v.getContent())));
  }

  private void overviewHandler(KStream<String, ScraperOutputDto> stream, TaskType taskType) {
    stream
        .map((k, v) -> {
                ParsingService parsingService = (ParsingService) applicationContext.getBean(
                    parsingProperties.getParsingServiceByUrl(v.getUrl()));
                SportEventMap sportEventMap = parsingService.parse(v.getContent());
                return KeyValue.pair(v.getId(), sportEventMap);
              })
        .groupByKey(Serialized.with(Serdes.String(),
            new JsonSerde<>(SportEventMap.class, objectMapper)))
        .aggregate(SportEventMap::new,
            (key, value, aggregate) -> {
              // sport events of the aggregate that are not contained in the latest scraper output
              // are outdated and their tasks should be immediately rejected
              Set<String> outDatedSportEventIds = aggregate.keySet()
                  .stream()
                  .filter(k -> !value.containsKey(k))
                  .collect(Collectors.toSet());
              outDatedSportEventIds.forEach(taskId -> {
                processOutDatedSportEvent(taskId, taskType.getScraperType());
                aggregate.remove(taskId);
              });
              value.entrySet().forEach(e -> {
                boolean isDuplicate = e.getValue().equals(aggregate.get(e.getKey()));
                processSportEvent(e.getValue(), taskType, isDuplicate);
              });
              aggregate.putAll(value);
              return aggregate;
            },
            Materialized
                .as(scraperKafkaProperties.getStores().get(taskType))
                .withKeySerde(Serdes.String())
                .withValueSerde(new JsonSerde<>(SportEventMap.class, objectMapper)));
  }

  private void processSportEvent(ParsedEvent sportEvent, TaskType taskType, boolean isDuplicate) {
    if (isDuplicate && TaskType.PRE_OVERVIEW.equals(taskType)) return;
    ScraperType scraperType = taskType.getScraperType();
    ScraperTaskProperties.Task task = new ScraperTaskProperties.Task();
    task.setId(sportEvent.getId());
    task.setUrl(sportEvent.getUrl());
    task.setLocator("#container_EVENTS");
    task.setTaskType(taskType.getGeneratedType());
    if (ScraperType.DYNAMIC.equals(scraperType)) {
      task.setIsActive(true);
    }
    taskService.updateTask(task);
    // for every static sport event an exclusive task to an exclusive scraper is created
    if (ScraperType.STATIC.equals(scraperType)) {
      taskService.delegateSingleTask(task);
    }
    // for every dynamic sport event a task for an alive monitoring scraper is created
    else {
      // get current task ids of alive monitoring scrapers
      Map<Scraper, Set<String>> scraperToCurrentTaskIds = taskService
          .getCurrentMonitoringTaskIds(scraperService.getAliveMonitoringScrapers());
      // check if the task has been already sent to the monitoring scrapers
      boolean taskIsAlreadySet = scraperToCurrentTaskIds
          .values()
          .stream()
          .flatMap(Collection::stream)
          .anyMatch(task.getId()::equals);
      // delegate new task
      if (!taskIsAlreadySet)
        scraperToCurrentTaskIds.keySet().stream().findAny().map(Scraper::getId)
            .ifPresent(scraperId -> taskService.delegateMonitoringTask(task, scraperId));
    }
  }

  /**
   * if sport event comes from PRE-output - its single task is rejected
   *
   * if sport event comes from LIVE-output - monitoring scrapers are freed from its task
   *
   * @param taskId id of the outdated sport event task
   * @param scraperType type of scraper service
   */
  private void processOutDatedSportEvent(String taskId, ScraperType scraperType) {
    if (ScraperType.STATIC.equals(scraperType)) {
      taskService.rejectSingleTask(taskId);
    } else if (ScraperType.DYNAMIC.equals(scraperType)) {
      Set<Scraper> scrapers = scraperService.getMonitoringScrapers();
      taskService.freeScrapersFromMonitoringTask(scrapers, taskId);
    }
  }
}
