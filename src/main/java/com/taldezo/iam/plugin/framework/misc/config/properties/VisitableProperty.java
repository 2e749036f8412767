/*
 * Lets a property configuration hand itself to the matching overload of a
 * PropertyConfigurationVisitor.
 */
package com.taldezo.iam.plugin.framework.misc.config.properties;

/**
 * A property configuration that a {@link PropertyConfigurationVisitor} can visit.
 */
public interface VisitableProperty {

    void accept(PropertyConfigurationVisitor visitor);
}
