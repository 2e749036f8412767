package com.taldezo.iam.core.misc.util.ldap;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * An LDAP search filter expression (as in RFC 2254).
 * 
 */
@Plugin(description = "An LDAP search filter expression (as in RFC 2254).", displayName = "LDAP Search Filter")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LdapSearchFilter {

	/**
	 * @return The LDAP search filter expression. The expression must match the schema used by the
	 *         directory server.
	 */
	@StringProperty(description = "The LDAP search filter expression.", optional = false, isMultiLineText = true, exampleValues = "(objectClass=*)")
	private String filterExpression;

	/**
	 * Must match the field name, because the validator reads the configured value by this key.
	 */
	private static final String FILTER_EXPRESSION_PROPERTY = "filterExpression";

	/**
	 * @return the trimmed filterExpression
	 */
	public String getFilterExpression() {
		// Multi-line configuration text is flattened here on each call.
		return trimFilter(filterExpression);
	}

	/**
	 * @return the filter str as unboundid Filter
	 * @throws IllegalStateException
	 *             if the filter is not valid
	 */
	public Filter getFilter() {
		try {
			// The expression is parsed again on every call.
			return Filter.create(getFilterExpression());
		} catch (LDAPException e) {
			// should not be possible since filter is checked by a validator
			throw new IllegalStateException("Illegal filter expression: " + getFilterExpression());
		}
	}

	@ConfigurationValidator
	public static void validateFilter(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment validationEnvironment)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		// Trimmed exactly as getFilterExpression does, so validation checks the same text that
		// getFilter parses.
		String filterString = trimFilter(StringPropertyValueReader.effectiveStringConfigValue(config,
				FILTER_EXPRESSION_PROPERTY, env, context));
		try {
			Filter.create(filterString);
		} catch (LDAPException e) {
			throw new PropertyConstraintViolationException(FILTER_EXPRESSION_PROPERTY, config, env, context,
					"Invalid LDAP filter expression.", e);
		}
	}

	/**
	 * @param filterString
	 *            String to be trimmed (can be null)
	 * @return the trimmed filterExpression
	 */
	public static String trimFilter(String filterString) {
		if (filterString == null) {
			return null;
		}
		// CR and LF are removed everywhere, not only at the ends, and then outer whitespace is
		// trimmed, e.g. "(&(a=1)\n(b=2))" becomes "(&(a=1)(b=2))".
		return StringUtils.replaceChars(filterString, "\n\r", "").trim();
	}
}
