/*
 * Value object built with a builder for one category found on a categories page: its id, absolute
 * url and name. withSportId returns a copy with the sport id of the task that fetched the page.
 */
package ru.brivaren.melbet.overview.pageobjects;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.experimental.Wither;

@Value
@NonFinal
@Builder
public class Category {
	String id;
	String url;
	String name;
	@Wither
	String sportId;
}
