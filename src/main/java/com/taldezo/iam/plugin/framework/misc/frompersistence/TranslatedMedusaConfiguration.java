/*
 * Holds the result of translating a persisted configuration: an identity set of every plugin
 * configuration reachable from the given roots, plus schema and product version, history and
 * modifications. The pool is filled at construction by walking each root's subtree, and most
 * queries call updatePool first so that configurations linked in later through properties or
 * parents are picked up. Roots are not stored; getConfigTreeRoots works them out from the pool
 * each time. Removing a configuration clears every plugin, list and map reference to it in every
 * context and drops parent links to it before it leaves the pool.
 */
package com.taldezo.iam.plugin.framework.misc.frompersistence;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.AllPropertiesWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.CombiningWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.config.ParentWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.SubtreeWalker;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.system.version.ConfigSchemaVersion;
import com.taldezo.iam.system.version.IamVersion;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The result of the configuration translation. Container for tree roots, configuration history,
 * modifications.
 */
public class TranslatedMedusaConfiguration {
	/** Identity set of all plugin configurations reachable from the tree roots. */
	private final Set<MutablePluginConfiguration> pool = Sets.newIdentityHashSet();
	/**
	 * This flag is only stored and returned; nothing in this class depends on it.
	 */
	private final boolean isDocumentTypeSnippet;
	private ConfigSchemaVersion schemaVersion;
	private IamVersion iamVersion;
	/**
	 * The history and modification lists are stored by reference, not copied, and the getters
	 * return these same lists.
	 */
	private final List<ConfigHistoryItem> history;
	private final List<ConfigModificationItem> modifications;

	/**
	 * Constructor. Creates a translated model with history and modifications.
	 *
	 * @param configTreeRoots The config tree roots.
	 * @param history IAM config history.
	 * @param modifications Configuration modifications
	 */
	public TranslatedMedusaConfiguration(List<MutablePluginConfiguration> configTreeRoots,
			boolean isDocumentTypeSnippet,
			ConfigSchemaVersion schemaVersion,
			@Nullable IamVersion iamVersion,
			List<ConfigHistoryItem> history,
			List<ConfigModificationItem> modifications) {
		super();
		// The roots, history and modifications must not be null, whereas schemaVersion is not
		// checked and iamVersion may be null.
		Objects.requireNonNull(configTreeRoots);
		Objects.requireNonNull(history);
		Objects.requireNonNull(modifications);
		this.isDocumentTypeSnippet = isDocumentTypeSnippet;
		this.schemaVersion = schemaVersion;
		this.iamVersion = iamVersion;
		this.history = history;
		this.modifications = modifications;
		// The pool is filled last, once all fields are set.
		createPoolFromConfigRoots(configTreeRoots);
	}

	/**
	 * Create a translated model with undefined schema version, no history and no modifications.
	 * @param configTreeRoots The config tree roots.
	 */
	public TranslatedMedusaConfiguration(List<MutablePluginConfiguration> configTreeRoots, boolean isDocumentTypeSnippet) {
		// Fresh mutable lists are used so that addHistoryItem and addModificationItem still work.
		this(
				configTreeRoots,
				isDocumentTypeSnippet,
				ConfigSchemaVersion.UNDEFINED_SCHEMA,
				null,
				new ArrayList<>(),
				new ArrayList<>());
	}

	private void updatePool() {
		// The loop runs over an array snapshot because addPluginAndChildrenToPool adds to the
		// pool; iterating the set directly while it grows would break its fail-fast iterator.
		for (PluginConfiguration pc : pool.toArray(new PluginConfiguration[0])) {
			addPluginAndChildrenToPool(pc);
		}
	}

	private void createPoolFromConfigRoots(List<MutablePluginConfiguration> configTreeRoots) {
		for (PluginConfiguration pc : configTreeRoots) {
			addPluginAndChildrenToPool(pc);
		}
	}

	private void addPluginAndChildrenToPool(PluginConfiguration pc) {
		// The scope combines parent links and all properties, so the walk reaches both parents and
		// referenced plugins.
		CombiningWalkerScope scope = CombiningWalkerScope.with().scope(new ParentWalkerScope())
														 .scope(new AllPropertiesWalkerScope()).combine();
		// Configurations reached more than once are harmless, because the pool is a set.
		Iterator<MutablePluginConfiguration> iter = new SubtreeWalker(pc, scope);
		while (iter.hasNext()) {
			pool.add(iter.next());
		}
	}

	/**
	 * For every locally used environment, each configuration referenced through a plugin,
	 * plugin-list or plugin-map property set in the given context is removed from the candidate
	 * roots.
	 */
	private static void removeChildrenFromRoots(PluginConfiguration pc,
			ConfigurationContext context,
			Set<MutablePluginConfiguration> roots) {
		for (ConfigurationEnvironment env : pc.getLocallyUsedConfigurationEnvironments()) {
			for (PropertyConfiguration prop : pc.getDirectlyConfiguredProperties(env, context)) {
				if (prop instanceof PluginPropertyConfiguration pluginProperty) {
					roots.remove((MutablePluginConfiguration) pluginProperty.getValue());
				} else if (prop instanceof PluginListPropertyConfiguration pluginListProperty) { // NOSONAR not collapsible
					removePluginListMembersFromRoots(pluginListProperty, roots);
				} else if (prop instanceof PluginMapPropertyConfiguration pluginMapProperty) { // NOSONAR not collapsible
					removePluginMapMembersFromRoots(pluginMapProperty, roots);
				}
			}
		}
	}

	private static void removePluginMapMembersFromRoots(PluginMapPropertyConfiguration map,
			Set<MutablePluginConfiguration> roots) {
		// A map property without a value references nothing.
		if (map.getValue() == null) {
			return;
		}
		for (PluginConfiguration pc : map.getValue().values()) {
			roots.remove((MutablePluginConfiguration) pc);
		}
	}

	private static void removePluginListMembersFromRoots(PluginListPropertyConfiguration list,
			Set<MutablePluginConfiguration> roots) {
		// A list property without a value references nothing.
		if (list.getValue() == null) {
			return;
		}
		for (PluginConfiguration pc : list.getValue()) {
			roots.remove((MutablePluginConfiguration) pc);
		}
	}

	public void addPluginConfiguration(MutablePluginConfiguration pc) {
		pool.add(pc);
		// The refresh pulls in the new configuration's subtree and anything newly reachable from
		// existing members.
		updatePool();
	}

	public void removePluginConfiguration(PluginConfiguration pc) {
		// The pool is refreshed first so that references held by configurations linked in since
		// the last refresh are cleared as well.
		updatePool();
		detachPluginConfiguration(pc);
		removeReferencesToParent(pc);
		pool.remove((MutablePluginConfiguration) pc);
	}

	private void removeReferencesToParent(PluginConfiguration toDetach) {
		for (MutablePluginConfiguration pc : pool) {
			// Parents are compared by identity, and every child of the removed configuration loses
			// its parent.
			if (pc.getParentConfiguration() == toDetach) {
				pc.removeParent();
			}
		}
	}


	private void detachPluginConfiguration(PluginConfiguration toDetach) {
		// The contexts come from the pool plus the modification targets, and always include the
		// default context.
		for (ConfigurationContext context : getConfigurationContexts()) {
			for (PluginConfiguration pc : pool) {
				detachPluginConfiguration(pc, toDetach, context);
			}
		}
	}

	private static void detachPluginConfiguration(PluginConfiguration fromPlugin,
			PluginConfiguration toDetach,
			ConfigurationContext context) {
		for (ConfigurationEnvironment env : fromPlugin.getLocallyUsedConfigurationEnvironments()) {
			for (PropertyConfiguration prop : fromPlugin.getDirectlyConfiguredProperties(env, context)) {
				// Values are compared by identity, and a matching plugin property is set to null
				// rather than removed.
				if (prop instanceof PluginPropertyConfiguration && prop.getValue() == toDetach) {
					((PluginPropertyConfiguration) prop).setValue(null);
				} else if (prop instanceof PluginListPropertyConfiguration) {
					removeFromPluginList(toDetach, (PluginListPropertyConfiguration) prop);
				} else if (prop instanceof PluginMapPropertyConfiguration) {
					removeFromPluginMap(toDetach, (PluginMapPropertyConfiguration) prop);
				}
			}
		}
	}

	/**
	 * Only the first matching entry met is removed; for example, with a→X and b→X, removing X
	 * leaves one of the two keys.
	 */
	private static void removeFromPluginMap(PluginConfiguration toDetach, PluginMapPropertyConfiguration prop) {
		Map<String, PluginConfiguration> map = prop.getValue();
		if (map != null) {
			String key = null;
			for (Map.Entry<String, PluginConfiguration> mapEntry : map.entrySet()) {
				if (mapEntry.getValue() == toDetach) {
					key = mapEntry.getKey();
					break;
				}
			}
			if (key != null) {
				map.remove(key);
			}
		}
	}

	private static void removeFromPluginList(PluginConfiguration toDetach, PluginListPropertyConfiguration prop) {
		List<PluginConfiguration> listElems = prop.getValue();
		if (listElems != null) {
			// List.remove(Object) uses equals and drops only the first occurrence.
			listElems.remove(toDetach);
		}
	}


	/**
	 * Returns the plugin configurations of the pool that are neither referenced by a plugin property of another
	 * configuration nor used as a parent configuration.
	 */
	public Set<MutablePluginConfiguration> getConfigTreeRoots() {
		// Starts from every pooled configuration and removes those referenced by another one.
		// Example: with pool {A, B, C}, where A has a plugin property pointing to B and C has A as
		// parent, B drops out as a child and A as a parent, which leaves {C}.
		Set<MutablePluginConfiguration> roots = Sets.newIdentityHashSet();
		roots.addAll(pool);
		// This call also refreshes the pool.
		Set<ConfigurationContext> allContexts = getConfigurationContexts();
		for (PluginConfiguration pc : pool) {
			for (ConfigurationContext context : allContexts) {
				removeChildrenFromRoots(pc, context, roots);
			}
			if (pc.hasParentConfiguration()) {
				roots.remove((MutablePluginConfiguration) pc.getParentConfiguration());
			}
		}
		return roots;
	}


	/**
	 * @param displayName the plugin display name
	 * @return the plugin configuration having the given display name as returned by
	 * {@link PluginConfiguration#getPluginDisplayName()}, <code>null</code> if none
	 */
	@Nullable
	public PluginConfiguration getByDisplayName(String displayName) {
		updatePool();
		for (PluginConfiguration pc : pool) {
			// The search is linear and returns the first pool member whose name is equal; the
			// order of an identity set is unspecified, so if two members share a name either one
			// may come back, and a null displayName throws NullPointerException.
			if (displayName.equals(pc.getPluginDisplayName())) {
				return pc;
			}
		}
		return null;
	}

	@Nullable
	@Deprecated(since = "8.5")
	public PluginConfiguration getByIdentifier(String displayName) {
		// Same lookup as getByDisplayName.
		return getByDisplayName(displayName);
	}

	public Set<PluginConfiguration> getAllPluginConfigurations() {
		updatePool();
		// The result is a new identity set, so changing it does not affect the pool.
		Set<PluginConfiguration> set = Sets.newIdentityHashSet();
		set.addAll(pool);
		return set;
	}

	public void addHistoryItem(ConfigHistoryItem historyItem) {
		history.add(historyItem);
	}

	public void addModificationItem(ConfigModificationItem modificationItem) {
		modifications.add(modificationItem);
	}

	public Set<ConfigurationContext> getConfigurationContexts() {
		updatePool();
		Set<ConfigurationContext> contexts = new HashSet<>();
		// The default context is always included, even when the pool is empty.
		contexts.add(ConfigurationContext.defaultContext());
		for (MutablePluginConfiguration pc : pool) {
			pc.addLocallyUsedConfigurationContextsInAllEnvironments(contexts);
		}
		for (ConfigModificationItem item : modifications) {
			// Contexts that modifications target are included even when no configuration uses them
			// yet.
			item.targetContext().ifPresent(ctx -> contexts.add(ConfigurationContext.configurationContext(ctx)));
		}
		return contexts;
	}

	public Set<ConfigurationEnvironment> getConfigurationEnvironments() {
		updatePool();
		Set<ConfigurationEnvironment> environments = new HashSet<>();
		// The common environment is always included.
		environments.add(ConfigurationEnvironment.common());
		for (PluginConfiguration pc : pool) {
			environments.addAll(pc.getLocallyUsedConfigurationEnvironments());
		}
		for (ConfigModificationItem item : modifications) {
			// Environments that modifications target are included even when no configuration uses
			// them yet.
			item.targetEnv().ifPresent(env -> environments.add(ConfigurationEnvironment.configurationEnvironment(env)));
		}
		return environments;
	}

	@SuppressFBWarnings(justification = "generated code")
	public boolean isDocumentTypeSnippet() {
		return isDocumentTypeSnippet;
	}

	@SuppressFBWarnings(justification = "generated code")
	public ConfigSchemaVersion getSchemaVersion() {
		return schemaVersion;
	}

	@SuppressFBWarnings(justification = "generated code")
	public void setSchemaVersion(ConfigSchemaVersion schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	@SuppressFBWarnings(justification = "generated code")
	public IamVersion getIamVersion() {
		return iamVersion;
	}

	@SuppressFBWarnings(justification = "generated code")
	public void setIamVersion(IamVersion iamVersion) {
		this.iamVersion = iamVersion;
	}

	@SuppressFBWarnings(justification = "generated code")
	public List<ConfigHistoryItem> getHistory() {
		return history;
	}

	@SuppressFBWarnings(justification = "generated code")
	public List<ConfigModificationItem> getModifications() {
		return modifications;
	}

}
