/*
 * Represents a lock caused by too many authentication attempts with one authentication method, and
 * converts it to and from a resource key string. getResourceKey appends the method id to a fixed
 * prefix, and createForLockReason reverses this by stripping the prefix and looking the id up
 * among the known authentication methods.
 */
package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.impl.authen.SimpleAuthenticationMethod;

import java.util.Arrays;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Lock reason because of too many authentication attempts.
 */
@EqualsAndHashCode(doNotUseGetters = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TooManyAuthenticationAttemptsLockReason implements LockReason {
	/**
	 * Both getResourceKey and createForLockReason use this prefix, so a stored reason only parses
	 * back while the two agree on it.
	 */
	private static final String KEY_PREFIX = "LockReason.TooManyAuthAtts.";
	public static final int MAX_AUTH_METHOD_LENGTH = 23;
	private final AuthenticationMethod authenticationMethod;

	@Override
	public String getResourceKey() {
		return KEY_PREFIX + authenticationMethod.getId();
	}


	@Override
	public boolean isSelfUnlockSupported() {
		return true;
	}

	/**
	 * Returns empty for any string without the prefix; a null reason throws at startsWith.
	 */
	public static Optional<TooManyAuthenticationAttemptsLockReason> createForLockReason(String reason) {
		if (!reason.startsWith(KEY_PREFIX)) {
			return Optional.empty();
		}
		String authMethodId = StringUtils.substringAfter(reason, KEY_PREFIX);
		// An id that matches no known method still yields a reason wrapped in a
		// SimpleAuthenticationMethod, so a prefixed string never gives empty.
		return Arrays.stream(KnownAuthenticationMethods.values())
				.filter(method -> method.getId().equals(authMethodId))
				.map(TooManyAuthenticationAttemptsLockReason::createForAuthenticationMethod)
				.findFirst()
				.or(() -> Optional.of(createForAuthenticationMethod(new SimpleAuthenticationMethod(authMethodId, null))));
	}

	public static TooManyAuthenticationAttemptsLockReason createForAuthenticationMethod(AuthenticationMethod method) {
		return new TooManyAuthenticationAttemptsLockReason(method);
	}
}
