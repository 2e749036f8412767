/*
 * Contract for REST configuration objects, plus the description texts and property names that
 * implementing plugins share. Implementations expose request authentication, username
 * transformers, an optional base URI and the link rewriting flag. validateBaseUriAndLinkRewriting
 * checks that the last two agree, reading their effective values from a PluginConfiguration by
 * property name.
 */
package com.taldezo.iam.common.application.configuration;

import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Specification of the REST configuration.
 */
public interface RestConfigSpec {

    /**
     * Interface to get access to the configuration
     */
    Optional<RequestAuthenticationConfig> getRequestAuthenticationConfig();

    /**
     * Interface to get access to the list of {@link UsernameTransformer}
     */
	List<UsernameTransformer> getUsernameTransformers();

	/**
	 * Description for the link rewriting flag. A configured base URI takes precedence over the
	 * external view that the WAF provides.
	 */
	String ENABLE_LINK_REWRITING = "" +
		"Enables rewriting of links in REST responses." +
		" If rewriting is disabled or cannot be done correctly due to missing information, the internal URI" +
		" is written to the response. <p>If a '" +
		"Base URI" + "' is configured, links are rewritten according to the configured value." +
		" Otherwise, links are rewritten according to the external view provided by the WAF" +
		" (if configured an a WAF environment cookie is present).</p>";

	/**
	 * Description for the baseUri property, which the validation below rejects when link rewriting
	 * is disabled.
	 */
	String BASE_URI_PLUGIN_DESCRIPTION = "" +
		"Allows to change the base URI for all links in REST responses." +
		"<p>This property is useful in test environments where you want links contained in REST responses" +
		" to be relative to the configured base URI." +
		" Note that configuring this property will take precedence over link rewriting based on" +
		" the WAF environment cookie.</p>";

	/**
	 * The validator looks up both properties by these exact names, so renaming either property
	 * means changing these constants too.
	 */
	String BASE_URI_NAME = "baseUri";
	String LINK_REWRITING_NAME = "linkResponseRewritingEnabled";

	/**
	 * Get base URI for links in REST responses
	 */
	Optional<String> getBaseUri();

	/**
	 * Get link rewriting enabled
	 */
	boolean isLinkResponseRewritingEnabled();

	/**
	 * Shared description for a CSRF protection flag in implementing configurations.
	 */
	String CSRF_PROTECTION_GENERAL_PROPERTY_DESRIPTION = "" +
		"<p>If enabled, REST endpoints are protected against CSRF attacks.</p>" +
		"<p>With this protection, the REST API only accepts requests that contain the custom header" +
		" <tt>X-Same-Domain</tt> with an arbitrary non-empty value." +
		" In cross-origin resource sharing (CORS), such requests are not considered <em>simple requests</em>" +
		" and thus must always be preceded by a preflight request, which prevents cross-site request forgery" +
		" (CSRF) attacks.</p>" +
		"<p><b>Security warning:</b> Disabling this feature may allow CSRF attacks." +
		" Only do so if the REST client is unable to comply with the aforementioned restrictions." +
		"</p>";

	/**
	 * Make sure "baseUri" and "linkRewritingEnabled" are consistent
	 */
	static void validateBaseUriAndLinkRewriting(PluginConfiguration config,
												ConfigurationEnvironment environment,
												ConfigurationContext context) throws ConfigurationException {
		// Both values are read by property name through the value readers, because this static
		// check works on a PluginConfiguration rather than on a built object.
		Boolean linkRewritingEnabled =
			BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, LINK_REWRITING_NAME, environment, context);
		String baseUri =
			StringPropertyValueReader.effectiveStringConfigValue(config, BASE_URI_NAME, environment, context);
		if (!linkRewritingEnabled && !StringUtils.isBlank(baseUri)) {
			throw new PropertyConstraintViolationException(
				BASE_URI_NAME, config, environment, context,
				"If link rewriting is disabled, no base URI must be configured.");
		}
	}

	/**
	 * Property name for a maximum page size, declared here for implementers.
	 */
	String MAX_PAGE_SIZE_PROPERTY = "maxPageSize";
}
