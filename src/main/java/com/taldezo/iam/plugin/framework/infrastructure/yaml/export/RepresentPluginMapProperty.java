/*
 * Supplies the part of a plugin map property's mapping that differs from other property kinds: the
 * property's plugin map is handed to the collector under the key pluginMap. Any other property
 * type fails the cast.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

final class RepresentPluginMapProperty extends RepresentProperty {

	RepresentPluginMapProperty(IamConfigurationRepresenter representer) {
		super(representer);
	}


	@Override
	protected void representSpecificAttributes(Property property, NodeTupleCollector collector) {
		PluginMapProperty pluginMapProperty = (PluginMapProperty) property;
		collector.addTuple("pluginMap", pluginMapProperty.getPluginMap());
	}
}
