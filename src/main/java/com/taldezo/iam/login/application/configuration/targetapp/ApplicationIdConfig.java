/*
 * Wraps the configured application ID string and converts it to the domain ApplicationId on
 * request. No getter is generated for the raw string, so getId() is the only accessor.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Application ID",
        description = "<p>Configuration of the Application ID.</p>\n"
                + "<p>In the SPA, this property defines the access path of the respective application. For example:</p>\n"
                + "<p><tt>/&lt;loginapp-uri&gt;/ui/app/auth/application/access/&lt;APP_ID&gt;</tt></p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ApplicationIdConfig {

	/**
	 * This constant holds the property's name and matches the field name applicationId.
	 */
	public static final String APPLICATION_ID_PROPERTY = "applicationId";

	/**
	 * Accepts at most 30 characters, using only lower-case letters, digits, underscore and hyphen.
	 * For example, "app_2-x" passes and "MyApp" fails.
	 */
	@StringProperty(description = "The ID of the application.",
	                optional = false,
	                displayName = "ID",
	                maxLength = 30,
	                validationRegex = "[a-z0-9_-]+"
	)
	@SuppressWarnings("PMD.ImmutableField") //used reflectively
	private String applicationId;

	/**
	 * Builds a new ApplicationId through the factory on every call, without checking the string
	 * again here.
	 */
	public ApplicationId getId() {
		return ApplicationId.applicationId(applicationId);
	}

}
