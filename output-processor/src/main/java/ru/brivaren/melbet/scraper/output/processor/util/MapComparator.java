/*
 * Returns the keys whose values differ between two maps, each mapped to its new value.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapComparator {

    public static <K, V> Map<K, V> diff(Map<? extends K, ? extends V> oldValues, Map<? extends K, ? extends V> newValues) {
        Set<K> keys = new HashSet<>(oldValues.keySet());
        keys.addAll(newValues.keySet());
        Map<K, V> result = new HashMap<>();
        for (K key : keys) {
            V oldVal = oldValues.get(key);
            V newVal = newValues.get(key);
            // A key dropped from newValues appears with a null value; keys that are equal, or null
            // on both sides, are skipped.
            if ((oldVal == null || !oldVal.equals(newVal)) && oldVal != newVal) {
                result.put(key, newVal);
            }
        }
        return result;
    }
}
