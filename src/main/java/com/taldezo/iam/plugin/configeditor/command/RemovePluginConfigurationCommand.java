/*
 * Removes one plugin configuration from the dictionary of the current editor UI, taking one of two
 * removal paths chosen by the flags given at construction. With deleteContainedPlugins, the
 * dictionary removes the configuration together with contained plugins that are no longer used,
 * and the module's root plugin names are passed along. Otherwise the contained plugins are first
 * detached, and then only the configuration itself is removed. deleteChildren is passed to both
 * paths.
 */
package com.taldezo.iam.plugin.configeditor.command;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.vaadin.ui.UI;

import java.util.Set;

/**
 * Removes a plugin configuration from the edited configuration. Its contained plugins are either
 * detached (and stay as unconnected plugins) or deleted recursively where nothing else contains them.
 */
public final class RemovePluginConfigurationCommand {

    private final MutablePluginConfiguration toBeDeleted;
    private final boolean deleteChildren;
    private final boolean deleteContainedPlugins;

    public RemovePluginConfigurationCommand(MutablePluginConfiguration toBeDeleted, boolean deleteChildren,
            boolean deleteContainedPlugins) {
        this.toBeDeleted = toBeDeleted;
        this.deleteChildren = deleteChildren;
        this.deleteContainedPlugins = deleteContainedPlugins;
    }

    /**
     * @throws IllegalStateException if the configuration cannot be removed, e.g. it still has children
     */
    public void execute() {
        // The dictionary is looked up at execution time, not at construction. execute must
        // therefore run on a thread whose current UI is a ConfigEditorApplication.
        PluginConfigurationDictionary dictionary = ((ConfigEditorApplication) UI.getCurrent()).getConfigurationDictionary();
        if (deleteContainedPlugins) {
            dictionary.removePluginConfigurationAndUnusedContainedPlugins(IamModuleConfigRoot.getRootPluginDisplayNames(),
                    Set.of(toBeDeleted), deleteChildren);
        } else {
            // Detaching first keeps the contained plugins in the dictionary when their container
            // is removed.
            dictionary.detachPlugins(toBeDeleted);
            dictionary.removePluginConfiguration(toBeDeleted, deleteChildren, false);
        }
    }
}
