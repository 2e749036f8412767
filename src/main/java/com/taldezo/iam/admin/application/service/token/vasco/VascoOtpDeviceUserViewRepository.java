package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpAssignment;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDeviceUserView;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpLetterOrder;
import com.taldezo.iam.admin.infrastructure.exception.VascoOtpValidationHelper;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.tokenservice.TokenServiceException;
import com.taldezo.iam.core.misc.tokenservice.VascoTokenService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class provides {@link VascoOtpDeviceUserView} of all available user device.
 *
 * Facade over persistency and business logic to load the requested {@link VascoOtpDeviceUserView}.
 */
public class VascoOtpDeviceUserViewRepository {

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoOtpDeviceUserViewRepository.class);

    /**
     * Sort order: enabled devices come first, because negating isEnabled makes them compare as
     * false, which sorts before true. Next come devices with no previous device, ahead of those
     * that replace one. Ties are broken by device ID.
     */
    private static final Comparator<VascoOtpDeviceUserView> DEVICE_ORDER = Comparator
            .comparing((VascoOtpDeviceUserView x) -> !x.isEnabled())
            .thenComparing(x -> x.getPreviousDeviceId().isPresent())
            .thenComparing(VascoOtpDeviceUserView::getDeviceId);

    private final VascoTokenService servicePlugin;
    private final VascoOtpPersistencyService persistencyService;
    private final VascoOtpDeviceFactory deviceFactory;
    private final CurrentAdministrator admin;

    @Inject
    @Builder
    public VascoOtpDeviceUserViewRepository(VascoTokenService servicePlugin,
            VascoOtpPersistencyService persistencyService, VascoOtpDeviceFactory deviceFactory,
            CurrentAdministrator admin) {
        this.servicePlugin = servicePlugin;
        this.persistencyService = persistencyService;
        this.deviceFactory = deviceFactory;
        this.admin = admin;
    }

    /**
     * Creates a pre-filled list of all available devices for a user
     * <p>
     * The {@link VascoOtpDeviceUserView} contains only data related to the user.
     *
     * @param userId the user id
     * @return
     *         the list of pre-filled devices
     */
    public List<VascoOtpDeviceUserView> getAllDevicesForUser(String userId) {
        // Placeholder tokens are dropped before conversion. Conversion throws if the user has no
        // assignment, so every token returned for the user must carry an assignment for that same
        // user.
        return getTokensForUser(userId)
                .stream()
                .filter(t -> !t.isPlaceHolderToken())
                .map(t -> convertUserSpecific(t, userId))
                .sorted(DEVICE_ORDER)
                .collect(Collectors.toList());
    }

    /**
     * Deletes all placeholder tokens for the user.
     *
     * @param userId the user id
     */
    public void deletePlaceHolderToken(String userId) {
        // Each deletion is recorded under the current administrator's name. A failure on one
        // placeholder stops the loop and leaves the remaining placeholders in place.
        getTokensForUser(userId)
                .stream()
                .filter(VascoToken::isPlaceHolderToken)
                .forEach(this::deleteToken);
    }

    /**
     * Loads a {@link VascoOtpDeviceUserView} by means of its identifying user and device ID.
     * <p>
     * Use this instead of {@link #getAllDevicesForUser(String)} if only a single {@link VascoOtpDeviceUserView} is
     * needed since only one token/device needs to be loaded.
     * <p>
     * The nextID is looked up by
     * <ul>
     * <li>Loading the successive token</li>
     * <li>Check if the user is assigned to the successive token</li>
     * </ul>
     * <p>
     *
     * @param userId the user id
     * @param deviceId the device id
     * @return the device user view
     */
    public VascoOtpDeviceUserView getUserDeviceById(String userId, VascoOtpDeviceId deviceId) {
        // Unlike findUserDeviceById, a device not assigned to the user is reported as a
        // ViolationException, not as an empty result.
        return findUserDeviceById(userId, deviceId)
                .orElseThrow(() -> new ViolationException(
                        "Vasco OTP device " + deviceId + " is not assigned to user " + LogUtil.quote(userId)));

    }

    /**
     * Finds a {@link VascoOtpDeviceUserView} by means of its identifying user and device ID.
     * <p>
     * use this instead of {@link #getAllDevicesForUser(String)} if only a single {@link VascoOtpDeviceUserView} is
     * needed since only one token/device needs to be loaded.
     * <p>
     * The nextID is looked up by
     * <ul>
     * <li>Loading the successive token</li>
     * <li>Check if the user is assigned to the successive token</li>
     * </ul>
     *
     * @param userId the user id
     * @param deviceId the device id
     * @return an optional containing the user view. Empty, if the device with the given id is not assigned to the user.
     */
    public Optional<VascoOtpDeviceUserView> findUserDeviceById(String userId, VascoOtpDeviceId deviceId) {
        // loadToken throws if the serial matches no token or several tokens. A missing device is
        // therefore an exception here, and only a missing assignment yields an empty Optional.
        TokenBean token = persistencyService.loadToken(deviceId);

        // Checking the assignment on the raw bean first means the not-assigned exception in
        // convertUserSpecific cannot be reached from this path.
        if (token.getAssignmentForUser(userId) == null) {
            LOG.debug("Vasco OTP device " + deviceId + " is not assigned to user " + LogUtil.quote(userId));
            return Optional.empty();
        }

        return Optional.of(convertUserSpecific(servicePlugin.convertToSpecificToken(token), userId));
    }

    /**
     * Persists changes of the user view
     *
     * @param userView the user view
     */
    public void saveUserView(VascoOtpDeviceUserView userView) {
        persistencyService.saveUserView(userView);
    }

    /**
     * The checked TokenServiceException is wrapped as an unchecked FailureException, so these
     * helpers can be called from stream lambdas.
     */
    private Collection<VascoToken> getTokensForUser(String userId) {
        try {
            return this.servicePlugin.getTokensForUser(userId);
        } catch (TokenServiceException e) {
            throw new FailureException(e);
        }
    }

    private void deleteToken(VascoToken token) {
        try {
            this.servicePlugin.deleteToken(token, admin.getName());
        } catch (TokenServiceException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Precondition: the token has an assignment for userId. Otherwise a not-assigned validation
     * exception is thrown.
     */
    private VascoOtpDeviceUserView convertUserSpecific(VascoToken token, String userId) {
        TokenAssignment assignment = token.getAssignmentForUser(userId);
        if (assignment == null) {
            throw VascoOtpValidationHelper
                    .deviceNotAssignedToUserException(userId, VascoOtpDeviceId.vascoOtpDeviceId(token.getSerialId()));
        }

        VascoOtpDevice device = deviceFactory.convert(token);

        // The identity is built from the device ID alone, so views of the same device for
        // different users get the same identity. A letter order is present only while the
        // assignment has a pending new order.
        return VascoOtpDeviceUserView
                .builder()
                .identity(DefaultStringIdentity.identity(device.getDeviceId().asString(), VascoOtpDeviceUserView.class))
                .device(device)
                .nextDeviceId(findNextDeviceId(token, userId))
                .previousDeviceId(findPreviousDeviceId(token, userId))
                .trackingId(Optional.ofNullable(token.getTrackingId()))
                .assignment(convert(assignment))
                .letterOrder(assignment.isOrderNew()
                        ? Optional.of(new VascoOtpLetterOrder(assignment.getOrderNewUser(), assignment.getOrderNewDate()))
                        : Optional.empty())
                .build();
    }

    /**
     * Looks up the follow up token
     * <p>
     * Look up by
     * <ul>
     * <li>Loading the successive token</li>
     * <li>Check if the user is assigned to the successive token</li>
     * </ul>
     *
     * @param token the token
     * @param userId the user id
     */
    private Optional<VascoOtpDeviceId> findNextDeviceId(VascoToken token, String userId) {

        // A successor counts as the next device only if the same user is assigned to it. A
        // successor held only by other users yields empty.
        Optional<VascoToken> successive = getSuccessiveToken(token);
        if (successive.isPresent() && successive.get().getAssignmentForUser(userId) != null) {
            return Optional.of(VascoOtpDeviceId.vascoOtpDeviceId(successive.get()));
        }

        return Optional.empty();
    }

    private Optional<VascoToken> getSuccessiveToken(VascoToken token) {
        try {
            // A null successor means there is none, and becomes an empty Optional.
            return Optional.ofNullable(token.getSuccessiveToken());
        } catch (TokenServiceException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Returns every user of the successor token, without checking who is assigned to the given
     * device. Returns an empty set when there is no successor. loadToken throws if the device
     * itself is missing or not unique.
     */
    public Set<String> getAllAssigneesOfNextDevice(VascoOtpDeviceId deviceId) {
        TokenBean token = persistencyService.loadToken(deviceId);

        Optional<VascoToken> successiveToken = getSuccessiveToken(servicePlugin.convertToSpecificToken(token));
        return successiveToken
                .map(vascoToken -> vascoToken
                        .getAssignments()
                        .stream()
                        .map(TokenAssignment::getUser)
                        .collect(Collectors.toSet()))
                .orElseGet(Collections::emptySet);
    }

    /**
     * Looks up the predecessor token
     * <p>
     * Look up by
     * <ul>
     * <li>Loading the predecessor token</li>
     * <li>Check if the user is assigned to the predecessor token</li>
     * </ul>
     *
     * @param token the token
     * @param userId the user id
     */
    private Optional<VascoOtpDeviceId> findPreviousDeviceId(VascoToken token, String userId) {
        // The obsoletes link points from this token to the token it replaced. No link means no
        // previous device.
        String obsoletesId = token.getObsoletesTokenId();
        if (obsoletesId == null) {
            return Optional.empty();
        }

        try {
            TokenBean previousToken = servicePlugin.getTokenDataProvider().getToken(obsoletesId);
            // The predecessor is reported only if it exists, is a VASCO token and is assigned to
            // the same user. Predecessors of any other type are ignored.
            if (previousToken != null
                    && KnownTokenTypes.VASCO.name().equals(previousToken.getType())
                    && previousToken.getAssignmentForUser(userId) != null) {
                return Optional.of(VascoOtpDeviceId.vascoOtpDeviceId(previousToken.getSerialId()));
            }
        } catch (PersisterException e) {
            // Persister failures become StoreFailureException here, while token-service failures
            // elsewhere become FailureException.
            throw new StoreFailureException(e);
        }
        return Optional.empty();
    }

    /**
     * A null additional information or comment becomes an empty Optional.
     */
    private VascoOtpAssignment convert(TokenAssignment assignment) {
        return VascoOtpAssignment
                .builder()
                .userId(assignment.getUser())
                .assignedBy(assignment.getAssignmentUser())
                .assignmentDate(assignment.getAssignmentDate())
                .additionalInfo(Optional.ofNullable(assignment.getAdditionalInformation()))
                .comment(Optional.ofNullable(assignment.getComment()))
                .build();

    }
}
