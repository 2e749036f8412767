/*
 * Container annotation that holds repeated UiForStep declarations.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container of several {@link UiForStep} declarations on one step UI config.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UiForSteps {

    UiForStep[] value();
}
