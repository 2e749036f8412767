/*
 * Stores activation letters, each holding an account's activation code. Letters can be looked up
 * by account or by their own id, inserted, and deleted by id.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetterId;

import java.util.List;
import java.util.Optional;

public interface Airlock2FAActivationLetterRepository {

    /**
     * An account can have several letters, so this overload returns a list. The lookup by letter
     * id below returns an Optional.
     */
    List<LocalAirlock2FAActivationLetter> findBy(Airlock2FAAccountId accountId);

    Optional<LocalAirlock2FAActivationLetter> findBy(Airlock2FAActivationLetterId letterId);

    /**
     * Callers should keep the returned letter instead of the argument, since the repository hands
     * back its own instance.
     */
    LocalAirlock2FAActivationLetter insert(LocalAirlock2FAActivationLetter letter);

    void delete(Airlock2FAActivationLetterId letterId);
}
