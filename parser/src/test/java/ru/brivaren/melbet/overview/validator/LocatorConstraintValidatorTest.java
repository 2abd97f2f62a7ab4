/*
 * Checks the class-level LocatorConstraint on a Domain that holds a LocatorProperties, using the
 * default Bean Validation validator. One mapped task type with an empty default is rejected, while
 * a non-empty default or a full type map passes.
 */
package ru.brivaren.melbet.overview.validator;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

import ru.brivaren.melbet.overview.meta.MarathonParserMeta;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.LocatorProperties;
import ru.brivaren.melbet.scraper.common.domain.TaskType;

class LocatorConstraintValidatorTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    @Test
    void locatorNeedsEveryTaskTypeOrDefault() {
        // Maps every TaskType to its own name. The merge function never runs, since enum keys are
        // unique, and the EnumMap supplier keeps the enum order.
        Map<TaskType, String> allTypes = Arrays.stream(TaskType.values())
                .collect(Collectors.toMap(Function.identity(), TaskType::name, (a, b) -> a,
                        () -> new EnumMap<>(TaskType.class)));
        Map<TaskType, String> oneType = new EnumMap<>(TaskType.class);
        oneType.put(TaskType.values()[0], "body");

        Set<ConstraintViolation<Domain>> rejected = validator.validate(domain(oneType, ""));
        // The single violation is reported on the domain's locator property and carries the
        // annotation's default message.
        assertThat(rejected).extracting(v -> v.getPropertyPath().toString()).containsExactly("locator");
        assertThat(rejected).extracting(ConstraintViolation::getMessage)
                .containsExactly("locator must map every task type or have a default value");

        assertThat(validator.validate(domain(oneType, "body"))).isEmpty();
        assertThat(validator.validate(domain(allTypes, null))).isEmpty();
    }

    /**
     * Fills the other domain fields so that, as the assertions expect, locator is the only
     * property with violations.
     */
    private static Domain domain(Map<TaskType, String> types, String defaultValue) {
        LocatorProperties locator = new LocatorProperties();
        locator.setTypes(types);
        locator.setDefaultValue(defaultValue);
        Domain domain = new Domain();
        domain.setUrl("https://mbet.test");
        domain.setLivePath("/su/live/");
        domain.setParserMetaClass(MarathonParserMeta.class);
        domain.setLocator(locator);
        return domain;
    }
}
