package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import lombok.AllArgsConstructor;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.springframework.kafka.support.KafkaStreamBrancher;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.messaging.ScraperListener;

/**
 * This service listens incoming topic with scraper outputs
 * and hands every output to the handler of its task type
 */
@Component
@AllArgsConstructor
public class ScraperListenerImpl implements ScraperListener {
  private final StreamsBuilder streamsBuilder;
  private final LiveOverviewHandler liveOverviewHandler;
  private final PrematchOverviewHandler prematchOverviewHandler;
  private final LiveDetailsHandler liveDetailsHandler;
  private final CategoriesHandler categoriesHandler;

  /**
   * Process scraper outputs:
   *  - filter empty outputs
   *  - determine the task type of the output
   *  - LIVE overview: parse events, save monitoring tasks for them (no events: delete the task)
   *  - LIVE detail: parse odds and emit the changed ones
   *  - PRE categories: delegate a single overview task per category
   *
   * @param dtoStream raw scraper outputs
   */
  @Override
  public void processMessage(KStream<String, ScraperOutputDto> dtoStream) {
    LiveOverviewHandler.buildStore(streamsBuilder);
    new KafkaStreamBrancher<String, ScraperOutputDto>()
        .branch((k, v) -> v.getTaskType() == TaskType.PRE_OVERVIEW,
            ks -> prematchOverviewHandler.accept(ks, TaskType.PRE_OVERVIEW))
        .branch((k, v) -> v.getTaskType() == TaskType.LIVE_OVERVIEW,
            ks -> liveOverviewHandler.accept(ks, TaskType.LIVE_OVERVIEW))
        .branch((k, v) -> v.getTaskType() == TaskType.LIVE_DETAIL, liveDetailsHandler)
        .branch((k, v) -> v.getTaskType() == TaskType.PRE_CATEGORIES, categoriesHandler)
        .onTopOf(dtoStream.filter((k, v) -> StringUtils.hasText(v.getContent())));
  }
}
