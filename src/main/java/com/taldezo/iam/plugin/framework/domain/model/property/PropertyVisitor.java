package com.taldezo.iam.plugin.framework.domain.model.property;

/**
 * Implementors of this interface must provide an implementation for each subclass of {@link Property}.
 */
public interface PropertyVisitor {
	/**
	 * Adding a Property subclass needs a new visit method here, and every visitor must implement
	 * it.
	 */
	void visitSimpleProperty(SimpleProperty property);
	void visitSimpleListProperty(SimpleListProperty property);
	void visitPluginProperty(PluginProperty property);
	void visitPluginListProperty(PluginListProperty property);
	void visitPluginMapProperty(PluginMapProperty property);
}
