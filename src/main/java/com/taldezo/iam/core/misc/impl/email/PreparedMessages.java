/*
 * Carries the result of building one mail: the message to send plus, when encryption left some
 * recipients without a certificate, a separate error message for them.
 */
package com.taldezo.iam.core.misc.impl.email;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.mail.internet.MimeMessage;

import java.util.Optional;

public class PreparedMessages {
    private final MimeMessage mainMessage;
    /**
     * Empty unless the two-argument constructor was used, which MimeMessageExtractor does only
     * when an error mail was generated.
     */
    private final Optional<MimeMessage> errorMessage;

    PreparedMessages(MimeMessage mainMessage) {
        this.mainMessage = mainMessage;
        this.errorMessage = Optional.empty();
    }

    PreparedMessages(MimeMessage mainMessage, MimeMessage errorMessage) {
        this.mainMessage = mainMessage;
        this.errorMessage = Optional.of(errorMessage);
    }

    @SuppressFBWarnings(justification = "generated code")
    public MimeMessage getMainMessage() {
        return mainMessage;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Optional<MimeMessage> getErrorMessage() {
        return errorMessage;
    }
}
