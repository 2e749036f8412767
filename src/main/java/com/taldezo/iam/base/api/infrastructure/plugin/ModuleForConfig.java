/*
 * Runtime-retained annotation on types, linking each annotated type to one class that reflection
 * can read.
 */
package com.taldezo.iam.base.api.infrastructure.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface ModuleForConfig {

    // Required, with no default, so each use must name a class.
    Class<?> value();

}
