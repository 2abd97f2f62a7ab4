/*
 * Checks a locator properties object, which passes when its type map has at least as many entries
 * as there are TaskType constants, or when it has a non-empty default value.
 */
package ru.brivaren.melbet.scraper.manager.validator;

import java.util.Map;
import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.util.StringUtils;

import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;

public class LocatorConstraintValidator
        implements ConstraintValidator<LocatorConstraint, ParsingProperties.LocatorProperties> {
    @Override
    public boolean isValid(ParsingProperties.LocatorProperties value, ConstraintValidatorContext context) {
        // A null type map counts as zero entries.
        int sizeOfMappedTaskTypes = Optional.ofNullable(value.getTypes()).map(Map::size).orElse(0);
        // Only the entry count is compared, so 3 entries against 4 TaskType constants fails unless
        // a default value is set.
        boolean notAllOfTypesAreMapped = sizeOfMappedTaskTypes < TaskType.values().length;
        if (notAllOfTypesAreMapped && StringUtils.isEmpty(value.getDefaultValue())) {
            return false;
        }
        return true;
    }
}
