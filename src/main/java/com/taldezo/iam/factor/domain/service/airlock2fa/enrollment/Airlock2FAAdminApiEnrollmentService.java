/*
 * Operations for starting, reading and removing Airlock 2FA enrollments, keyed by activation code.
 * Starting an enrollment, either for a new user or for an existing account, returns the QR code
 * URL, activation code and account id together. The activation code from that answer is the key
 * that getEnrollment and deleteEnrollment take.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.enrollment;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollment;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;

import java.util.Optional;

import lombok.Value;

public interface Airlock2FAAdminApiEnrollmentService {

    /**
     * The display name may be empty, matching what an Airlock2FAAccountDisplayNameProvider
     * returns.
     */
    StartEnrollmentAnswer startEnrollmentForNewUser(Optional<Airlock2FAAccountDisplayName> accountDisplayName,
                                                    Airlock2FAActivationSettings activationSettings);

    StartEnrollmentAnswer startEnrollmentForExistingAccount(Airlock2FAAccountId accountId,
                                                            Airlock2FAActivationSettings activationSettings);

    Optional<Airlock2FAEnrollment> getEnrollment(Airlock2FAActivationCode activationCode);

    void deleteEnrollment(Airlock2FAActivationCode activationCode);

    @Value
    class StartEnrollmentAnswer {
        Airlock2FAQrCodeUrl activationQrCodeUrl;
        Airlock2FAActivationCode activationCode;
        Airlock2FAAccountId accountId;
    }
}
