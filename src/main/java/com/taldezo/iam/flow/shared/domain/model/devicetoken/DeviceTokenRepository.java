/*
 * Loads, creates, updates and removes device tokens in a generic token store, always restricting
 * reads to tokens of the device-token type. Public lookups build a TokenDataProvider.TokenFilter,
 * run it through a private query helper and turn each TokenBean into a DeviceToken. Store errors
 * are rethrown as ViolationException when creating or updating-and-assigning, and as
 * FailureException otherwise. Lookups by token ID expect at most one match and throw when the
 * store returns more.
 */
package com.taldezo.iam.flow.shared.domain.model.devicetoken;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.domain.model.jwk.ECJsonWebKey;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class DeviceTokenRepository {

    /**
     * Type tag given to every token created here and required by both filter builders, so tokens
     * of other types in the same store are never returned.
     */
    private static final String DEVICE_TOKEN_TYPE = "DEVICE_TOKEN";

    /**
     * Resolved through get() on every operation rather than once in the constructor.
     */
    private final Provider<TokenDataProvider> tokenDataProvider;
    /**
     * Read at each creation, so every new token takes the validity duration current at that
     * moment.
     */
    private final Provider<Duration> tokenValidity;


    @Inject
    public DeviceTokenRepository(Provider<TokenDataProvider> tokenDataProvider, Provider<Duration> tokenValidity) {
        this.tokenDataProvider = tokenDataProvider;
        this.tokenValidity = tokenValidity;
    }

    /**
     * The store creates the token under the device-token type, then DeviceToken combines it with
     * the validity and the key; username is used only in the error message.
     */
    public DeviceToken createNewDeviceToken(String username, ECJsonWebKey ecJwk) {
        try {
            return new DeviceToken(tokenDataProvider.get().createNewToken(DEVICE_TOKEN_TYPE), tokenValidity.get(), ecJwk);
        }
        catch (PersisterException e) {
            throw new ViolationException("Failed to create new device token for user \"" + username + "\": " + e.getMessage(), e);
        }
    }

    /**
     * Persists the bean of the token returned by updateSuccess(), not of the instance passed in.
     */
    public void updateDeviceTokenPersistedData(DeviceToken deviceToken) {
        try {
            tokenDataProvider.get().updateToken(deviceToken.updateSuccess().asTokenBean());
        }
        catch (PersisterException e) {
            throw new FailureException("Failed to update device token in token data model: " + e.getMessage(), e);
        }
    }

    public void removeToken(String deviceTokenId, String username) {
        try {
            tokenDataProvider.get().removeToken(deviceTokenId);
        }
        catch (PersisterException e) {
            throw new FailureException("Failed to update delete token for user \"" + username + "\": " + e.getMessage(), e);
        }
    }

    /**
     * Two separate store calls in this order: the token's data is written first, then it is
     * assigned to username with assignedBy recorded; a failure in either becomes a
     * ViolationException.
     */
    public void updateAndAssignToken(DeviceToken token, String username, String assignedBy) {
        try {
            tokenDataProvider.get().updateToken(token.asTokenBean());
            tokenDataProvider.get().assign(token.asTokenBean(), username, assignedBy);
        }
        catch (PersisterException e) {
            throw new ViolationException("Failed to update device token for user \"" + username + "\": " + e.getMessage(), e);
        }
    }

    /**
     * The filter does not require the token to be active, so disabled tokens are returned as well;
     * zero matches give empty, and two or more throw.
     */
    public Optional<DeviceToken> getDeviceToken(String username, String deviceTokenId) {
        List<TokenBean> res = getDeviceTokensFromProvider(username, deviceTokenId);
        if (res.isEmpty()) {
            return Optional.empty();
        }
        else if (res.size() == 1) {
            return Optional.of(new DeviceToken(res.getFirst()));
        }
        else {
            throw new FailureException(
                    "Found more than one device token for user \"" + username + "\" and device token ID \"" + deviceTokenId + "\"");
        }
    }

    /**
     * Keeps active tokens whose validity range includes now at both ends, ordered oldest
     * generation first. Example: active tokens generated at 09:00 and 10:00 whose ranges cover now
     * come back as [09:00, 10:00], and one whose range ended before now is dropped. A null
     * username throws NullPointerException.
     */
    public List<DeviceToken> getEnabledAndValidDeviceTokens(String username) {
        Preconditions.checkNotNull(username);

        Date now = new Date();
        return getEnabledDeviceTokens(username).stream()
                .filter(tokenBean -> tokenBean.getValidityRange().isInInclusiveRange(now))
                .sorted(Comparator.comparing(TokenBean::getGenerationDate))
                .map(DeviceToken::new)
                .toList();
    }

    /**
     * Searches by ID across all users and returns the user of the first assignment, or empty if
     * the token exists but has no assignment.
     */
    public Optional<String> findUserWithDeviceToken(String deviceTokenId) {
        List<TokenBean> res = getDeviceTokensById(deviceTokenId);
        if (res.isEmpty()) {
            return Optional.empty();
        }
        else if (res.size() == 1) {
            return res.getFirst().getAssignments().stream().findFirst().map(TokenAssignment::getUser);
        }
        else {
            throw new FailureException("Found more than one device token with ID \"" + deviceTokenId + "\"");
        }
    }

    /**
     * Unlike getEnabledAndValidDeviceTokens, validity is checked against the caller's instant
     * rather than the current clock, and only active tokens match.
     */
    public boolean hasEnabledAndValidDeviceToken(String username, String deviceTokenId, Instant now) {
        List<TokenBean> res = getEnabledDeviceTokens(username, deviceTokenId);
        if (res.isEmpty()) {
            return false;
        }
        else if (res.size() == 1) {
            return res.getFirst().getValidityRange().isInInclusiveRange(now);
        }
        else {
            throw new FailureException(
                    "Found more than one device token for user \"" + username + "\" and device token ID \"" + deviceTokenId + "\"");
        }
    }

    private List<TokenBean> getEnabledDeviceTokens(String username) {
        try {
            return tokenDataProvider.get().get(deviceTokenFilter(username).filterActive(true));
        }
        catch (PersisterException e) {
            throw new FailureException("Error loading enabled and valid device tokens for user \"" + username + "\"" + e.getMessage(), e);
        }
    }

    private List<TokenBean> getDeviceTokensById(String deviceTokenId) {
        try {
            return tokenDataProvider.get().get(deviceTokenFilter().filterTokenId(deviceTokenId));
        }
        catch (PersisterException e) {
            throw new FailureException("Error finding existing device token with ID \"" + deviceTokenId + "\"", e);
        }
    }

    private List<TokenBean> getEnabledDeviceTokens(String username, String deviceTokenId) {
        try {
            return tokenDataProvider.get().get(deviceTokenFilter(username).filterTokenId(deviceTokenId).filterActive(true));
        }
        catch (PersisterException e) {
            throw new FailureException(
                    "Error finding existing device tokens for  user \"" + username + "\" and device token ID \"" + deviceTokenId + "\"", e);
        }
    }

    private List<TokenBean> getDeviceTokensFromProvider(String username, String deviceTokenId) {
        try {
            return tokenDataProvider.get().get(deviceTokenFilter(username).filterTokenId(deviceTokenId));
        }
        catch (PersisterException e) {
            throw new FailureException(
                    "Error finding existing device tokens for  user \"" + username + "\" and device token ID \"" + deviceTokenId + "\"", e);
        }
    }


    /**
     * Base filter that every query starts from: device-token type only.
     */
    private static TokenDataProvider.TokenFilter deviceTokenFilter() {
        return new TokenDataProvider.TokenFilter().filterType(DEVICE_TOKEN_TYPE);
    }

    /**
     * Adds a single-user restriction on top of the type filter.
     */
    private static TokenDataProvider.TokenFilter deviceTokenFilter(String username) {
        return deviceTokenFilter().filterSingleUser(username);
    }

}
