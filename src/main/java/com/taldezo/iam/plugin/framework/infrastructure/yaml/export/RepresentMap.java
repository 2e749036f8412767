/*
 * Passes a Map to the representer's mapping builder, which represents each key and value and
 * yields a map-tagged node in the default flow style.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import java.util.Map;

import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

final class RepresentMap extends AbstractIamNodeRepresenter {

	RepresentMap(IamConfigurationRepresenter representer) {
		super(representer);
	}

	@Override
	public Node representData(Object data) {
		return representer().representMapping(Tag.MAP, (Map<?, ?>) data, representer().getDefaultFlowStyle());
	}
}
