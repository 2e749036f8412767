package com.taldezo.iam.core.misc.tokenservice;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.token.SuccessiveTokenWrapper;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.util.vasco.VascoException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This class is responsible for the database interaction of Vasco tokens.
 */
@Plugin(
    description = "Services for Vasco Digipass OTP (response only) tokens.")
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@Builder
public class VascoTokenService implements TokenService {

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoTokenService.class);
    private static final String TOKEN_TYPE = KnownTokenTypes.VASCO.getId();

    @PluginProperty(
        description = "Plugin to load tokens from persistence.",
        optional = false,
        globalPluginReference = "globalTokenDataProvider")
    private TokenDataProvider tokenDataProvider;

    @BooleanProperty(
        description = "If set to true, imported tokens are enabled immediately. Otherwise, they remain disabled.",
        optional = true,
        defaultValue = "true")
    private boolean enableImportedTokens;

    private final Boolean onlyActiveTokensAssignable;

    public VascoTokenService() {
        onlyActiveTokensAssignable = null;
    }

    public TokenDataProvider getTokenDataProvider() {
        return tokenDataProvider;
    }

    public void deleteToken(Token token, String admin) throws TokenServiceException {
        if (token instanceof VascoToken vascoToken) {
            try {
                // The successor's obsoletes link is cleared before this token is removed, so no
                // remaining token refers to the removed token's id.
                removeSuccessiveToken(vascoToken);
                getTokenDataProvider().removeToken(vascoToken.getDelegate());

                String logMsg = "deleted " + vascoToken;
                UserTrailLogger.log(admin, logMsg);
                AuditLogger.log(VascoTokenService.class, LogTypes.SERVER_INFO_SYS, logMsg);
            } catch (NotFoundException e) {
                LOG.error(LogTypes.SERVER_INFO_SYS, "could not unassign token \"" + vascoToken + "\"", e);
                throw new TokenServiceException("VascoTokenManager: failed to unassign token " + vascoToken, e);
            } catch (PersisterException e) {
                LOG.error(LogTypes.SERVER_INFO_SYS, "could not delete token \"" + vascoToken + "\"", e);
                throw new TokenServiceException("VascoTokenManager: failed to delete token " + vascoToken, e);
            }
        } else {
            // A null token also ends up here and throws NullPointerException from getClass(),
            // because instanceof is false for null.
            throw new IllegalArgumentException("Expected token of type VascoToken, got " + token.getClass());
        }
    }

    /**
     * Notifies the token service that a user was deleted.
     * Unassigns the user from all tokens and, if the user is the last assignee, resets the token to its initial state.
     *
     * @param username the name of the user
     * @param plugindescription the name of the plugin that deleted the user, to be used in the log message
     *
     * @throws TokenServiceException Thrown if the retrieval of the token fails or if setting to the initial state fails.
     *
     * @see #removeSuccessiveToken(VascoToken)
     */
    @Override
    public void handleUserDeleted(String username, String plugindescription) throws TokenServiceException {
        // Each token is reloaded and unassigned separately, so a persister failure stops the loop
        // with earlier tokens already unassigned.
        for (VascoToken token : getTokensForUser(username)) {
            unassignTokenFromUser(token, username, plugindescription);
        }
    }

    /**
     * Converts a TokenBean to a VascoToken
     */
    public VascoToken convertToSpecificToken(TokenBean tokenBean) {
        Objects.requireNonNull(tokenBean);
        VascoToken vascoToken = new VascoToken(tokenBean);
        // Every converted token carries a wrapper bound to this service, so successor lookups go
        // through this instance.
        vascoToken.setSuccessiveTokenWrapper(new SuccessiveTokenWrapper(this));
        return vascoToken;
    }

    /**
     * Converts a collection of TokenBeans to VascoTokens.
     * Tokens of other types are not included in the result.
     */
    public List<VascoToken> convertToSpecificTokens(Collection<? extends TokenBean> tokens) {
        List<VascoToken> vascoTokens = new ArrayList<>();
        for (TokenBean token : tokens) {
            // The comparison is written constant-first, so a bean with a null type is skipped
            // instead of throwing.
            if (TOKEN_TYPE.equals(token.getType())) {
                vascoTokens.add(convertToSpecificToken(token));
            }
        }
        return vascoTokens;
    }

    private void unassignTokenFromUser(VascoToken vascoToken, String username, String plugindescription) throws TokenServiceException {
        try {
            // Reload the persisted state of the token before unassigning it.
            vascoToken = convertToSpecificToken(getTokenDataProvider().getPersistedToken(vascoToken.getDelegate()));
            getTokenDataProvider().unassign(vascoToken.getDelegate(), username);

            String logMsg = "Vasco token " + LogUtil.quote(vascoToken.getSerialId()) + " unassigned by " + plugindescription;
            UserTrailLogger.log(username, logMsg);
            AuditLogger.log(VascoTokenService.class, LogTypes.SERVER_INFO_SYS, logMsg);

            // We need to check whether the assignment list is empty, since the token might still be assigned to other
            // users!
            if (CollectionUtils.isEmpty(vascoToken.getAssignments())) {
                handleLastAssignmentDeleted(vascoToken);
            }
        } catch (PersisterException e) {
            LOG.error(LogTypes.SERVER_INFO_SYS, "could not unassign token \"" + vascoToken + "\"", e);
            throw new TokenServiceException("VascoTokenManager: failed to unassign token " + vascoToken, e);
        }
    }

    /**
     * This is reached only when the reloaded token had no assignments left.
     */
    private void handleLastAssignmentDeleted(VascoToken vascoToken) throws NotFoundException, PersisterException, TokenServiceException {
        String logMsg = "Setting the vascoToken " + vascoToken + " to its initial state after import.";
        AuditLogger.log(VascoTokenService.class, LogTypes.SERVER_INFO_SYS, logMsg);
        vascoToken.setToInitialState();
        // After the reset, the active flag follows the same setting as on import, so the token
        // behaves like a freshly imported one.
        vascoToken.setActive(enableImportedTokens);
        getTokenDataProvider().updateToken(vascoToken.getDelegate());

        // The reset token no longer has a valid predecessor relationship, so its successor's link
        // to it is cleared too.
        removeSuccessiveToken(vascoToken);
    }

    private void removeSuccessiveToken(VascoToken vascoToken) throws PersisterException, NotFoundException, TokenServiceException {
        VascoToken successiveToken = getSuccessiveToken(vascoToken);
        if (successiveToken != null) {
            getTokenDataProvider().setObsoletesToken(successiveToken.getDelegate(), null);
        }
    }

    /**
     * Gets the successive token of a token.
     * Only a single successive token per token is supported.
     *
     * @param token
     *            the token to get the successive token for
     * @return the successive token or <code>null</code> if no such token exists
     */
    public VascoToken getSuccessiveToken(VascoToken token) throws TokenServiceException {

        // The lookup finds tokens whose obsoletes-token is the given token. Zero matches gives
        // null, one gives that token, and more throws.
        Collection<VascoToken> successiveTokens = getTokens(new TokenFilter().filterObsoletesToken(token.getDelegate()));
        if (successiveTokens.isEmpty()) {
            return null;
        } else if (successiveTokens.size() == 1) {
            return successiveTokens.iterator().next();
        }
        String errorMessage = "Vasco Token Manager can only handle a single successive token, found: " + successiveTokens.size();
        LOG.error(LogTypes.SERVER_INFO_SYS, errorMessage);
        throw new TokenServiceException(errorMessage);
    }

    /**
     * Activates the given token. The token will be persisted in the TokenDataProvider.
     *
     * @param token
     *            the token to activate
     * @throws VascoException
     *             if the token may not be activated
     */
    public void activateToken(VascoToken token) throws VascoException {
        boolean mayBeActivated;
        try {
            mayBeActivated = mayBeActivated(token);
        } catch (TokenServiceException e) {
            throw new VascoException("Cannot activate token.", e);
        }

        if (mayBeActivated) {
            activateTokenInternal(token);
        } else {
            throw new VascoException("Cannot activate token: A user assigned to this token already has an active token. See log for details.");
        }
    }

    private void activateTokenInternal(VascoToken token) throws VascoException {
        token.setActive(true);
        try {
            getTokenDataProvider().updateToken(token.getDelegate());
            LOG.info(LogTypes.SERVER_INFO_SYS, "VascoTokenUtilities: Token " + token.getSerialId() + " activated.");
        } catch (PersisterException e) {
            String errorMessage = "VascoTokenUtilities: Error persisting token after activation. Token is not activated.";
            LOG.error(LogTypes.SERVER_INFO_SYS, errorMessage);
            throw new VascoException(errorMessage, e);
        }
    }

    /**
     * This checks whether the user holds an active token that does not obsolete another token,
     * i.e. a main rather than successor token.
     */
    private boolean hasActiveMainToken(String username) throws TokenServiceException {
        Collection<VascoToken> tokens = getTokens(
                new TokenFilter()
                        .filterUserForMultiassignmentTokens(username)
                        .filterActive(true)
                        .filterObsoletesOtherToken(false)
        );
        // Tokens without a serial id are not counted as an active main token.
        tokens.removeIf(vascoToken -> vascoToken.getSerialId() == null);
        return !tokens.isEmpty();
    }

    /**
     * Checks whether a token may be activated.
     * An already active token may always be activated. Otherwise, none of its assignees may have an active token,
     * except the single token that is made obsolete by the given token.
     *
     * @param token
     *            the new token that ought to be activated
     * @return {@code true} if and only if the given token may be activated
     */
    public boolean mayBeActivated(VascoToken token) throws TokenServiceException {
        // Active tokens return true without any lookup, so re-activating one never fails this
        // check.
        if (token.isActive()) {
            return true;
        }
        // A token with no assignments may always be activated, because the loop never runs.
        Collection<TokenAssignment> assignments = token.getAssignments();
        for (TokenAssignment assignment : assignments) {
            String username = assignment.getUser();
            // Tokens that obsolete another token are excluded, so an already-registered successor
            // does not count as the user's active token.
            Collection<VascoToken> activeTokens = getActiveNonSuccessorTokens(username);
            if (!activeTokens.isEmpty()) {
                if (activeTokens.size() == 1) {
                    VascoToken existingActiveToken = activeTokens.iterator().next();
                    // An existing active token is tolerated only if the new token obsoletes
                    // exactly that token. Example: the user's active token has id 7. A new token
                    // with obsoletesTokenId 7 passes, but null or 8 returns false.
                    if  (
                        (token.getObsoletesTokenId() == null)
                            || !token.getObsoletesTokenId().equals(existingActiveToken.getDelegate().getTokenId())
                    ) {
                        return false;
                    }
                } else {
                    // More than one active token per user breaks the one-active-token rule.
                    // Activation is refused rather than choosing which one to replace.
                    LOG.error(LogTypes.SERVER_INFO_SYS, "User " + username + " has " + activeTokens.size() + " active tokens. Yet, at most one active per user is allowed.");
                    return false;
                }
            }
        }
        return true;
    }

    public List<VascoToken> getAssignableTokensForAutoAssign(String username) throws TokenServiceException {
        Collection<VascoToken> availableTokens = getAvailableTokens(username);
        return getHardwareTokens(availableTokens);
    }

    private List<VascoToken> getHardwareTokens(Collection<VascoToken> tokens) {
        List<VascoToken> vascoTokens = new ArrayList<>();
        for (VascoToken token : tokens) {
            // Only tokens reporting isAssignedHWToken are offered for auto-assignment.
            if (token.isAssignedHWToken()) {
                vascoTokens.add(token);
            }
        }
        return vascoTokens;
    }

    /**
     * Get collection of unassigned digipass tokens available to the given user.
     */
    private Collection<VascoToken> getAvailableTokens(String username) throws TokenServiceException {
        // This field is set only through the builder or the all-args constructor. A service
        // created with the no-arg constructor always fails here.
        if (onlyActiveTokensAssignable == null) {
            throw new ViolationException("Unsupported usage of VascoTokenService: Field onlyActiveTokensAssignable not set (ALIAM-8760).");
        }

        final Boolean activeFilter;
        // Possible outcomes: the user has an active main token and the flag is true, giving an
        // empty list. Active token and flag false: only unassigned inactive tokens. No active
        // token and flag true: only unassigned active tokens. No active token and flag false: a
        // null activity filter.
        if (hasActiveMainToken(username)) {
            if (onlyActiveTokensAssignable) {
                // The user already has an active token, so no active token may be assigned.
                return Collections.emptyList();
            }
            activeFilter = false;
        } else {
            // With the flag false and no active main token, null is passed rather than false.
            // False is used only when the user already holds an active main token.
            activeFilter = onlyActiveTokensAssignable ? true : null;
        }

        return getTokens(new TokenFilter().filterAssigned(false).filterActive(activeFilter));
    }

    public Collection<VascoToken> getTokensForUser(String username) throws TokenServiceException {
        return getTokens(new TokenFilter().filterUserForMultiassignmentTokens(username));
    }

    private Collection<VascoToken> getActiveNonSuccessorTokens(String username) throws TokenServiceException {
        return getTokens(
            new TokenFilter()
                .filterActive(true)
                .filterAssigned(true)
                .filterUserForMultiassignmentTokens(username)
                .filterObsoletesOtherToken(false)
        );
    }

    /**
     * Get collection of all tokens matching a given filter
     *
     * @param filter additional filter
     * @return a collection of matching tokens
     * @throws TokenServiceException
     *             if there is a problem retrieving the token
     */
    public Collection<VascoToken> getTokens(TokenFilter filter) throws TokenServiceException {
        // Every query is narrowed to response-only tokens, whatever filter the caller passes.
        TokenFilter vascoFilter = VascoToken.getAuthenticationModeFilter(filter, VascoToken.AuthenticationMode.RESPONSE_ONLY);
        try {
            // Beans of other token types are dropped here, so the result can be smaller than what
            // the provider returned.
            return convertToSpecificTokens(getTokenDataProvider().get(vascoFilter));
        } catch (PersisterException e) {
            String errorMessage = "Error while retrieving the tokens from the TokenDataProvider";
            LOG.error(LogTypes.SERVER_INFO_SYS, errorMessage);
            throw new TokenServiceException(errorMessage, e);
        }
    }

}
