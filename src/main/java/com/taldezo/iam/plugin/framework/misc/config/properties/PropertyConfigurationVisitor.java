/*
 * Each property's accept calls the overload for its own concrete type, so a visitor handles the
 * five property kinds separately.
 */
package com.taldezo.iam.plugin.framework.misc.config.properties;

/**
 * Visitor interface for all known property implementations.
 */
public interface PropertyConfigurationVisitor {

    void visit(SimplePropertyConfiguration property);

    void visit(SimpleListPropertyConfiguration property);

    void visit(PluginPropertyConfiguration property);

    void visit(PluginListPropertyConfiguration property);

    void visit(PluginMapPropertyConfiguration property);

}
