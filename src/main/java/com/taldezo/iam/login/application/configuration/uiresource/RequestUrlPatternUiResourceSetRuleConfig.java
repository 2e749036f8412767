/*
 * Configuration plugin for one rule that maps request URLs to a named UI resource set: when a
 * resource's request URL matches requestUrlPattern, the resource comes from the zip named by
 * uiResourceSetFileName. Both properties are required. Their descriptions refer to each other
 * through private display-name constants, so one label change updates the property name and both
 * descriptions together. Lombok provides the getters, a builder and both constructors, and the
 * final class implements the empty UiResourceSetRuleConfig type.
 */
package com.taldezo.iam.login.application.configuration.uiresource;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(displayName = "Request URL Pattern UI Resource Set Rule",
        description = "Changes the directory from which UI resources are retrieved if the request URL for this resource matches a regex pattern.")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Builder
public final class RequestUrlPatternUiResourceSetRuleConfig implements UiResourceSetRuleConfig {

    /**
     * In the examples, the escaped dot matches a literal dot and https? accepts either scheme; the
     * second example matches only URLs that carry port 8443 explicitly.
     */
    @RegexProperty(displayName = REQUEST_URL_PATTERN_DISPLAY_NAME,
            description = "<p>If the request URL to a UI resource matches this pattern, then the resource is retrieved from the " +
                    "resource set specified in the \"" + UI_RESOURCE_SET_FILE_DISPLAY_NAME + "\" property.</p>" +
                    "<p>Note that each request for a resource has its URL matched separately.</p>" +
                    "<p>The request URL checked against this pattern includes the protocol, host, port and path, but " +
                    "excludes query parameters.</p>" +
                    "<p>This feature is intended to be used to set a custom UI resource set for a particular domain. " +
                    "Changing the UI resource set, e.g. between different flows with the same domain, is not supported. " +
                    "Therefore it is not advised to define a \"" + REQUEST_URL_PATTERN_DISPLAY_NAME + "\" matching " +
                    "specific request paths.</p>",
            exampleValues = {"https?://primary\\.com/.*", "https?://secondary\\.com:8443/.*"},
            optional = false)
    private Pattern requestUrlPattern;
    /**
     * Referenced by annotations declared above it; this compiles because annotation elements need
     * only a constant expression, and a static final String set from a literal is one.
     */
    private static final String REQUEST_URL_PATTERN_DISPLAY_NAME = "Request URL Pattern";

    /**
     * validationRegex admits only letters, digits, underscore and hyphen (\w already covers the
     * underscore), so a name with a dot such as an added .zip extension, or with a path separator,
     * is not made of allowed characters alone.
     */
    @StringProperty(displayName = UI_RESOURCE_SET_FILE_DISPLAY_NAME,
            description = "<p>Name of the UI resource set zip file that contains the Loginapp Design Kit customization.</p>" +
                    "<p>If the request URL matches the pattern configured in the \"" +
                    REQUEST_URL_PATTERN_DISPLAY_NAME + "\" property, " +
                    "the resource is retrieved from this zip file instead of the default UI resource set.</p>" +
                    "<p>The zip file is required to be located in the directory specified in the instance.properties file " +
                    "under <tt>iam.loginapp.ui.resource-sets.dir</tt>. It can also be located in a subfolder if necessary.</p>" +
                    "<p>It must be ensured that the zip file names only occur once, regardless of the file path.</p>" +
                    "<p>It is possible to add new zip files or replace existing zip files while the application is running. " +
                    "Note that it is important to use an atomic file operation so that the zip files are recognized correctly.</p>" +
                    "<p>Changing the folder structure by adding, renaming or removing folders as well as moving, renaming " +
                    "or deleting existing zip files is not supported. A restart is required for this to work properly.</p>" +
                    "<p>Note that \"" + UI_RESOURCE_SET_FILE_DISPLAY_NAME + "\" must only contain the file name without " +
                    "the file extension and only the characters A-Z, a-z, 0-9 as well as the special characters '-' and '_' " +
                    "are allowed as zip file names.</p>" +
                    "<p>If there are zip files with duplicate names in the <tt>iam.loginapp.ui.resource-sets.dir</tt> " +
                    "directory, an exception is thrown during startup. If a duplicate zip file is added while the application " +
                    "is running, an error message is displayed in the console.</p>",
            validationRegex = "[\\w_-]+",
            exampleValues = {"resource-set-A", "resource_set_B"},
            optional = false)
    private String uiResourceSetFileName;
    /**
     * Appears in this property's display name and in the pattern property's description, so
     * changing it alters both texts.
     */
    private static final String UI_RESOURCE_SET_FILE_DISPLAY_NAME = "UI Resource Set File Name";
}
