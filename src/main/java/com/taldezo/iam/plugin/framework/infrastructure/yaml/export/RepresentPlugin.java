/*
 * Writes a plugin as a YAML mapping, either as a full definition or as a short ref to one already
 * written. A plugin given only as a reference is first resolved by id and then treated like a
 * definition, so the first occurrence of a plugin on any path is written in full and later ones
 * become {ref: id}. Properties are grouped by name, and a single plain value is written inline.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.snakeyaml.engine.v2.exceptions.RepresenterException;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.NodeTuple;
import org.snakeyaml.engine.v2.nodes.SequenceNode;
import org.snakeyaml.engine.v2.nodes.Tag;

final class RepresentPlugin extends AbstractIamNodeRepresenter {

	RepresentPlugin(IamConfigurationRepresenter representer) {
		super(representer);
	}

	@Override
	public Node representData(Object o) {
		// Checks run in this order: a plugin with both an id and a reference fails first, then a
		// reference takes precedence over an id, and a plugin with neither fails.
		Plugin thisPlugin = (Plugin) o;

		assertPluginIsNotBothDefinitionAndReference(thisPlugin);
		if (thisPlugin.getUuidRef().isPresent()) {
			return representPluginReference(thisPlugin.getUuidRef().get());
		} else if (thisPlugin.getUuid().isPresent()) {
			return representPluginDefinition(thisPlugin);
		} else {
			throw new RepresenterException("Tried to represent a plugin with neither ID nor ID reference.");
		}
	}

	private void assertPluginIsNotBothDefinitionAndReference(Plugin plugin) {
		if (plugin.getUuid().isPresent() && plugin.getUuidRef().isPresent()) {
			throw new RepresenterException("Tried to represent a plugin containing both ID and ID reference");
		}
	}


	/**
	 * A reference whose id the representer cannot resolve fails the export rather than writing a
	 * dangling ref.
	 */
	private Node representPluginReference(String idRef) {
		Optional<Plugin> referencedPlugin = representer().getPluginById(idRef);
		if (referencedPlugin.isEmpty()) {
			throw new RepresenterException("Found a property that references a non-existent plugin with ID: " + idRef);
		}
		return representPluginDefinition(referencedPlugin.get());
	}

	private Node representPluginDefinition(Plugin plugin) {
		String pluginUUID = plugin.getUuid().orElseThrow();

		NodeTupleCollector collector = new NodeTupleCollector(representer());
		// A plugin already written produces only the ref key, so the id pattern and type checks
		// below run only on its first visit.
		if (representer().hasVisitedPlugin(pluginUUID)) {
			collector.addTuple("ref", pluginUUID);
		} else {
			if (!Plugin.UUID_VALIDATION_PATTERN.matcher(pluginUUID).matches()) {
				throw new RepresenterException("Invalid plugin id found: %s".formatted(pluginUUID));
			}

			String pluginType = plugin.getType().orElseThrow(() -> new RepresenterException("Found invalid plugin that has no type: " + plugin.getName().orElse(pluginUUID)));
			collector.addTuple("type", representer().transformTypeToShortName(pluginType));
			collector.addTuple("id", pluginUUID);
			plugin.getName().ifPresent(displayName -> collector.addTuple("displayName", displayName));
			if (plugin.getTemplate().isPresent()) {
				// The template is stored as a display name; it is resolved to that plugin's id for
				// parentRef, and a missing match fails.
				Optional<Plugin> referencedPlugin = representer().getPluginByDisplayName(plugin.getTemplate().get());
				if (referencedPlugin.isEmpty()) {
					throw new RepresenterException("Plugin with display name '%s' not found as parent of plugin with id '%s'".formatted(plugin.getTemplate().get(), pluginUUID));
				}
				collector.addTuple("parentRef", referencedPlugin.get().getUuid().orElseThrow());
			}

			plugin.getComment().ifPresent(comment -> collector.addTuple("comment", comment));

			// The plugin is marked visited before its properties are represented, so a property
			// that leads back to it yields a ref instead of recursing without end.
			representer().putVisitedPlugin(pluginUUID);

			collectPluginProperties(plugin).ifPresent(node -> collector.addTuple("properties", node));
		}

		return new MappingNode(Tag.MAP, collector.getNodeTuples(), representer().getDefaultFlowStyle());
	}

	private Optional<Node> collectPluginProperties(Plugin plugin) {
		NodeTupleCollector collector = new NodeTupleCollector(representer());
		// Groups are emitted in the order their names first appear; if no tuples result, the
		// properties key is left out.
		collectUniqueProperties(plugin).forEach(
				(propertyName, properties) -> collectPropertyContent(properties)
						.ifPresent(node -> collector.addTuple(propertyName, node))
		);
		List<NodeTuple> nodeTuples = collector.getNodeTuples();
		if (nodeTuples.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new MappingNode(Tag.MAP, nodeTuples, representer().getDefaultFlowStyle()));
	}

	/**
	 * Example: properties named a, b, a give {a: [first a, second a], b: [b]}, with the keys in
	 * first-seen order because of LinkedHashMap.
	 */
	private Map<String, List<Property>> collectUniqueProperties(Plugin plugin) {
		Map<String, List<Property>> uniqueProperties = new LinkedHashMap<>();
		for (Property prop : plugin.getProperties()) {
			if (uniqueProperties.containsKey(prop.getName())) {
				// Property list for this key already exists, so append the current Property
				uniqueProperties.get(prop.getName()).add(prop);
			} else {
				// First Property for this key, initiate new property list
				uniqueProperties.put(prop.getName(), new ArrayList<>(List.of(prop)));
			}
		}
		return uniqueProperties;
	}

	private Optional<Node> collectPropertyContent(List<Property> propertyValues) {
		if (propertyValues.isEmpty()) {
			throw new RepresenterException("Property list should never be empty at this point");
		}

		// Simple properties without multiplicity should be represented directly
		if (propertyValues.size() <= 1 && !RepresentProperty.propertyHasModifiers(propertyValues.getFirst())) {
			Property property = propertyValues.getFirst();

			if (property instanceof SimpleProperty simpleProperty && simpleProperty.getSecureExternalStorageId().isEmpty()) {
				return Optional.of(representer().represent(simpleProperty.getValue().orElse(null)));
			} else if (property instanceof PluginProperty pluginProperty) {
				// A contained plugin with neither an id nor a reference is rejected here, before
				// it can reach the matching error in representData.
				if (pluginHasNoIdentities(pluginProperty.getValue())) {
					throw new RepresenterException("Tried to represent a plugin in a property with neither ID nor ID reference.");
				}
				if (pluginProperty.getValue().isPresent()) {
					return Optional.of(representer().represent(pluginProperty.getValue().orElse(new Plugin())));
				}
			}

			// In all other cases, the Property should be represented inside a sequence
			return Optional.of(collectPropertiesAsSequence(List.of(property)));
		}

		// Property list should be represented inside a sequence
		return Optional.of(collectPropertiesAsSequence(propertyValues));
	}

	/**
	 * Each property goes through the representer, which dispatches on its class to the matching
	 * property representer.
	 */
	private Node collectPropertiesAsSequence(List<Property> properties) {
		List<Node> representedProperties = properties.stream()
				.map(property -> representer().represent(property))
				.toList();
		return new SequenceNode(Tag.SEQ, representedProperties, representer().getDefaultFlowStyle());
	}

	/**
	 * An absent plugin yields false, so an empty plugin property passes and is written as a
	 * sequence.
	 */
	private boolean pluginHasNoIdentities(Optional<Plugin> referencedPlugin) {
		return referencedPlugin.isPresent() && referencedPlugin.get().getUuid().isEmpty() && referencedPlugin.get().getUuidRef().isEmpty();
	}
}
