/*
 * Checks a LocatorProperties value: it passes when its types map has at least as many entries as
 * there are TaskType constants, or when it carries a non-empty default value, so a locator that
 * does not map every task type must supply a fallback.
 */
package ru.brivaren.melbet.overview.validator;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import ru.brivaren.melbet.overview.pageobjects.LocatorProperties;
import ru.brivaren.melbet.scraper.common.domain.TaskType;

public class LocatorConstraintValidator implements ConstraintValidator<LocatorConstraint, LocatorProperties> {

    @Override
    public boolean isValid(LocatorProperties value, ConstraintValidatorContext context) {
        // A null types map counts as zero entries, so it can only pass through the default value.
        int sizeOfMappedTaskTypes = Optional.ofNullable(value.getTypes()).map(Map::size).orElse(0);
        boolean notAllOfTypesAreMapped = sizeOfMappedTaskTypes < TaskType.values().length;
        // For example, a map with one entry fewer than the TaskType count fails if the default is
        // null or "", and passes otherwise.
        return !(notAllOfTypesAreMapped)
                || !(Objects.isNull(value.getDefaultValue()) || "".equals(value.getDefaultValue()));
    }
}
