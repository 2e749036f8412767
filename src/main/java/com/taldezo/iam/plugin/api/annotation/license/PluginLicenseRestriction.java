/*
 * Retained at runtime on the plugin type; the module list has no default, so every use must name
 * it, although the compiler still accepts an empty array.
 */
package com.taldezo.iam.plugin.api.annotation.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The licensed modules of which at least one must be licensed for the plugin to be used.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginLicenseRestriction {

	String[] moduleAffiliation();
}
