package com.taldezo.iam.base.misc.adapt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All methods annotated with {@code AdaptTo} must be non-static, have no arguments, and return a value type-compatible with the annotated return type.
 * <p>
 * For instance, if the {@code Bar} class has an {@code AdaptTo} conversion method converting to a {@code Foo} object, then {@code
 * Adapter.adapt(bar).to(Foo.class)} for an object of type {@code Bar} will return an object of type {@code Foo}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@SuppressWarnings("PMD.MissingStaticMethodInNonInstantiatableClass")
public @interface AdaptTo {
}
