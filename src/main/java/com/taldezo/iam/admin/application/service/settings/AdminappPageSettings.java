/*
 * Carries each accessible admin-app page's settings, keyed by page name and filled through the
 * builder's singular page method.
 */
package com.taldezo.iam.admin.application.service.settings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Singular;

@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdminappPageSettings {

	/**
	 * The setter and the all-args constructor reject null, but the no-args constructor leaves this
	 * map null.
	 */
	@NonNull
	@Singular
	private Map<String, Settings> pages;

}
