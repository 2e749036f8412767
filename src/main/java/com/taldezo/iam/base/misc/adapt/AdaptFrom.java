package com.taldezo.iam.base.misc.adapt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All methods annotated with {@code AdaptFrom} must be static and have a single type-compatible argument, and return the annotated type.
 * <p>
 * For instance, if the {@code Foo} class has an {@code AdaptFrom} conversion method that accepts an argument of type {@code Bar}, then {@code
 * Adapter.adapt(bar).to(Foo.class)} for an object of type {@code Bar} will return an object of type {@code Foo}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@SuppressWarnings("PMD.MissingStaticMethodInNonInstantiatableClass")
public @interface AdaptFrom {
}
