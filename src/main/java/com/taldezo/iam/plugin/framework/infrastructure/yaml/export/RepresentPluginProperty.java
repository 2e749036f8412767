/*
 * Supplies the part of a plugin property's mapping that differs from other property kinds: its
 * single plugin is handed to the collector under the key plugin. An absent plugin is passed as
 * null rather than being skipped.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

final class RepresentPluginProperty extends RepresentProperty {

	RepresentPluginProperty(IamConfigurationRepresenter representer) {
		super(representer);
	}

	@Override
	protected void representSpecificAttributes(Property property, NodeTupleCollector collector) {
		PluginProperty pluginProperty = (PluginProperty)property;
		collector.addTuple("plugin", pluginProperty.getValue().orElse(null));
	}
}
