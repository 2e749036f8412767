/*
 * Builds the top-level YAML mapping for a whole configuration element: schema version, document
 * type, a metadata block with IAM version and sorted history, the plugin spec, and the
 * modification list. Plugins are written through the shared representer, and its visited-plugin
 * tracking lets the spec step fail when some plugin was never reached. Blocks that come back empty
 * are left out, and config templates abort the export.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.framework.domain.model.ConfigHistoryMetaDataItem;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectPluginModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToListModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToMapModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigInsertSimpleListElementModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigRemoveListElementModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigRemovePropertyModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigSetSimplePropertyModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.YamlDocumentType;
import com.taldezo.iam.system.version.ConfigSchemaVersion;
import com.taldezo.iam.system.version.IamVersion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.snakeyaml.engine.v2.common.FlowStyle;
import org.snakeyaml.engine.v2.exceptions.RepresenterException;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.NodeTuple;
import org.snakeyaml.engine.v2.nodes.SequenceNode;
import org.snakeyaml.engine.v2.nodes.Tag;

final class RepresentMedusaConfigurationElement extends AbstractIamNodeRepresenter {

	/**
	 * Threshold for picking a schema: IAM versions below 8.6.0 get the 8_4 schema, while 8.6.0
	 * itself compares as equal and gets 8_6.
	 */
	private static final IamVersion IAM_VERSION_8_6 = IamVersion.fromString("8.6.0");
	/**
	 * Orders history newest first by comparing the formatted date text with the operands swapped,
	 * then by author and by description ascending. A missing value counts as an empty string,
	 * which sorts lowest, so undated entries end up last.
	 */
	private static final Comparator<ConfigHistoryMetaDataItem> HISTORY_ITEM_SORTER = (first, second) ->
			new CompareToBuilder()
					.append(second.getDate().map(IamConfigurationRepresenter.HISTORY_DATE_FORMAT::format).orElse(""),
							first.getDate().map(IamConfigurationRepresenter.HISTORY_DATE_FORMAT::format).orElse(""))
					.append(first.getAuthor().orElse(""), second.getAuthor().orElse(""))
					.append(first.getDescription().orElse(""), second.getDescription().orElse(""))
					.toComparison();

	RepresentMedusaConfigurationElement(IamConfigurationRepresenter representer) {
		super(representer);
	}

	@Override
	public Node representData(Object o) {
		MedusaConfigurationElement iamConfigElement = (MedusaConfigurationElement) o;

		NodeTupleCollector collector = new NodeTupleCollector(representer());
		// The tuples are added in this sequence; schemaVersion and type are added unconditionally,
		// and the last three only when their helper returns a node.
		collector.addTuple("schemaVersion", determineSchemaVersion(iamConfigElement));
		collector.addTuple("type", iamConfigElement.isDocumentTypeSnippet()
				? YamlDocumentType.SNIPPET_DOCUMENT.getIdentifier()
				: YamlDocumentType.MAIN_DOCUMENT.getIdentifier());
		collectMetadata(iamConfigElement).ifPresent(node -> collector.addTuple("metadata", node));
		// Representing the spec marks plugins as visited, and its unreachable-plugin check runs
		// before any modification is represented.
		collectTopLevelPlugins().ifPresent(node -> collector.addTuple("spec", node));
		collectModifications(iamConfigElement).ifPresent(node -> collector.addTuple("modifications", node));

		return new MappingNode(Tag.MAP, collector.getNodeTuples(), getDefaultFlowStyle());
	}

	private String determineSchemaVersion(MedusaConfigurationElement iamConfigElement) {
		// An XML-derived or undefined config gets the newest schema its IAM version allows, an 8_4
		// config is upgraded only when needed, and 8_6 stays as it is; for example, an XML config
		// below 8.6.0 is written as 8_4.
		ConfigSchemaVersion selectedVersion = switch (iamConfigElement.getSchemaVersion()) {
			case XML_CONFIG_SCHEMA, UNDEFINED_SCHEMA ->
				latestSchemaVersionByIamVersion(IamConfigurationRepresenter.retrieveIamVersion(iamConfigElement));
			case YAML_CONFIG_SPEC_8_4 -> upgradeOldSchemaVersionIfNecessary(iamConfigElement);
			case YAML_CONFIG_SPEC_8_6 -> ConfigSchemaVersion.YAML_CONFIG_SPEC_8_6;
		};
		return selectedVersion.getVersionString();
	}

	private static ConfigSchemaVersion latestSchemaVersionByIamVersion(String iamVersion) {
		if (IamVersion.fromString(iamVersion).compareTo(IAM_VERSION_8_6) < 0) {
			return ConfigSchemaVersion.YAML_CONFIG_SPEC_8_4;
		}
		return ConfigSchemaVersion.YAML_CONFIG_SPEC_8_6;
	}

	/**
	 * Example: an 8_4 config with one modification is written as 8_6, while an 8_4 config with no
	 * modifications keeps 8_4.
	 */
	private static ConfigSchemaVersion upgradeOldSchemaVersionIfNecessary(MedusaConfigurationElement iamConfigElement) {
		// Strategy: switch to the newer schema version if it is mandatory for the config; keep old version otherwise
		return iamConfigElement.getModifications().isEmpty()
				? ConfigSchemaVersion.YAML_CONFIG_SPEC_8_4
				: ConfigSchemaVersion.YAML_CONFIG_SPEC_8_6;
	}

	/**
	 * The IAM version tuple is added first. History follows only when entries exist, and template
	 * metadata throws before the history is even looked at.
	 */
	private Optional<Node> collectMetadata(MedusaConfigurationElement iamConfigElement) {
		NodeTupleCollector collector = new NodeTupleCollector(representer());
		collector.addTuple("iamVersion", IamConfigurationRepresenter.retrieveIamVersion(iamConfigElement));

		if (iamConfigElement.getTemplateMetaData().isPresent()) {
			throw new RepresenterException("Export of Config Templates in YAML format is currently not supported");
		} else {
			collectSortedHistoryItems(iamConfigElement).ifPresent(
					historyItems -> collector.addTuple("history", historyItems)
			);
		}

		List<NodeTuple> nodeTuples = collector.getNodeTuples();
		if (nodeTuples.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new MappingNode(Tag.MAP, nodeTuples, getDefaultFlowStyle()));
	}

	/**
	 * Returns empty when there is no history, so the caller writes no history key; otherwise it
	 * returns a new list sorted with the comparator above and leaves the element's own list
	 * untouched.
	 */
	private static Optional<List<ConfigHistoryMetaDataItem>> collectSortedHistoryItems(
			MedusaConfigurationElement iamConfigElement) {
		List<ConfigHistoryMetaDataItem> historyMetaDataItems = iamConfigElement.getHistory();
		if (historyMetaDataItems.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(historyMetaDataItems.stream() // and not .parallelStream
				.sorted(HISTORY_ITEM_SORTER)
				.toList());
	}

	/**
	 * Each modification becomes its own single-entry mapping inside one sequence, in the element's
	 * order; with no modifications there is no modifications key.
	 */
	private Optional<Node> collectModifications(MedusaConfigurationElement iamConfigElement) {
		List<ConfigModification> modification = iamConfigElement.getModifications();
		if (modification.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new SequenceNode(Tag.SEQ,
				modification.stream().map(this::collectModification).toList(), getDefaultFlowStyle())
		);
	}

	/**
	 * The pattern switch picks the key for the modification's concrete type; any type not listed
	 * throws IllegalArgumentException.
	 */
	private Node collectModification(ConfigModification modification) {
		List<NodeTuple> modificationContent = switch (modification) {
			case ConfigConnectPluginModification connectPlugin ->
				representModification("connectPlugin", connectPlugin);
			case ConfigConnectToListModification connectToList ->
				representModification("connectToList", connectToList);
			case ConfigConnectToMapModification connectToMap -> representModification("connectToMap", connectToMap);
			case ConfigRemovePropertyModification removeProperty ->
				representModification("removeProperty", removeProperty);
			case ConfigSetSimplePropertyModification setSimpleProperty ->
				representModification("setSimpleProperty", setSimpleProperty);
			case ConfigInsertSimpleListElementModification insertSimpleListElement ->
				representModification("insertSimpleListElement", insertSimpleListElement);
			case ConfigRemoveListElementModification removeListElement ->
				representModification("removeListElement", removeListElement);
			default ->
				throw new IllegalArgumentException("Unsupported modification type: "
						+ modification.getClass().getName());
		};
		return new MappingNode(Tag.MAP, modificationContent, getDefaultFlowStyle());
	}

	/**
	 * Both the key text and the modification go through the representer, so the modification is
	 * written by whatever representer is registered for its class.
	 */
	private List<NodeTuple> representModification(String token, ConfigModification modification) {
		return List.of(new NodeTuple(representer().represent(token), representer().represent(modification)));
	}

	/**
	 * Sorted root plugins go first, then unconnected top-level ones. The unvisited check has to
	 * follow both loops, because representing plugins and their properties is what marks them
	 * visited; any plugin reachable from neither group fails the export.
	 */
	private Optional<Node> collectTopLevelPlugins() {
		List<Node> innerNodes = new ArrayList<>();
		representer().getSortedRootPlugins().forEach(plugin -> innerNodes.add(representer().represent(plugin)));
		representer().getTopLevelUnconnectedPlugins().forEach(plugin -> innerNodes.add(representer().represent(plugin)));

		if (representer().hasUnvisitedPlugins()) {
			throw new RepresenterException("There exist unreachable plugins within the IAM configuration");
		}

		if (innerNodes.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new SequenceNode(Tag.SEQ, innerNodes, getDefaultFlowStyle()));
	}

	private FlowStyle getDefaultFlowStyle() {
		return representer().getDefaultFlowStyle();
	}
}
