/*
 * Builds the top level of the composition tree from the fixed module root plugins, keeping the
 * order of the IamModuleConfigRoot values and labelling each with its config editor caption.
 * Adding each root and its contents is left to the inherited addPluginConfigurationItem.
 */
package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.google.common.annotations.VisibleForTesting;

import java.nio.file.Path;

public class ModulesTree extends CompositionTree {
    private static final ELogger LOG = ELoggerFactory.getLogger(ModulesTree.class);

    public ModulesTree(String treeName) {
        super(treeName);
    }

    @VisibleForTesting
    ModulesTree(String treeName, ValidationStatusHandler validationStatusHandler, Path rootDirectory) {
        super(treeName, validationStatusHandler, rootDirectory);
    }

    @Override
    protected void updateTreeImpl() {
        long time = System.currentTimeMillis();

        // Root nodes in the composition tree is a fixed set of root plugins. If one is missing in the dictionary, it
        // is not displayed
        for (IamModuleConfigRoot medusaConfigRoot : IamModuleConfigRoot.values()) {
            // Each fixed root scans all dictionary roots and matches by display name. A dictionary
            // root matching no fixed root is never shown, and two dictionary roots with the same
            // name are both added; with three fixed roots and only two present, two top nodes
            // appear.
            for (MutablePluginConfiguration pc : getPluginConfigDict().getConfigTreeRoots()) {
                if (medusaConfigRoot.getPluginDisplayName().equals(pc.getPluginDisplayName())) {
                    // The caption replaces the display name as title; the context passed is null.
                    addPluginConfigurationItem(null, pc, medusaConfigRoot.getConfigEditorCaption(),
                        getApplication().getSelectedConfigurationEnvironment(), null,
                        createValidationMap(getApplication().getGlobalErrors()));
                }
            }
        }

        // size() reports every node now in the tree, not only the top-level ones.
        LOG.debug("Updated ModulesTree with " + size() + " nodes in " + (System.currentTimeMillis() - time) + " ms.");
    }
}
