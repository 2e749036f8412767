package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpAssignment;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDeviceUserView;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpLetterOrder;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A service providing (re-)entry point to load, persist and delete VascoOTP {@link VascoToken VascoTokens}.
 */
public class VascoOtpPersistencyService {

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoOtpPersistencyService.class);

    private final TokenDataProvider tokenDataProvider;

    /**
     * Loads a token for the given device's ID.
     *
     * The token is identified by means of its serial ID, using the authentication mode filter for
     * {@link VascoToken.AuthenticationMode#RESPONSE_ONLY}.
     *
     * @param tokenId the device ID
     * @return the {@link TokenBean}, never {@code null}
     *
     * @throws EntityNotFoundException if the token was not found
     * @throws EntityNotUniqueException if the token is not unique, more than one token was found
     */
    public TokenBean loadToken(VascoOtpDeviceId tokenId) {
        try {
            // Only tokens in RESPONSE_ONLY authentication mode are searched. A token with this
            // serial in another mode is reported as not found.
            List<TokenBean> token = tokenDataProvider
                    .get(VascoToken
                            .getAuthenticationModeFilter(VascoToken.AuthenticationMode.RESPONSE_ONLY)
                            .filterSerialId(tokenId.asString()));

            if (token.isEmpty()) {
                throw new EntityNotFoundException("Vasco token with ID " + tokenId + " not found");
            } else if (token.size() > 1) {
                throw new EntityNotUniqueException("Vasco token with ID " + tokenId + " not unique");
            } else {
                return token.getFirst();
            }
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    /**
     * Physically deletes the device.
     * <p>
     * If needed for back tracing, tokens should be deactivated instead of using this method. In addition a back link to
     * the original token must be set for the successive token, so that back tracking remains possible.
     * <p>
     * All obsoletesToken links to that token will be removed automatically!!
     *
     * @param deviceId The device's ID, must not be {@code null}. After calling this method, the device no longer
     *            exists.
     */
    public void deleteDevice(VascoOtpDeviceId deviceId) {
        TokenBean token = loadToken(deviceId);
        // Links are cleared before the token is removed, so no token keeps an obsoletes ID
        // pointing at a deleted token. Each cleared link is persisted on its own, so if
        // removeToken then fails, the links stay cleared.
        removeObsoletesLinks(token);
        try {
            tokenDataProvider.removeToken(token);
        } catch (NotFoundException e) {
            throw new EntityNotFoundException("Couldn't find token with ID " + token.getTokenId());
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    private void removeObsoletesLinks(TokenBean token) {
        try {
            List<TokenBean> tokens = tokenDataProvider.get(new TokenDataProvider.TokenFilter()
                    .filterObsoletesToken(token));
            // Each referencing token is updated separately. A failure part-way leaves the earlier
            // tokens already unlinked.
            for (TokenBean t : tokens) {
                // t obsoletes the given token: clear its obsoletesTokenId
                t.setObsoletesTokenId(null);
                this.updateToken(t);
                LOG.info("Removed obsoletes link of token with ID " + t.getTokenId());
            }
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    /**
     * Assigns a token to a user
     *
     * @param token the token to assign
     * @param user the user to receive the token
     * @param assignedBy the user who assigns the token
     */
    public void assign(TokenBean token, String user, String assignedBy) {
        try {
            tokenDataProvider.assign(token, user, assignedBy);
        } catch (NotFoundException e) {
            throw new EntityNotFoundException("Couldn't find token with ID " + token.getTokenId());
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    private void unassign(TokenBean token, String user) {
        try {
            tokenDataProvider.unassign(token, user);
        } catch (NotFoundException e) {
            throw new EntityNotFoundException("Couldn't find token with ID " + token.getTokenId());
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    /**
     * Updates a token in the repository.
     *
     * @param token the token to update.
     */
    public void updateToken(TokenBean token) {
        try {
            tokenDataProvider.updateToken(token);
        } catch (NotFoundException e) {
            throw new EntityNotFoundException("Couldn't find token with ID " + token.getTokenId());
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    /**
     * Persists changes of the device and the corresponding tokens
     * <p>
     * Optionally assigns tokens to users and updates validity range and activation status
     *
     * @param device the device to persist
     */
    public void saveDevice(VascoOtpDevice device) {
        TokenBean token = loadToken(device.getDeviceId());
        // Enabled state and validity are only set on the bean and written in one update, before
        // the assignment changes that reuse the same bean.
        updateEnabled(device, token);
        updateValidity(device, token);
        updateToken(token);

        persistAssignments(device, token);
    }

    private void persistAssignments(VascoOtpDevice device, TokenBean token) {
        // Missing assignments are created first. Assignment info is then applied for every user
        // the device lists, whether that user is new or existing.
        for (VascoOtpAssignment ass : device.getAssignedUsers()) {
            TokenAssignment tokenAss = token.getAssignmentForUser(ass.getUserId());
            if (tokenAss == null) {
                assign(token, ass.getUserId(), ass.getAssignedBy());
            }
            updateAssignmentInfo(ass, token);
        }
        Set<String> assignedUsers = device
                .getAssignedUsers()
                .stream()
                .map(VascoOtpAssignment::getUserId)
                .collect(Collectors.toSet());
        // The loop runs over a copy, so unassign changing the token's assignment list does not
        // disturb the iteration. If the device lists no users, every assignment is removed.
        for (TokenAssignment tokenAss : Lists.newArrayList(token.getAssignments())) {
            if (!assignedUsers.contains(tokenAss.getUser())) {
                unassign(token, tokenAss.getUser());
            }
        }
    }

    private void updateAssignmentInfo(VascoOtpAssignment ass, TokenBean token) {
        TokenAssignment tokenAssignment = token.getAssignmentForUser(ass.getUserId());
        // Only present values overwrite stored ones, so an empty comment or empty info never
        // clears existing text. The token is written only when at least one of the two is given.
        if ((ass.hasAdditionalInfo() || ass.hasComment())) {
            ass.getAdditionalInfo().ifPresent(tokenAssignment::setAdditionalInformation);
            ass.getComment().ifPresent(tokenAssignment::setComment);
            updateToken(token);
        }
    }

    private void updateValidity(VascoOtpDevice device, TokenBean token) {
        // An absent bound is passed to DateRange as null.
        token.setValidityRange(new DateRange(device.getValidFrom().orElse(null), device.getValidTo().orElse(null)));
    }

    private void updateEnabled(VascoOtpDevice device, TokenBean token) {
        // The activation date is set only when the token was never activated, so re-enabling keeps
        // the first date. Disabling leaves the date unchanged.
        if (device.isEnabled() && !token.isActive()) {
            token.setActive(true);
            if (token.getActivationDate() == null) {
                token.setActivationDate(new Date());
            }
        } else if (!device.isEnabled() && token.isActive()) {
            token.setActive(false);
        }
    }

    /**
     * Saves all modifications of the user view
     *
     * @param userView the user view to store
     */
    public void saveUserView(VascoOtpDeviceUserView userView) {
        // saveDevice runs first, so the assignments it creates or removes are persisted before the
        // letter order and the links are reloaded and changed.
        saveDevice(userView.getDevice());

        // Skipped when the view no longer assigns its own user. In that case saveDevice has
        // removed the assignment, and updateLetterOrder would find no assignment to act on.
        if (userView.isAssignedTo(userView.getUserId())) {
            updateLetterOrder(userView);
        }
        updatePreviousNext(userView);
    }

    private void updateLetterOrder(VascoOtpDeviceUserView userView) {
        // The token is reloaded to see the state written by saveDevice, including any newly
        // created assignment.
        TokenBean token = loadToken(userView.getDeviceId());
        Optional<VascoOtpLetterOrder> letterOrder = userView.getLetterOrder();
        TokenAssignment tokenAss = token.getAssignmentForUser(userView.getUserId());
        // Only the switch between no order and an order is written. An existing order is never
        // replaced by a new orderer or date.
        if (letterOrder.isPresent() && !tokenAss.isOrderNew()) {
            //add order
            tokenAss.orderNew(letterOrder.get().getOrderedBy(), letterOrder.get().getOrderDate());
            this.updateToken(token);
        } else if (letterOrder.isEmpty() && tokenAss.isOrderNew()) {
            tokenAss.cancelOrderNew();
            this.updateToken(token);
        }
    }

    private Optional<VascoOtpDeviceId> deviceId(Optional<TokenBean> token) {
        return token.map(TokenBean::getSerialId).map(VascoOtpDeviceId::new);
    }

    private void updatePreviousNext(VascoOtpDeviceUserView userView) {
        TokenBean token = loadToken(userView.getDeviceId());
        // A predecessor the user is not assigned to counts as none. Setting a previous device
        // therefore overwrites a link the user cannot see.
        Optional<TokenBean> oldPrevious = loadPreviousToken(userView.getUserId(), token);
        if (!userView.getPreviousDeviceId().equals(deviceId(oldPrevious))) {
            Optional<TokenBean> newPrevious = userView.getPreviousDeviceId().map(this::loadToken);
            // An empty previous device clears the link.
            token.setObsoletesTokenId(newPrevious.map(TokenBean::getTokenId).orElse(null));
            this.updateToken(token);
        }

        // The next token is found through its reverse link, limited to RESPONSE_ONLY tokens of
        // this user. If several tokens match, the first one found is taken.
        Optional<TokenBean> oldNext = loadNextToken(userView.getUserId(), token);
        if (!userView.getNextDeviceId().equals(deviceId(oldNext))) {
            // The old next token is unlinked before the new one is linked. If the new next is
            // empty, this token ends up with no successor.
            if (oldNext.isPresent()) {
                // the old next token no longer obsoletes this token
                oldNext.get().setObsoletesTokenId(null);
                this.updateToken(oldNext.get());
            }
            if (userView.getNextDeviceId().isPresent()) {
                TokenBean newNext = loadToken(userView.getNextDeviceId().get());
                newNext.setObsoletesTokenId(token.getTokenId());
                this.updateToken(newNext);
            }
        }
    }

    private Optional<TokenBean> loadNextToken(String userId, TokenBean token) {
        try {
            return tokenDataProvider
                    .get(VascoToken
                            .getAuthenticationModeFilter(VascoToken.AuthenticationMode.RESPONSE_ONLY)
                            .filterObsoletesToken(token)
                            .filterUserForMultiassignmentTokens(userId))
                    .stream()
                    .findFirst();
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    private Optional<TokenBean> loadPreviousToken(String userId, TokenBean token) {
        if (token.getObsoletesTokenId() == null) {
            return Optional.empty();
        }

        try {
            // A null result and NotFoundException are both treated as having no predecessor. Only
            // other persister failures are thrown.
            TokenBean previous = tokenDataProvider.getToken(token.getObsoletesTokenId());
            if (previous == null || previous.getAssignmentForUser(userId) == null) {
                return Optional.empty();
            }

            return Optional.of(previous);
        } catch (NotFoundException e) {
            //NOSONAR it's safe to return empty()
            LOG.debug("Failed to load successive token " + token.getObsoletesTokenId() + " for token "
                    + token.getTokenId());
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }

        return Optional.empty();
    }

    @SuppressFBWarnings(justification = "generated code")
    public VascoOtpPersistencyService(TokenDataProvider tokenDataProvider) {
        this.tokenDataProvider = tokenDataProvider;
    }
}
