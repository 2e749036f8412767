/*
 * Emits the scalar text null with the null tag, whatever the input; the data argument is ignored.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

final class RepresentNull extends AbstractIamNodeRepresenter {

	RepresentNull(IamConfigurationRepresenter representer) {
		super(representer);
	}

	@Override
	public Node representData(Object data) {
		return representer().representScalar(Tag.NULL, "null");
	}
}
