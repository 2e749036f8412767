package com.taldezo.iam.plugin.framework.misc.ui;

import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.impl.PluginDisplayNameReader;

/**
 * Helper methods for retrieving more information about {@link DeprecatedPlugin} annotations. 
 * The helper methods can be used to build UI components for plugin deprecation notifications.
 */
public final class DeprecatedPluginHelper {

    private DeprecatedPluginHelper() {
        // this class contains only utility methods and should not be instantiated
    }

    /**
     * @return an HTML string with the specified user message and an information about a replacement plugin, if any.
     * If annotation == <code>null</code>, returns an empty string.
     */
    public static String getDescriptionHtmlMarkup(DeprecatedPlugin annotation) {
        // A null annotation yields an empty string, so callers can append the result without
        // checking.
        if (annotation == null) {
            return "";
        }

        String res = "";
        // An empty description falls back to a generic sentence, so the markup always has at least
        // one paragraph.
        if (!annotation.description().equals("")) {
            res += "<p>" + annotation.description() + "</p>";
        } else {
            res += "<p>This plugin is no longer supported.</p>";
        }
        // Object.class marks "no replacement"; any other class adds a paragraph naming that
        // plugin's display name.
        if (!annotation.useInstead().equals(Object.class)) {
            res += "<p>Use plugin \"" + PluginDisplayNameReader.readDisplayName(annotation.useInstead())
                    + "\" instead.</p>";
        }
        return res;
    }
}
