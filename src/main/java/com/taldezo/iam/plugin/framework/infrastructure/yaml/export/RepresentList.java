/*
 * Passes a List to the representer's sequence builder, which represents each element in turn and
 * yields a seq-tagged node in the default flow style.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import java.util.List;

import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

final class RepresentList extends AbstractIamNodeRepresenter {

	RepresentList(IamConfigurationRepresenter representer) {
		super(representer);
	}

	@Override
	public Node representData(Object data) {
		return representer().representSequence(Tag.SEQ, (List<?>) data, representer().getDefaultFlowStyle());
	}
}
