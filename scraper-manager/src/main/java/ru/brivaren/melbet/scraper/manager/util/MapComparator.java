/*
 * Computes which entries changed between two maps, checking the union of their keys.
 */
package ru.brivaren.melbet.scraper.manager.util;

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
            // A new or changed key gets its new value, and a removed key maps to null. Equal
            // values, and null on both sides, are left out: {a=1,b=2} against {a=1,b=3,c=4} gives
            // {b=3,c=4}.
            if ((oldVal == null || !oldVal.equals(newVal)) && (oldVal != newVal)) {
                result.put(key, newVal);
            }
        }
        return result;
    }
}
