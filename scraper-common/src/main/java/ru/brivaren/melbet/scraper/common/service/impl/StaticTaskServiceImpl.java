/*
 * Stores a single task as a Redis hash and queues its id in the ONEOFF_SET_KEY set, where any
 * scraper can pick it up.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.common.util.TaskUtils;

@RequiredArgsConstructor
public class StaticTaskServiceImpl implements StaticTaskService {

    private final JedisPool jedisPool;
    private final ObjectMapper objectMapper;

    @Override
    public void delegateSingleTask(final Task task) {
        // Jackson turns each task property into a hash field of the same name.
        final Map<String, String> map = objectMapper.convertValue(task, new TypeReference<>() {
        });
        try (Jedis jedis = jedisPool.getResource()) {
            // MULTI queues both writes so they apply together, and no scraper sees an id in the
            // set without its hash.
            final Transaction multi = jedis.multi();
            multi.hmset(TaskUtils.taskHASHKey(task.getId()), map);
            multi.sadd(TaskUtils.ONEOFF_SET_KEY, task.getId());
            multi.exec();
        }
    }
}
