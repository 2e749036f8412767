/*
 * Turns a user given as a request parameter string into a UserParam and back. fromString rejects
 * blank input or input over 500 characters with a ViolationException, then transforms the string
 * into a user id and keeps the raw string as the provided username. toString returns that raw
 * string, so a round trip gives back the original text rather than the transformed id.
 */
package com.taldezo.iam.common.application;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.exception.UsernameTransformationException;
import com.taldezo.iam.common.infrastructure.targetuser.UriUserIdTransformer;

import jakarta.inject.Provider;
import jakarta.ws.rs.ext.ParamConverter;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
final class UserParamConverter implements ParamConverter<UserParam> {
	private static final int MAX_USERNAME_LENGTH = 500;

	private final Provider<UriUserIdTransformer> uriUserIdTransformer;

	@Override
	public UserParam fromString(String value) throws UsernameTransformationException {
		validateUsername(value);
		// The transformer is fetched from the provider on every conversion rather than held in a
		// field, so each call gets whatever instance the provider resolves at that moment.
		UriUserIdTransformer transformer = uriUserIdTransformer.get();
		String transformedUserId = transformer.transform(value);
		return new UserParam(new UserIdentity(UserId.userId(transformedUserId), value));
	}

	private static void validateUsername(String value) {
		if (StringUtils.isBlank(value) || value.length() > MAX_USERNAME_LENGTH) {
			throw new ViolationException("Invalid username: " + LogUtil.logSafeString(value));
		}
	}

	@Override
	public String toString(UserParam userParam) {
		return userParam.getUserIdentity().providedUsername().getValue();
	}
}
