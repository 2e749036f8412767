package com.taldezo.iam.flow.shared.domain.service.otp;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * An implementation for the {@link OtpHistoryService} that uses a {@link StateRepository} internally.
 */
public final class OtpHistoryServiceImpl implements OtpHistoryService {

    /**
     * Marks remembered-OTP entries as their own type within the state repository.
     */
    private static final StateRepositoryKey.StateEntryType ENTRY_TYPE = () -> "remembered-otp";

    private final Provider<OtpHistoryServiceSettings> settings;
    private final Provider<StateRepository> stateRepository;

    @Inject
    public OtpHistoryServiceImpl(final Provider<OtpHistoryServiceSettings> settings,
                                 final Provider<StateRepository> stateRepository) {
        this.settings = settings;
        this.stateRepository = stateRepository;
    }

    @Override
    public boolean otpAlreadyUsed(final UserId userId,
                                  final UnverifiedOtp unverifiedOtp) {
        // Any stored entry counts as used, whatever its value. Once the entry times out, the OTP
        // counts as unused again.
        return stateRepository.get()
                .find(key(userId, unverifiedOtp))
                .value()
                .isPresent();
    }

    @Override
    public void rememberUsedOtp(final UserId userId,
                                final UnverifiedOtp unverifiedOtp) {
        // Only the entry's presence matters; the value "used" is never read. The entry expires
        // after the configured rememberDuration.
        stateRepository.get().insert(key(userId, unverifiedOtp),
                "used",
                StateTimeout.timeoutWithLifetime(settings.get().rememberDuration()));
    }

    private static StateRepositoryKey key(final UserId userId,
                                          final UnverifiedOtp unverifiedOtp) {
        // The key is the user ID, ":" and the OTP's SHA-256 hex digest, so the same OTP is tracked
        // separately for each user and the raw OTP never appears in the key.
        return new StateRepositoryKey(userId.getValue() + ":" + DigestUtils.sha256Hex(unverifiedOtp.rawValue()),
                ENTRY_TYPE);
    }

    public record OtpHistoryServiceSettings(Duration rememberDuration) {
        private static final Duration WINDOW_DURATION = Duration.ofMinutes(1);
        private static final Duration EXTRA_DURATION = Duration.ofMinutes(2);

        /**
         * Creates settings from the current TOTP window size.
         *
         * @param numWindows how many windows around the current time are generally accepted
         * @return new TOTP history settings
         */
        public static OtpHistoryServiceSettings settingsForWindowSize(final int numWindows) {
            // For example, 3 windows gives 3 × 1 min + 2 min = 5 minutes. Zero windows still gives
            // 2 minutes.
            return new OtpHistoryServiceSettings(WINDOW_DURATION.multipliedBy(numWindows).plus(EXTRA_DURATION));
        }
    }

}
