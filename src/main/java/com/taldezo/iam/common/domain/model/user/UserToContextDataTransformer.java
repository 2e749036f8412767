/*
 * Maps a user to a propagated name taken from one context data entry, looked up under the
 * configured field key. The value is trimmed, and a blank value is treated as absent. A non-String
 * value raises ServiceConfigurationException. When no value results, a mandatory transformation
 * throws FailureException; otherwise a not-matched result is returned. A found value is returned
 * together with the stopAfterSuccessfulTransformation flag.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.core.domain.model.user.UserToPropagatedNameTransformer;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link UserToPropagatedNameTransformer} which transforms user names by getting their context data using the
 * configured context data field name as a key.
 */
@Builder(access = AccessLevel.PACKAGE)
@AllArgsConstructor
public class UserToContextDataTransformer implements UserToPropagatedNameTransformer {

	private final String contextDataField;
	private final boolean mandatoryTransformation;
	private final boolean stopAfterSuccessfulTransformation;

	@Override
	public UsernameTransformationResult transformToPropagatedName(String username, User user) {
		Optional<String> contextDataValue = contextDataValue(user);
		if (contextDataValue.isEmpty()) {
			if (mandatoryTransformation) {
				throw new FailureException(
						String.format("Cannot transform userid %s; context data field %s is null or empty.",
								LogUtil.quote(user.getName()), contextDataField));
			}
			return UsernameTransformationResult.createNotMatchedResult();
		}
		// The flag is passed through unchanged; this class does not act on it itself.
		return new UsernameTransformationResult(contextDataValue.get(), stopAfterSuccessfulTransformation);
	}

	private Optional<String> contextDataValue(User user) {
		// The result is empty when the key is missing, when its value is null (Optional.map drops
		// a null result), or when the value is blank.
		return user.getContextData()
				.find(contextDataField)
				.map(ContextDataItem::getValue)
				.flatMap(this::trimmedStringValue);
	}

	private Optional<String> trimmedStringValue(Object o) {
		if (o instanceof String) {
			// trimToNull turns " jdoe " into "jdoe" and "   " into null, and Optional.ofNullable
			// makes that null an empty result.
			return Optional.ofNullable(StringUtils.trimToNull((String) o));
		}
		// Reached for any non-String value, such as an Integer. A null value never gets here,
		// because map has already turned it into an empty Optional.
		throw new ServiceConfigurationException(
				"Configured context data field " + LogUtil.quote(contextDataField)
						+ " is not of type String but of type " + LogUtil.quote(o.getClass().getName()));
	}

}
