package com.taldezo.iam.base.api.domain.model.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retention on logic implementation class, that enables modification (via configuration file or runtime API) on selected set of configurations.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface LogicForConfig {
    // Configuration classes this logic class may modify. The annotation is kept at runtime so this
    // list can be read reflectively.
    Class<?>[] value();
}
