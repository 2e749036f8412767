/*
 * Configuration for a map provider of the current user's identity values. It has no settings and
 * also implements an event-ready interface, and its constants fix the map keys that consumers look
 * up.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.application.configuration.event.EventReadyValueMapProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Plugin(
        displayName = "User Identity Map",
        description =
                """
		<p>Provides identity information of the user.</p>\
		<p>If a user has been identified, the following values are provided:\
		<ul><li><b>user-id</b>: the ID of the current user.</li>\
		<li><b>provided-username</b>: the provided username (if present).</li>\
		<li><b>username-to-propagate</b>: the username to propagate for the current user (if present).</li>\
		<li><b>representer-user-id</b>: the user ID of the representer (if present).</li></ul></p>\
		""")
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
public final class UserIdentityValueMapProviderConfig implements ValueMapProviderConfig, EventReadyValueMapProviderConfig {

    /**
     * These values match the key names listed in the plugin description. Templates refer to them
     * as placeholders such as ${user-id}, so changing a constant changes the placeholder that
     * configurations must write.
     */
    public static final String USER_ID_KEY = "user-id";
    public static final String PROVIDED_USERNAME_KEY = "provided-username";
    public static final String USERNAME_TO_PROPAGATE_KEY = "username-to-propagate";
    public static final String REPRESENTER_USER_ID_KEY = "representer-user-id";
}
