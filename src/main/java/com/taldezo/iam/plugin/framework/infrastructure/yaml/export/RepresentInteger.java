/*
 * Emits an Integer as an int-tagged YAML scalar using its decimal toString text; any non-Integer
 * argument fails the cast.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

final class RepresentInteger extends AbstractIamNodeRepresenter {

	RepresentInteger(IamConfigurationRepresenter representer) {
		super(representer);
	}

	@Override
	public Node representData(Object data) {
		return representer().representScalar(Tag.INT, ((Integer) data).toString());
	}
}
