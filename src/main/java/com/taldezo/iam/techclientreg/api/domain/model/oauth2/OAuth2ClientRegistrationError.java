/*
 * Holds an OAuth2 client registration error code and an optional description as step result data,
 * and converts it to and from MapifiedValues. mapify stores the enum constant name and demapify
 * reads it back with valueOf, so the two must stay symmetric. The lowercase wire value is used
 * only when the HTTP error response is built.
 */
package com.taldezo.iam.techclientreg.api.domain.model.oauth2;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor
@SuppressFBWarnings(justification = "generated code")
public class OAuth2ClientRegistrationError implements StepResultData {

    private static final String ERROR_CODE_KEY = "errorCode";

    private static final String DESCRIPTION_KEY = "description";

    /**
     * Each constant carries the lowercase string sent to clients; for example,
     * INVALID_REDIRECT_URI carries invalid_redirect_uri.
     */
    public enum ErrorValue {

        INVALID_REDIRECT_URI("invalid_redirect_uri"),

        INVALID_CLIENT_METADATA("invalid_client_metadata"),

        INVALID_SOFTWARE_STATEMENT("invalid_software_statement"),
        UNAPPROVED_SOFTWARE_STATEMENT("unapproved_software_statement");

        @Getter
        private final String value;

        ErrorValue(final String value) {
            this.value = value;
        }
    }

    /**
     * Lombok adds a null check here, so construction without a code throws NullPointerException.
     */
    @NonNull
    ErrorValue errorCode;

    String description;

    public static OAuth2ClientRegistrationError invalidClientMetadata(final String stepMessage) {
        return new OAuth2ClientRegistrationError(ErrorValue.INVALID_CLIENT_METADATA, stepMessage);
    }

    public static OAuth2ClientRegistrationError invalidRedirectUri(final String stepMessage) {
        return new OAuth2ClientRegistrationError(ErrorValue.INVALID_REDIRECT_URI, stepMessage);
    }

    @Override
    public MapifiedValues mapify() {
        final Map<String, Object> values = new HashMap<>();
        // Stores name(), such as INVALID_CLIENT_METADATA, to match valueOf in demapify. HashMap is
        // used because a null description would make Map.of throw.
        values.put(ERROR_CODE_KEY, errorCode.name());
        values.put(DESCRIPTION_KEY, description);
        return new MapifiedValues(values);
    }

    /**
     * A missing errorCode key makes valueOf throw NullPointerException, and an unknown name makes
     * it throw IllegalArgumentException.
     */
    public static OAuth2ClientRegistrationError demapify(final MapifiedValues values) {
        return new OAuth2ClientRegistrationError(
            ErrorValue.valueOf((String)values.get(ERROR_CODE_KEY)),
            (String)values.get(DESCRIPTION_KEY));
    }
}
