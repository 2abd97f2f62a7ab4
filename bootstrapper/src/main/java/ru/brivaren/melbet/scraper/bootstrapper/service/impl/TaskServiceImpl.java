/*
 * Stores and assigns scraper tasks in Redis. A task lives in a hash at taskHash:taskId, filled
 * from its Jackson map form. Its id is then added either to the single-task set or to one
 * scraper's set at monitoringPrefix:scraperId. Releasing and rejecting remove the id from those
 * sets and delete the hash inside one MULTI/EXEC block, so Redis applies both steps together.
 */
package ru.brivaren.melbet.scraper.bootstrapper.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperServiceProperties;
import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.bootstrapper.domain.Scraper;
import ru.brivaren.melbet.scraper.bootstrapper.service.TaskService;

@Service
public class TaskServiceImpl implements TaskService {

    private final ScraperServiceProperties scraperServiceProperties;
    private final ObjectMapper objectMapper;
    private final StringRedisTemplate redisTemplate;

    private String taskKey(String taskId) {
        return String.format("%s:%s", scraperServiceProperties.getTaskHash(), taskId);
    }

    private String monitoringSetKey(String scraperId) {
        return String.format("%s:%s", scraperServiceProperties.getMonitoringTaskSetPrefix(), scraperId);
    }

    private String singleTaskSetKey() {
        return scraperServiceProperties.getSingleTaskSet();
    }

    /**
     * SessionCallback keeps one connection for the callback, so MULTI, the commands run by the
     * operation and EXEC all use it. Inside the block each command is only queued and returns no
     * result, and the EXEC reply is discarded.
     */
    private void inTransaction(Runnable operation) {
        redisTemplate.execute(new SessionCallback<List<Object>>() {
            @Override
            public <K, V> List<Object> execute(RedisOperations<K, V> operations) throws DataAccessException {
                redisTemplate.multi();
                operation.run();
                return redisTemplate.exec();
            }
        });
    }

    public void delegateSingleTask(ScraperTaskProperties.Task task) {
        inTransaction(() -> {
            // Runs inside the transaction, so the task hash and its single-set entry are written
            // together.
            saveTask(task);
            redisTemplate.opsForSet().add(singleTaskSetKey(), task.getId());
        });
    }

    public void delegateMonitoringTask(ScraperTaskProperties.Task task, String scraperId) {
        // Only adds the id to the scraper's set; it writes no task hash and runs outside any
        // transaction.
        redisTemplate.opsForSet().add(monitoringSetKey(scraperId), task.getId());
    }

    public void saveTask(ScraperTaskProperties.Task task) {
        // Each task property becomes one hash field; putAll adds or overwrites fields and leaves
        // any other fields already in the hash.
        Map map = objectMapper.convertValue(task, Map.class);
        redisTemplate.opsForHash().putAll(taskKey(task.getId()), map);
    }

    public void freeScrapersFromMonitoringTasks(List<Scraper> scrapers) {
        // Deletes each scraper's whole monitoring set with one command per scraper and no
        // transaction, so a failure midway leaves the earlier scrapers already freed.
        scrapers.forEach(scraper -> redisTemplate.delete(monitoringSetKey(scraper.getId())));
    }

    public Map<Scraper, Set<String>> getCurrentMonitoringTaskIds(Collection<Scraper> scrapers) {
        Map<Scraper, Set<String>> result = new HashMap<>();
        for (Scraper scraper : scrapers) {
            Set<String> taskIds = redisTemplate.opsForSet().members(monitoringSetKey(scraper.getId()));
            // Every requested scraper gets an entry; a missing set or a null reply maps to an
            // empty set instead of being left out.
            if (taskIds == null || taskIds.isEmpty()) {
                result.put(scraper, Collections.emptySet());
            } else {
                result.put(scraper, taskIds);
            }
        }

        return result;
    }

    @Override
    public void freeScrapersFromMonitoringTask(Set<Scraper> scrapers, String taskId) {
        inTransaction(() -> {
            for (Scraper s : scrapers) {
                redisTemplate.opsForSet().remove(monitoringSetKey(s.getId()), taskId);
            }
            redisTemplate.delete(taskKey(taskId));
        });
    }

    @Override
    public void rejectSingleTask(String taskId) {
        inTransaction(() -> {
            redisTemplate.opsForSet().remove(singleTaskSetKey(), taskId);
            redisTemplate.delete(taskKey(taskId));
        });
    }

    public TaskServiceImpl(ScraperServiceProperties scraperServiceProperties, ObjectMapper objectMapper, StringRedisTemplate redisTemplate) {
        this.scraperServiceProperties = scraperServiceProperties;
        this.objectMapper = objectMapper;
        this.redisTemplate = redisTemplate;
    }
}
