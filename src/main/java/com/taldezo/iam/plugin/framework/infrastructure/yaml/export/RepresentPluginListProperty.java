/*
 * Supplies the part of a plugin list property's mapping that differs from other property kinds:
 * the property's plugins are handed to the collector under the key pluginList. Any other property
 * type fails the cast.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

final class RepresentPluginListProperty extends RepresentProperty {

	RepresentPluginListProperty(IamConfigurationRepresenter representer) {
		super(representer);
	}

	@Override
	protected void representSpecificAttributes(Property property, NodeTupleCollector collector) {
		PluginListProperty pluginListProperty = (PluginListProperty) property;
		collector.addTuple("pluginList", pluginListProperty.getPlugins());
	}
}
