package ru.brivaren.melbet.overview.validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level check of LocatorProperties: a locator must map every task type or have a default.
 */
@Documented
@Constraint(validatedBy = LocatorConstraintValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LocatorConstraint {
    String message() default "locator must map every task type or have a default value";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
