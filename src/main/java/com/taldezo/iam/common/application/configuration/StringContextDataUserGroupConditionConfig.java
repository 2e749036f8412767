/*
 * Decides user group membership by reading one named item from the user's context data and
 * matching its string value against a configured regular expression. The group name and the item
 * name are passed up to the parent class, while the pattern stays here. isUserMemberOfGroup does
 * the lookup and relies on getStringValue to reject non-string values before any matching happens.
 */
package com.taldezo.iam.common.application.configuration;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemNameConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.val;

import java.util.regex.Pattern;

@Plugin(description = "Condition that compares a string context data value against a regular expression.")
@AllArgsConstructor
@NoArgsConstructor(force = true)
public final class StringContextDataUserGroupConditionConfig extends AbstractContextDataUserGroupConditionConfig {

	private static final ELogger LOG = ELoggerFactory.getLogger(StringContextDataUserGroupConditionConfig.class);

	@RegexProperty(description = "Regular expression pattern matched against the (default string representation of the) context data value. " +
			"If it matches, the user is considered to be member of the group.", exampleValues = {"CERT", "MTAN"}, optional = false)
	private Pattern pattern;

	public static final String PATTERN_CONFIG_NAME = "pattern";

	@Builder
	public StringContextDataUserGroupConditionConfig(final String groupName,
													 final ContextDataItemNameConfig contextPropertyName,
													 final Pattern pattern) {
		super(groupName, contextPropertyName);
		this.pattern = pattern;
	}

	/**
	 * Returns false when the item is missing, and true only when the trimmed value matches the
	 * whole pattern. For example, with pattern CERT a value of ' CERT ' matches, while 'CERTIFIED'
	 * does not, because matches() needs the full string rather than a substring.
	 */
	public boolean isUserMemberOfGroup(final User user) {
		final ContextData contextData = user.getContextData();

		val objectContextDataItem = contextData.find(getContextDataItemName().getContextDataName());
		// A missing item is not treated as an error here: it is only logged at debug level and
		// counts as non-membership.
		if (objectContextDataItem.isEmpty()) {
			LOG.debug(String.format("User context data field '%s' is configured in group condition with name '%s', but no data available on the user. " +
									"This could be either that the user has no data, or a configuration error; in the latter case make sure to configure the field in the used user persister.",
							getContextDataItemName().getContextDataName(),
							getName()));
			return false;
		}

		final String contextDataValue = getStringValue(objectContextDataItem.get());

		return pattern.matcher(contextDataValue.trim()).matches();
	}

	/**
	 * Accepts only values whose runtime class is String and casts them. Any other type, such as a
	 * number, throws FailureException naming the item key, since that points to a misconfigured
	 * item rather than a non-member.
	 */
	private String getStringValue(final ContextDataItem<Object> contextDataItem) {
		val value = contextDataItem.getValue();
		if (!String.class.isAssignableFrom(value.getClass())) {
			throw new FailureException(String.format(
					"Configured context data item '%s' does not reference a string data field. Please reconfigure.",
					contextDataItem.getKey()));
		}

		return (String) value;
	}
}
