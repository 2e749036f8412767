package com.taldezo.iam.admin.application.service.token.oathotp;

import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetter;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetterOrder;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.token.exception.TokenCountLimitException;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;

import java.util.Optional;

/**
 * Administrator operations on a user's OATH OTP token, shared by the TOTP and HOTP variants. A
 * user has at most one such token here. hasToken stays true even when the secret is hidden from
 * the caller. getTokenType takes no user, so it reports the configuration rather than a property
 * of any token.
 */
public interface OathOtpTokenService {

    /**
     * Registers a new OATH OTP token.
     *
     * @param userId User id.
     * @return OathOtpToken admin token.
     * @throws TokenCountLimitException Thrown if the token count limit has been reached.
     */
    OathOtpToken createToken(UserId userId) throws TokenCountLimitException;

    /**
     * @param userId User id.
     * @return The OATH OTP token of the given user, or an empty Optional if there is none.
     */
    Optional<OathOtpToken> retrieveToken(UserId userId);

    /**
     * Removes the OATH OTP credential of the given user if one exists.
     *
     * @param userId User id.
     * @return True if the OATH OTP credential existed before deleting it.
     */
    boolean deleteToken(UserId userId);

    /**
     * Returns true if the given user has a OATH OTP token.
     */
    boolean hasToken(UserId userId);

    /**
     * Returns true if the OATH OTP credential is available for administration.
     *
     * @param userId User id
     * @return True if the OATH OTP credential is available for administration.
     */
    boolean isAvailableForAdministration(UserId userId);

    /**
     * Returns an Object representing the current activation letter of the given user.
     * If the user has no activation letter, an empty Optional is returned.
     *
     * @param userId User id.
     * @return OathOtpActivationLetter.
     */
    Optional<OathOtpActivationLetter> getActivationLetter(UserId userId);

    /**
     * Returns an Object representing the current activation letter order of the given user.
     * An {@code EntityNotFoundException} is thrown if the user has no token.
     *
     * @param userId User id.
     * @return OathOtpActivationLetterOrder.
     */
    OathOtpActivationLetterOrder getActivationLetterOrder(UserId userId);

    /**
     * Orders a new activation letter for the current activation code.
     *
     * <p>An {@code EntityNotFoundException} is thrown if the user
     * has no OATH OTP token.
     *
     * @param userId User id.
     */
    void orderActivationLetter(UserId userId);

    /**
     * Cancels the activation letter order for the current activation code.
     *
     * <p>An {@code EntityNotFoundException} is thrown if the user
     * has no OATH OTP token.
     *
     * @param userId User id.
     */
    void unorderActivationLetter(UserId userId);

    /**
     * Returns whether the OATH OTP token is time based or event based.
     */
    OathOtpTokenType getTokenType();

    /**
     * Picked from the configured time-based flag: TIME_BASED when it is set, otherwise
     * EVENT_BASED.
     */
    enum OathOtpTokenType {
        TIME_BASED, EVENT_BASED
    }

}
