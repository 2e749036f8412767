/*
 * Looks up VASCO tokens for a user through a TokenDataProvider and wraps them as VascoToken,
 * keeping only inactive tokens that are not marked obsolete by one of the user's active tokens.
 * Both lookups first query inactive tokens. Only if there are some do they query active tokens,
 * then drop each inactive token whose id equals an active token's obsoletes-token id. Activation
 * marks the token active, deactivates the token it references as obsolete, then updates it. Store
 * errors on reads become StoreFailureException, and on activation they become FailureException.
 */
package com.taldezo.iam.flow.shared.domain.service.vasco;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.step.vasco.VascoDeviceSerialNumber;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

public final class VascoOtpDeviceRepositoryImpl implements VascoOtpDeviceRepository {

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoOtpDeviceRepositoryImpl.class);
    /**
     * Resolved with get() at each store call rather than once in the constructor, so every
     * operation uses whatever instance the provider yields at that moment.
     */
    private final Provider<TokenDataProvider> tokenDataProvider;

    @Inject
    public VascoOtpDeviceRepositoryImpl(Provider<TokenDataProvider> tokenDataProvider) {
        this.tokenDataProvider = tokenDataProvider;
    }

    @Override
    public Optional<VascoToken> getActivatableDevice(UserId userId, VascoDeviceSerialNumber serialNumber) {
        // An empty Optional means either no inactive token with this serial exists for the user,
        // or one exists but an active token marks it obsolete.
        return inactiveDeviceWithoutObsoleted(userId, serialNumber).map(VascoToken::new);
    }

    @Override
    public List<VascoToken> getAllActivatableDevicesForUser(UserId userId) {
        return inactiveDevicesWithoutObsoleted(userId).stream().map(VascoToken::new).toList();
    }

    @Override
    public void activateAndPersistDevice(VascoToken vascoToken) {
        // Only the in-memory flag is set here; the store sees it when updateToken writes the
        // delegate below.
        vascoToken.setActive(true);
        try {
            // The obsolete token referenced by this one is deactivated first, then the update
            // persists this token as active; either call failing skips the log line and raises
            // FailureException.
            tokenDataProvider.get().deactivateReferencedObsoletesToken(vascoToken.getDelegate());
            tokenDataProvider.get().updateToken(vascoToken.getDelegate());
            LOG.info(String.format("Token %s activated.", LogUtil.quote(vascoToken.getSerialId())));
        } catch (PersisterException e) {
            throw new FailureException("Error persisting token after activation. Token is not activated.", e);
        }
    }

    private List<TokenBean> inactiveDevicesWithoutObsoleted(UserId userId) {
        var inactiveDevices = collectListOfTokenBeans(userId, false);
        // Returning early skips the second query for active tokens when there is nothing to
        // filter.
        if(inactiveDevices.isEmpty()) {
            return List.of();
        }
        var activeDevices = collectListOfTokenBeans(userId, true);
        // Without active tokens no inactive one can be obsolete, so the list is returned
        // unfiltered.
        if(activeDevices.isEmpty()) {
            return inactiveDevices;
        }
        // Example: inactive tokens A and B, and active token C whose obsoletes-token id equals A's
        // token id; only B survives.
        return inactiveDevices.stream()
                .filter(inactiveDevice -> isNotObsoletedByActiveDevice(inactiveDevice, activeDevices))
                .toList();
    }

    private Optional<TokenBean> inactiveDeviceWithoutObsoleted(UserId userId,
                                                               VascoDeviceSerialNumber serialNumber) {
        // Matches on user, serial, inactive state and VASCO type; if several rows match, findAny
        // takes one of them.
        var inactiveDevice = findTokenBeans(userId, serialNumber, false);
        if(inactiveDevice.isEmpty()) {
            return Optional.empty();
        }
        var activeDevices = collectListOfTokenBeans(userId, true);
        if(activeDevices.isEmpty()) {
            return inactiveDevice;
        }
        // Optional.filter yields empty when the single found token is marked obsolete by an active
        // one.
        return inactiveDevice.filter(device -> isNotObsoletedByActiveDevice(device, activeDevices));
    }

    private List<TokenBean> collectListOfTokenBeans(UserId userId, boolean isTokenActive) {
        try {
            // A PersisterException from the store is rethrown as StoreFailureException, so callers
            // never see the checked persistence exception.
            return tokenDataProvider.get()
                    .get(filterByUserAndActiveState(userId, isTokenActive));
        } catch(PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    private Optional<TokenBean> findTokenBeans(UserId userId,
                                               VascoDeviceSerialNumber serialNumber,
                                               boolean isTokenActive) {
        try {
            // The filter includes the serial id, so usually at most one row is expected, but any
            // one match is returned.
            return tokenDataProvider.get()
                    .get(filterByUserDeviceAndActiveState(userId, serialNumber, isTokenActive))
                    .stream()
                    .findAny();
        } catch(PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    /**
     * Restricts results to tokens of this user (through the multi-assignment user filter), to the
     * given active state, and to the VASCO token type id.
     */
    private static TokenDataProvider.TokenFilter filterByUserAndActiveState(UserId userId, boolean isTokenActive) {
        return new TokenDataProvider.TokenFilter()
                .filterUserForMultiassignmentTokens(userId.getValue())
                .filterActive(isTokenActive)
                .filterType(KnownTokenTypes.VASCO.getId());
    }

    private static TokenDataProvider.TokenFilter filterByUserDeviceAndActiveState(UserId userId,
                                                                VascoDeviceSerialNumber serialNumber,
                                                                boolean isTokenActive) {
        // Builds the user, state and type filter first and then narrows it to a single serial
        // number.
        return filterByUserAndActiveState(userId, isTokenActive)
                .filterSerialId(serialNumber.serialNumber());
    }

    private static boolean isNotObsoletedByActiveDevice(TokenBean inactiveDevice, List<TokenBean> activeDevices) {
        // True when no active token marks this one obsolete; an empty active list therefore gives
        // true.
        return activeDevices.stream().noneMatch(activeToken -> isActiveDeviceObsoleting(inactiveDevice, activeToken));
    }

    private static boolean isActiveDeviceObsoleting(TokenBean inactiveToken, TokenBean activeToken) {
        // An active token with a null obsoletes-token id replaces nothing and cannot mark any
        // inactive token obsolete.
        if(activeToken.getObsoletesTokenId() == null) {
            return false;
        }
        return activeToken.getObsoletesTokenId().equals(inactiveToken.getTokenId());
    }
}
