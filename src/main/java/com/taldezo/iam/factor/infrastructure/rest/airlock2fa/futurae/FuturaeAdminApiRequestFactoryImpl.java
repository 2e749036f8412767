/*
 * Builds the RestRequest objects for Futurae admin API calls on devices, hardware tokens and
 * users, and leaves the sending to callers. Each method passes a path to the injected
 * FuturaeRequestFactory and returns what it produces, adding query parameters or a body object
 * where needed. The path comes from FuturaeAdminApiPath or FuturaeAdminApiHardwareTokenPath. Where
 * building can throw, the failure is rethrown as a FailureException whose message names the
 * action. The nested value classes are JSON bodies keyed by their JsonProperty names.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareTokenSynchronizationPasscodes;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenFilter;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminApiHardwareTokenAssignmentRequest;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

public final class FuturaeAdminApiRequestFactoryImpl implements FuturaeAdminApiRequestFactory {

	/**
	 * Query parameter names; STATUS is used by both the device listing and the hardware token
	 * listing.
	 */
	private static final String STATUS = "status";
	private static final String SERIAL_NUMBER = "serial_number";
	private static final String LIMIT = "limit";
	private static final String OFFSET = "offset";
	private static final String VERBOSE = "verbose";

	private final FuturaeRequestFactory requestFactory;

	@Inject
	public FuturaeAdminApiRequestFactoryImpl(FuturaeRequestFactory requestFactory) {
		this.requestFactory = requestFactory;
	}

	@Override
	public RestRequest getEnrolledDevices(String futuraeUserId) {
		// Asks only for the user's devices in the enrolled state, by adding status=enrolled to the
		// user's devices sub-path.
		return requestFactory.createGetRequest(
				FuturaeAdminApiPath.DEVICES.userSubPath(futuraeUserId),
				Map.of(STATUS, "enrolled")
		);
	}

	@Override
	public RestRequest getDevice(String deviceId) {
		return requestFactory.createGetRequest(FuturaeAdminApiPath.DEVICES.subPath(deviceId));
	}

	@Override
	public RestRequest unenrollDevice(String deviceId) {
		return requestFactory.createDeleteRequest(FuturaeAdminApiPath.DEVICES.subPath(deviceId));
	}

	@Override
	public RestRequest createHardwareTokenAssignmentRequest(Airlock2FAAccountId accountId, Airlock2FAHardwareTokenId tokenId) {
		// Assignment is a POST on the account's devices sub-path, with the token id in the body;
		// the account id stands in the place of the user id.
		String path = FuturaeAdminApiPath.DEVICES.userSubPath(accountId.getId());
		FuturaeAdminApiHardwareTokenAssignmentRequest request = new FuturaeAdminApiHardwareTokenAssignmentRequest(tokenId.getId());
		try {
			return requestFactory.createPostRequest(path, request);
		} catch (JsonProcessingException e) {
			throw new FailureException("Error creating REST request", e);
		}
	}

	@Override
	public RestRequest getHardwareTokensRequest(Airlock2FAHardwareTokenFilter filter) {
		// The request is built inside a Callable, and the second argument turns a caught exception
		// into a FailureException carrying that cause.
		return Exceptions.wrapException(
				(Callable<RestRequest>) () -> requestFactory.createGetRequest(
						FuturaeAdminApiHardwareTokenPath.HWTOKENS.hwtokensPath(),
						queryParamsOf(filter)
				),
				e -> new FailureException("Error while retrieving hardware tokens", e)
		);
	}

	@Override
	public RestRequest synchronizeHardwareTokenRequest(Airlock2FAHardwareTokenId tokenId, Airlock2FAAdminHardwareTokenSynchronizationPasscodes passcodes) {
		return Exceptions.wrapException(
				(Callable<RestRequest>) () -> requestFactory.createPostRequest(
						FuturaeAdminApiHardwareTokenPath.HWTOKENS.hwtokenPath(tokenId.getId(), "resync"),
						SyncHardwareTokenRequest.fromPasscodes(passcodes)
				),
				e -> new FailureException("Error while synchronizing hardware token", e)
		);
	}

	/**
	 * Example: unassignedOnly true, serial substring "12", limit 10 and no offset give
	 * verbose=true, status with unenrolled and archived joined by a comma, serial_number=12 and
	 * limit=10.
	 */
	private Map<String, Object> queryParamsOf(Airlock2FAHardwareTokenFilter filter) {
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put(VERBOSE, true);

		// With no status set, the status parameter is left out rather than sent empty. Set.of has
		// no defined iteration order, so the two joined values can come in either order.
		if (!mapToTokenStatusFilter(filter).isEmpty()) {
			queryParams.put(STATUS, mapToTokenStatusFilter(filter).stream()
					.map(HwTokenStatus::getStatus)
					.collect(Collectors.joining(",")));
		}

		// Each optional field adds its parameter only when present; limit and offset keep their
		// own value types in the map.
		filter.getSerialNumberSubstring().ifPresent(serial -> queryParams.put(SERIAL_NUMBER, serial));
		filter.getLimit().ifPresent(limit -> queryParams.put(LIMIT, limit));
		filter.getOffset().ifPresent(offset -> queryParams.put(OFFSET, offset));

		return queryParams;
	}

	/**
	 * The checks run in this order and the first true one wins, so a filter that matches several
	 * gets only the earliest set; an empty set means no status restriction.
	 */
	private static Set<FuturaeAdminApiRequestFactoryImpl.HwTokenStatus> mapToTokenStatusFilter(Airlock2FAHardwareTokenFilter filter) {
		if (filter.archivedOnly()) {
			return Set.of(FuturaeAdminApiRequestFactoryImpl.HwTokenStatus.ARCHIVED);
		} else if (filter.assignedOnly()) {
			return Set.of(FuturaeAdminApiRequestFactoryImpl.HwTokenStatus.ENROLLED);
		} else if (filter.neitherArchivedNorAssigned()) {
			return Set.of(FuturaeAdminApiRequestFactoryImpl.HwTokenStatus.UNENROLLED);
		} else if (filter.unassignedOnly()) {
			return Set.of(FuturaeAdminApiRequestFactoryImpl.HwTokenStatus.UNENROLLED, FuturaeAdminApiRequestFactoryImpl.HwTokenStatus.ARCHIVED);
		} else if (filter.unarchivedOnly()) {
			return Set.of(FuturaeAdminApiRequestFactoryImpl.HwTokenStatus.ENROLLED, FuturaeAdminApiRequestFactoryImpl.HwTokenStatus.UNENROLLED);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Status values as the admin API spells them in the status query parameter.
	 */
	enum HwTokenStatus {
		ENROLLED("enrolled"),
		UNENROLLED("unenrolled"),
		ARCHIVED("archived");

		@Getter
		private final String status;

		HwTokenStatus(String status) {
			this.status = status;
		}
	}

	@Override
	public RestRequest getHardwareToken(String hardwareTokenId) {
		return Exceptions.wrapException(
				(Callable<RestRequest>) () -> requestFactory.createGetRequest(FuturaeAdminApiHardwareTokenPath.HWTOKENS.hwtokenPath(hardwareTokenId)),
				e -> new FailureException("Error while retrieving hardware token", e)
		);
	}

	@Override
	public RestRequest archiveHardwareTokenRequest(Airlock2FAHardwareTokenId tokenId) {
		return Exceptions.wrapException(
				(Callable<RestRequest>) () -> requestFactory.createDeleteRequest(FuturaeAdminApiHardwareTokenPath.HWTOKENS.hwtokenPath(tokenId.getId())),
				e -> new FailureException("Error while archiving hardware token", e)
		);
	}

	@Override
	public RestRequest getUserInformation(String futuraeUserId) {
		return requestFactory.createGetRequest(FuturaeAdminApiPath.USERS.userPath(futuraeUserId));
	}

	@Override
	public RestRequest lockUnlockUser(String futuraeUserId, UserStatus userStatus) {
		// Lock and unlock share one PUT on the user path, with the wanted state in the body's
		// status field; the error message quotes the id through LogUtil.quote.
		return Exceptions.wrapException(
				(Callable<RestRequest>) () -> requestFactory.createPutRequest(FuturaeAdminApiPath.USERS.userPath(futuraeUserId), new AdminLockUnlockRequest(userStatus)),
				e -> new FailureException(String.format("Error locking/unlocking user %s", LogUtil.quote(futuraeUserId)), e)
		);
	}

	@Value
	private static class AdminLockUnlockRequest {
		@JsonProperty("status")
		UserStatus userStatus;
	}

	/**
	 * Lombok's NonNull makes build() throw NullPointerException if either passcode is null, so an
	 * incomplete pair fails before any request exists.
	 */
	@Builder
	@Value
	static class SyncHardwareTokenRequest {
		@JsonProperty("passcode1")
		@NonNull String passcode1;
		@JsonProperty("passcode2")
		@NonNull String passcode2;

		static SyncHardwareTokenRequest fromPasscodes(Airlock2FAAdminHardwareTokenSynchronizationPasscodes passcodes) {
			return SyncHardwareTokenRequest.builder()
					.passcode1(passcodes.getPasscode1().value())
					.passcode2(passcodes.getPasscode2().value())
					.build();
		}
	}

}
