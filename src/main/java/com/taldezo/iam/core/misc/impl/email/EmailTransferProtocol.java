/*
 * Lists the two supported mail transfer protocols. Each constant carries a technical name, which
 * EmailSender puts into its mail property keys. Each also carries a display value, exposed through
 * a Lombok getter alongside the EnumPropertyTranslator interface.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Getter;

public enum EmailTransferProtocol implements EnumPropertyTranslator {
    SMTP("smtp", "SMTP"),
    SMTPS("smtps", "SMTPS (SMTP over TLS/SSL)");

    @Getter
    @SuppressWarnings("ImmutableEnumChecker")
    private final String technicalName;

    @Getter
    @SuppressWarnings("ImmutableEnumChecker")
    private final String displayValue;

    @SuppressFBWarnings(justification = "generated code")
    private EmailTransferProtocol(final String technicalName, final String displayValue) {
        this.technicalName = technicalName;
        this.displayValue = displayValue;
    }
}
