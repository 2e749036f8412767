/*
 * Tree node for one plugin configuration. The configuration object is the node's identifier, and
 * its text comes from renderDisplayName using the caption and the showDisplayName flag. Validation
 * errors are supplied from outside through setErrors. hasErrors and getTooltip both read that set,
 * so the tooltip lists errors only after they have been set. The tooltip is an HTML string built
 * from the display name, the comment and the rendered error list.
 */
package com.taldezo.iam.plugin.configeditor.data.tree;

import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.configeditor.ui.ConfigUtil;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PluginConfigurationTreeItem implements TreeItem<MutablePluginConfiguration> {

    private final MutablePluginConfiguration pluginConfiguration;
    private final String caption;
    /**
     * Starts empty and is replaced, not merged, by setErrors. getErrors hands out this same set.
     */
    private Set<ConfigurationException> errors;

    private final boolean showDisplayName;

    public PluginConfigurationTreeItem(MutablePluginConfiguration pc, String caption, boolean showDisplayName) {
        this.pluginConfiguration = pc;
        this.caption = caption;
        this.showDisplayName = showDisplayName;
        this.errors = new HashSet<>();
    }

    @Override
    public String toString() {
        return renderDisplayName(pluginConfiguration, caption, showDisplayName);
    }

    /**
     * Builds "<display name> - <caption>", dropping the name when showDisplayName is false and the
     * separator when the caption is empty. For example, name "Mapper" with caption "Main" gives
     * "Mapper - Main". With no name and a null caption the builder stays empty, which yields "[No
     * caption]".
     */
    public static String renderDisplayName(MutablePluginConfiguration pc, String caption, boolean showDisplayName) {
        StringBuilder sb = new StringBuilder(18);
        if (showDisplayName) {
            sb.append(pc.getPluginClassDisplayName());
        }
        if (showDisplayName && StringUtils.isNotEmpty(caption)) {
            sb.append(" - ");
        }
        sb.append(caption != null ? caption : "");
        if (sb.isEmpty()) {
            sb.append("[No caption]");
        }
        return sb.toString();
    }

    public void setErrors(Set<ConfigurationException> exceptions) {
        errors = exceptions;
    }

    @SuppressFBWarnings(value = "POTENTIAL_XML_INJECTION")
    public String getTooltip() {
        // Without a configuration there is no tooltip at all.
        if (pluginConfiguration == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(50);
        sb.append(pluginConfiguration.getPluginClassDisplayName());
        if (pluginConfiguration.getComment() != null) {
            sb.append("<h3>Comment:</h3>");
            sb.append(pluginConfiguration.getComment());
        }
        if (!errors.isEmpty()) {
            sb.append("<h3>Validation Errors:</h3>");
            sb.append(ConfigUtil.renderExceptionList(errors, true));
        }
        return sb.toString();
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    @Override
    public MutablePluginConfiguration getTreeItemIdentifier() {
        return pluginConfiguration;
    }

    @SuppressFBWarnings(justification = "generated code")
    public MutablePluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getCaption() {
        return caption;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Set<ConfigurationException> getErrors() {
        return errors;
    }

    @SuppressFBWarnings(justification = "generated code")
    public boolean isShowDisplayName() {
        return showDisplayName;
    }
}
