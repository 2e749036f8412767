/*
 * Fills a composition tree with plugin configurations that are in no composition, each added as a
 * top-level node. Items come from the plugin configuration dictionary, which is passed the root
 * plugin display names. They are collected into a set sorted by rendered caption, then added under
 * the selected configuration environment and the default context, together with validation errors
 * collected over the whole set.
 */
package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.configeditor.data.tree.PluginConfigurationTreeItem;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.google.common.annotations.VisibleForTesting;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tree view for plugins without any composition relationship.
 *
 */
public class UnconnectedPluginsTree extends CompositionTree {

    private static final ELogger LOG = ELoggerFactory.getLogger(UnconnectedPluginsTree.class);

    /**
     * Uses the system root directory, while the package-private constructor lets tests pass their
     * own path.
     */
    public UnconnectedPluginsTree(String displayName) {
        this(displayName, IamSystemProperties.getRootDirectory());
    }

    @VisibleForTesting
    UnconnectedPluginsTree(String displayName, Path rootDirectory) {
        super(displayName, new ValidationStatusHandler(), rootDirectory);
    }

    @Override
    protected void updateTreeImpl() {
        final long time = System.currentTimeMillis();

        Set<MutablePluginConfiguration> unconnectedPlugins = getUnconnectedItemsSortedByCaption();

        for (MutablePluginConfiguration pc : unconnectedPlugins) {
            if (pc != null) {
                // A null parent makes each configuration a top-level node, and the validation
                // errors are collected again over the whole set for each item added.
                addPluginConfigurationItem(
                        null, // parent is intentionally null
                        pc,
                        getDisplayName(pc),
                        getApplication().getSelectedConfigurationEnvironment(),
                        ConfigurationContext.defaultContext(),
                        collectGlobalValidationErrors(unconnectedPlugins));
            }
        }

        LOG.debug("Updated UnconnectedPluginsTree with " + size() + " nodes in " + (System.currentTimeMillis() - time) + " ms.");
    }

    /**
     * Renders the caption of the given plugin configuration as shown in this tree.
     */
    private String getDisplayName(MutablePluginConfiguration pc) {
        return PluginConfigurationTreeItem.renderDisplayName(pc, pc.getPluginDisplayName(), true);
    }

    private Set<MutablePluginConfiguration> getUnconnectedItemsSortedByCaption() {
        // Ordering by rendered caption means that two configurations with identical captions count
        // as duplicates in the TreeSet, and only the first one added is kept.
        Set<MutablePluginConfiguration> unconnectedItems = new TreeSet<>(Comparator.comparing(this::getDisplayName));
        unconnectedItems.addAll(getPluginConfigDict().getUnconnectedItems(IamModuleConfigRoot.getRootPluginDisplayNames()));
        return unconnectedItems;
    }
}
