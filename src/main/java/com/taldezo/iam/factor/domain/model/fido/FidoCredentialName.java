/*
 * Normalizes a user-supplied FIDO credential name with the PRECIS case-preserving username
 * profile, then truncates it to 100 characters. Input the profile rejects does not fail
 * construction; the name becomes the default "-" instead. The Optional factory also falls back to
 * "-" when no provider is present or its value is blank.
 */
package com.taldezo.iam.factor.domain.model.fido;

import static rocks.xmpp.precis.PrecisProfiles.USERNAME_CASE_PRESERVED;

import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
public final class FidoCredentialName {

    private static final ELogger LOG = ELoggerFactory.getLogger(FidoCredentialName.class);

    private static final int MAXIMAL_LENGTH = 100;

    public static final String DEFAULT_CREDENTIAL_NAME = "-";

    @NonNull
    @Getter
    private final String name;

    /**
     * If enforce throws IllegalArgumentException, normalizedName stays null and the finally block
     * substitutes the default. Truncation runs after normalization, so the limit applies to the
     * normalized text; a valid 150-character name keeps its first 100 characters.
     */
    private FidoCredentialName(@NonNull final String name) {
        String normalizedName = null;
        try {
            normalizedName = USERNAME_CASE_PRESERVED.enforce(name);
            normalizedName = StringUtils.truncate(normalizedName, MAXIMAL_LENGTH);
        } catch (IllegalArgumentException e) {
            LOG.debug(String.format("The string '%s' is not a valid FIDO credential name. Replacing invalid value with '%s'. Cause: '%s'",
                    name, DEFAULT_CREDENTIAL_NAME, e.getCause()));
        } finally {
            // Placed in finally so the final field is assigned on both the success and the failure
            // path.
            this.name = Optional.ofNullable(normalizedName).orElse(DEFAULT_CREDENTIAL_NAME);
        }
    }

    public static FidoCredentialName credentialName(final String name) {
        return new FidoCredentialName(name);
    }

    public static FidoCredentialName emptyCredentialName() {
        return credentialName(DEFAULT_CREDENTIAL_NAME);
    }

    /**
     * A blank value, such as "   ", goes straight to the default without being passed through the
     * PRECIS profile.
     */
    public static FidoCredentialName credentialName(final Optional<ValueProvider<String>> nameProvider) {
        return nameProvider.map(ValueProvider::getValue)
            .filter(StringUtils::isNotBlank)
            .map(FidoCredentialName::credentialName)
            .orElse(emptyCredentialName());
    }

    /**
     * Unlike FidoChallenge, this returns the actual normalized name rather than a mask.
     */
    @SuppressWarnings({"TsDeclareReturnTypeInspection"})
    @Override
    public String toString() {
        return getName();
    }

}
