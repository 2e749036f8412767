/*
 * Validates a CAPTCHA answer by POSTing the secret and answer as form fields to the configured
 * path through a JerseyRestClient, then turning the parsed response into a ValidationResult. A
 * success flag gives a valid result. Otherwise each error code is either collected as a
 * SOLUTION_INVALID error, when it blames the answer, or aborts with a FailureException, when it
 * blames the secret or is unknown.
 */
package com.taldezo.iam.login.infrastructure.captcha;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.common.infrastructure.restclient.JerseyRestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.flow.shared.api.domain.model.captcha.CaptchaValidationError;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaValidationResponse;
import com.taldezo.iam.flow.shared.domain.service.captcha.CaptchaValidationService;

import jakarta.ws.rs.client.Entity;

import java.util.ArrayList;
import java.util.List;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;

/**
 * Validates CAPTCHA answers against an external verification endpoint.
 */
public class CaptchaValidationServiceImpl implements CaptchaValidationService {

    private final JerseyRestClient restClient;
    private final String path;

    public CaptchaValidationServiceImpl(JerseyRestClient restClient, String path) {
        this.path = path;
        this.restClient = restClient;
    }

    @Override
    public ValidationResult validateToken(String secretKey, String answer) {
        CaptchaValidationResponse validationResponse = restClient.read(
                createRequest(secretKey, answer),
                response -> response.readEntity(CaptchaValidationResponse.class));

        return interpretResult(validationResponse);
    }

    private ValidationResult interpretResult(CaptchaValidationResponse response) {
        if (response.isSuccess()) {
            return ValidationResult.valid();
        } else {
            List<ValidatorError> errors = new ArrayList<>();
            // A failed response with null error codes skips the loop and still ends up invalid
            // through the fallback below.
            if (response.getErrorCodes() != null) {
            for (String error : response.getErrorCodes()) {
                switch (error) {
                    // Answer-related codes are collected rather than thrown, so each such code
                    // adds one SOLUTION_INVALID error, e.g. two codes give two errors.
                    case "missing-input-response":
                    case "invalid-input-response":
                    case "not-using-dummy-passcode":
                    case "timeout-or-duplicate":
                    case "invalid-or-already-seen-response":
                        errors.add(ValidatorError.validatorError(CaptchaValidationError.SOLUTION_INVALID));
                        break;

                    // Secret problems throw instead of returning invalid, so the caller never
                    // mistakes a configuration fault for a wrong answer.
                    case "missing-input-secret":
                    case "invalid-input-secret":
                    case "not-using-dummy-secret":
                        throw new FailureException(
                                "CAPTCHA could not be verified, because the secret was not present or not valid: "
                                        + error);

                    // Any unrecognised code also throws, even when answer-related codes earlier in
                    // the list were already collected.
                    default:
                        throw new FailureException("CAPTCHA could not be verified: " + error);
                }
            }
            }

            // Guarantees an unsuccessful response never yields an invalid result without errors,
            // e.g. success false with an empty code list still gives one SOLUTION_INVALID.
            if (errors.isEmpty()) {
                errors.add(ValidatorError.validatorError(CaptchaValidationError.SOLUTION_INVALID));
            }
            return ValidationResult.invalid(errors);
        }
    }

    private RestRequest createRequest(String secretKey, String answer) {
        // The secret and answer are sent form-encoded under the field names secret and response.
        var body = new MultivaluedStringMap();
        body.add("secret", secretKey);
        body.add("response", answer);

        return RestRequest.builder()
                .method(RestRequest.RestRequestMethod.POST)
                .path(path)
                .body(Entity.form(body))
                .build();
    }
}
