/*
 * Set of topic names the auto-configuration waits for at startup; duplicate names collapse into
 * one.
 */
package ru.brivaren.melbet.kafka.configuration;

import java.util.HashSet;

public class RequiredTopics extends HashSet<String> {
}
