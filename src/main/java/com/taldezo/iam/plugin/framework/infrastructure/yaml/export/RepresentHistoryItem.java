/*
 * Turns one configuration history entry into a YAML mapping with the keys datetime, author and
 * comment, in that order. Any part the entry lacks is replaced by a fixed placeholder, so none of
 * the three values is null.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.framework.domain.model.ConfigHistoryMetaDataItem;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

import java.util.Date;

import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

final class RepresentHistoryItem extends AbstractIamNodeRepresenter {

	/**
	 * Epoch time, formatted with the shared history date format, for entries that carry no date.
	 */
	private static final Date DUMMY_DATE_FOR_MISSING_ENTRIES = new Date(0);
	private static final String DUMMY_AUTHOR_FOR_MISSING_ENTRIES = "[unknown]";
	private static final String DUMMY_DESCRIPTION_FOR_MISSING_ENTRIES = "[none]";

	RepresentHistoryItem(IamConfigurationRepresenter representer) {
		super(representer);
	}

	@Override
	public Node representData(Object o) {
		ConfigHistoryMetaDataItem historyItem = (ConfigHistoryMetaDataItem) o;
		NodeTupleCollector collector = new NodeTupleCollector(representer());
		collector.addTuple("datetime", IamConfigurationRepresenter.HISTORY_DATE_FORMAT.format(historyItem.getDate()
				.orElse(DUMMY_DATE_FOR_MISSING_ENTRIES)));
		collector.addTuple("author", historyItem.getAuthor().orElse(DUMMY_AUTHOR_FOR_MISSING_ENTRIES));
		collector.addTuple("comment", historyItem.getDescription().orElse(DUMMY_DESCRIPTION_FOR_MISSING_ENTRIES));
		// Uses the representer's default flow style, as the other node builders in this package
		// do.
		return new MappingNode(Tag.MAP, collector.getNodeTuples(), representer().getDefaultFlowStyle());
	}
}
