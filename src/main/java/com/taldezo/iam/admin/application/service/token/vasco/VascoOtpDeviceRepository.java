/*
 * Reads, lists, saves, deletes and synchronizes VASCO OTP devices by combining a token service, a
 * persistence service, the device factory and a VASCO handler. Single lookups load the stored
 * token, turn it into a VascoToken and convert it to a VascoOtpDevice, while listings query the
 * token service and page the result in memory. Saves and deletes go straight to the persistence
 * service. Synchronization works on the VascoToken directly and persists its delegate whether or
 * not it succeeds.
 */
package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.tokenservice.TokenServiceException;
import com.taldezo.iam.core.misc.tokenservice.VascoTokenService;
import com.taldezo.iam.core.misc.util.vasco.VascoException;
import com.taldezo.iam.core.misc.util.vasco.VascoHandler;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@Builder
public class VascoOtpDeviceRepository {
	private static final ELogger LOG = ELoggerFactory.getLogger(VascoOtpDeviceRepository.class);

	private final VascoTokenService         tokenService;
	private final VascoOtpPersistencyService persistencyService;
	private final VascoOtpDeviceFactory      deviceFactory;
	private final VascoHandler              vascoHandler;

	@Inject
	public VascoOtpDeviceRepository(final VascoTokenService tokenService,
								 final VascoOtpPersistencyService persistencyService,
								 final VascoOtpDeviceFactory deviceFactory,
								 final VascoHandler vascoHandler) {
		this.tokenService = tokenService;
		this.persistencyService = persistencyService;
		this.deviceFactory = deviceFactory;
		this.vascoHandler = vascoHandler;
	}

	/**
	 * @return the VASCO OTP device with given id
	 * @throws EntityNotFoundException if no corresponding device exists
	 */
	public VascoOtpDevice getDeviceById(final VascoOtpDeviceId deviceId) {
		return deviceFactory.convert(tokenService.convertToSpecificToken(persistencyService.loadToken(deviceId)));
	}

	/**
	 * @return the VASCO OTP device with given id or <code>Optional.empty()</code> if no corresponding device exists
	 */
	public Optional<VascoOtpDevice> findDeviceById(final VascoOtpDeviceId deviceId) {
		try {
			// Only EntityNotFoundException is turned into an empty result; any other exception
			// from the lookup still propagates.
			return Optional.of(getDeviceById(deviceId));
		} catch (EntityNotFoundException e) {
			return Optional.empty();
		}
	}

	public List<VascoOtpDevice> getFilteredDevices(final VascoOtpDeviceFilter filter) {
		TokenDataProvider.TokenFilter tokenFilter = new TokenDataProvider.TokenFilter();

		// The enabled and assigned criteria are pushed down to the token query only when set; the
		// remaining steps run in memory.
		filter.getFilterEnabled().ifPresent(tokenFilter::filterActive);
		filter.getFilterAssigned().ifPresent(tokenFilter::filterAssigned);

		// Tokens failing isAssignedHWToken are dropped before paging, then sorted by serial id so
		// pages are stable; startIndex 10 with maxCount 5 yields the 11th to 15th remaining token.
		// A negative start index or count makes skip or limit throw IllegalArgumentException.
		return getTokens(tokenFilter).stream()
				.filter(VascoToken::isAssignedHWToken)
				.sorted(Comparator.comparing(AbstractToken::getSerialId))
				.skip(filter.getStartIndex().orElse(0))
				.limit(filter.getMaxCount().orElse(Integer.MAX_VALUE))
				.map(deviceFactory::convert)
				.collect(Collectors.toList());
	}

	public void saveDevice(VascoOtpDevice device) {
		persistencyService.saveDevice(device);
	}

	public void deleteDevice(final VascoOtpDeviceId deviceId) {
		persistencyService.deleteDevice(deviceId);
	}

	private Collection<VascoToken> getTokens(TokenDataProvider.TokenFilter filter)  {
		try {
			// The checked TokenServiceException is rethrown as FailureException, so callers only
			// see an unchecked failure.
			return tokenService.getTokens(filter);
		} catch (TokenServiceException e) {
			throw new FailureException(e);
		}
	}

	/**
	 * Synchronizes the given Vasco device with the server. The OTPs are generated from the device that must be synced.
	 * The token state is persisted whether or not the synchronization succeeds.
	 *
	 * @return <code>true</code> if the synchronization was successful, else <code>false</code>
	 */
	public boolean synchronizeDevice(final VascoOtpDeviceId deviceId, final String otp1, final String otp2) {

		VascoToken token = tokenService.convertToSpecificToken(persistencyService.loadToken(deviceId));

		try {
			// Only VascoException maps to false; any other exception propagates, though the
			// finally block still persists the token first.
			vascoHandler.synchronizeToken(token, otp1, otp2);

			return true;

		} catch (VascoException e) {
			LOG.info("Synchronizing Vasco OTP device " + deviceId + " failed: " + e.getMessage());
			return false;

		} finally {
			persistencyService.updateToken(token.getDelegate());
		}
	}

}
