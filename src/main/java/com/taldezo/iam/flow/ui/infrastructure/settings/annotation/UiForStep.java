/*
 * Runtime-retained, repeatable type annotation that names a FlowStepConfig type for a step UI
 * config.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings.annotation;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the step config type (or a supertype of it) that a step UI config may be used for. The
 * step UI validation reads it at runtime.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(UiForSteps.class)
public @interface UiForStep {

    /**
     * When the annotation is repeated, the values are stored inside a UiForSteps container, so
     * reflection must use getAnnotationsByType to see them all.
     */
    Class<? extends FlowStepConfig> value();
}
