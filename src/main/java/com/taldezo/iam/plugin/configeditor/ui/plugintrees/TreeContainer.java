/*
 * Lets callers show one configuration tree and reach the modules, unconnected and optional
 * inheritance trees.
 */
package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import java.util.Optional;

interface TreeContainer {

    void showTree(ConfigurationTree configurationTree);

    ModulesTree getModulesTree();

    Optional<InheritanceTree> getInheritanceTree();

    UnconnectedPluginsTree getUnconnectedPluginsTree();
}
