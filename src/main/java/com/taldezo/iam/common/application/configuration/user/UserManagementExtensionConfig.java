/*
 * Defines the configuration plugin for a user management extension, which appears as a tab in the
 * user management of the Adminapp. Its one setting is a required id string checked against an
 * alphanumeric pattern. The plugin and property annotations carry the descriptions, and Lombok
 * generates the builder, the constructors and the getters.
 */
package com.taldezo.iam.common.application.configuration.user;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin( description = UserManagementExtensionConfig.USER_MANAGEMENT_EXTENSIONS_DESCRIPTION)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public final class UserManagementExtensionConfig {

    public static final String USER_MANAGEMENT_EXTENSIONS_DESCRIPTION =
              "<p>User Management Extensions are added as a tab in the User Management of the Adminapp.</p>"
            + "\n<p>For someone to see the User Management Extension, they need to have the corresponding access rights."
            + "\nThis has to be set in the Adminapp Access Control.</p>"
            + "\n<p>Please consult the official Airlock IAM documentation for more information</p>";

    /**
     * Allows one or more ASCII letters or digits, so "billing2" matches while "billing-2" and "my
     * tab" do not.
     */
    private static final String HTML_ID_PATTERN = "[a-zA-Z0-9]+";

    public static final String USER_MANAGEMENT_EXTENSION_ID_PROPERTY = "id";
    public static final String USER_MANAGEMENT_EXTENSION_ID_DISPLAY_NAME = "ID";

    /**
     * The id also selects the tab title translation: id "billing" looks up the key
     * user.user-management-extension.title.billing.
     */
    @StringProperty(optional = false,
                    displayName = USER_MANAGEMENT_EXTENSION_ID_DISPLAY_NAME,
                    description = "An identifier which must be unique across all User Management Extensions."
                            + "\nThis identifier is also used to determine the translation for the name of the tab in the"
                            + "\nuser details page (defined as the key '<tt>user.user-management-extension.title."
                            + "&lt;id&gt;</tt>').",
                    validationRegex = HTML_ID_PATTERN)
    private String id;

}
