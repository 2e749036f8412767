/*
 * Turns the admin API's user information response into Airlock2FAUserAttributes. It maps the
 * status string and the allowed factor names and converts epoch-second timestamps to Date. It has
 * only static methods and cannot be instantiated.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserAttributes;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminUserInformationResponse;
import com.google.common.annotations.VisibleForTesting;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class FuturaeAdminApiUserResponseMapper {
	private static final ELogger LOG = ELoggerFactory.getLogger(com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiUserResponseMapper.class);

	public static Airlock2FAUserAttributes mapToUserAccount(FuturaeAdminUserInformationResponse userInfo) {
		// Timestamps are whole seconds since the epoch, so 86400 becomes one day after it. A null
		// timestamp or null factor list throws NullPointerException, while a null display name
		// becomes an empty Optional.
		return Airlock2FAUserAttributes.builder()
				.displayName(Optional.ofNullable(userInfo.getDisplayName()))
				.failedAttempts(userInfo.getFailedAttempts())
				.maxFailedAttempts(userInfo.getMaxAttempts())
				.status(mapStatus(userInfo.getUserStatus()))
				.allowedFactors(mapFuturaeAllowedFactors(userInfo.getAllowedFactors()))
				.createdAt(Date.from(Instant.ofEpochSecond(userInfo.getCreatedAt().longValue())))
				.updatedAt(Date.from(Instant.ofEpochSecond(userInfo.getUpdatedAt().longValue())))
				.build();
	}

	@VisibleForTesting
	static Optional<Airlock2FAAccountStatus> mapStatus(String userStatus) {
		// A null status throws NullPointerException in the switch; an unknown one is logged as a
		// warning and gives an empty Optional.
		return switch (userStatus) {
			case "enabled" -> Optional.of(Airlock2FAAccountStatus.ENABLED);
			case "bypass" -> Optional.of(Airlock2FAAccountStatus.ENABLED_WITH_BYPASS);
			case "locked_out" -> Optional.of(Airlock2FAAccountStatus.LOCKED);
			case "disabled" -> Optional.of(Airlock2FAAccountStatus.DISABLED);
			case "archived" -> Optional.of(Airlock2FAAccountStatus.PERMANENTLY_DISABLED);
			default -> {
				LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, String.format("Could not map Airlock 2FA account status '%s'", userStatus));
				yield Optional.empty();
			}
		};
	}

	@VisibleForTesting
	static Airlock2FAFactorSet mapFuturaeAllowedFactors(List<String> allowedFactors) {
		// Each name goes through FuturaeResponseMapper.mapAllowedFactor via flatMap, so one name
		// can add zero or more factors.
		return Airlock2FAFactorSet.of(allowedFactors.stream()
				.flatMap(FuturaeResponseMapper::mapAllowedFactor)
				.collect(Collectors.toList())
		);
	}

	private FuturaeAdminApiUserResponseMapper() {
		// Throwing here also stops instantiation through reflection.
		throw new AssertionError();
	}
}
