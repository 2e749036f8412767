/*
 * A mutable set of switches naming where a search may match, plus the configuration environment in
 * which property values are read; Lombok generates a getter and a setter for every field.
 */
package com.taldezo.iam.plugin.framework.misc.config.search;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Where search terms are looked for in a plugin configuration. Property values are read in the
 * configuration environment of the scope.
 */
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class SearchScope {

	/**
	 * Starts as the common environment rather than null.
	 */
	private ConfigurationEnvironment configurationEnvironment = ConfigurationEnvironment.common();
	private boolean searchInPluginName;
	private boolean searchInTechnicalIdentifier;
	private boolean searchInDisplayName;
	private boolean searchInDescription;
	private boolean searchInComment;
	private boolean searchInConfigurationContexts;
	private boolean searchInPropertyNames;
	private boolean searchInPropertyValues;
	private boolean searchInPropertyDescriptions;

	/**
	 * A scope in which nothing is searched, until some places are switched on.
	 */
	public static SearchScope nowhere() {
		// The constructor is private, so this is the only way to get a scope, and all nine
		// switches start false.
		return new SearchScope();
	}
}
