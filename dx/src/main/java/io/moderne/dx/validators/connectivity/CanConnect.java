/*
 * Bean Validation constraint checked by HttpToolConnectionValidator, allowed on fields, parameters
 * and type uses, and kept at runtime so the validator can find it.
 */
package io.moderne.dx.validators.connectivity;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The configured HTTP tool must answer at start.
 */
@Target({ElementType.TYPE_USE, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = HttpToolConnectionValidator.class)
public @interface CanConnect {
    String message() default "Unable to connect";

    // groups and payload are members that every Jakarta constraint annotation must declare.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
