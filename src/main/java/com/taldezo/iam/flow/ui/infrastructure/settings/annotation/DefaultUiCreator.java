/*
 * Runtime-retained type annotation that names the CreatableScreenConfigsDefinition class of a step
 * UI creator.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings.annotation;

import com.taldezo.iam.flow.ui.infrastructure.service.ui.CreatableScreenConfigsDefinition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a step UI creator that is found by package scan. The value names a definition class with a
 * no-args constructor that lists the screens the creator serves, so they can be read without
 * creating the creator itself.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DefaultUiCreator {

    /**
     * The bounded Class type makes the compiler reject any class that is not a
     * CreatableScreenConfigsDefinition.
     */
    Class<? extends CreatableScreenConfigsDefinition> value();
}
