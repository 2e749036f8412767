/*
 * Holds the values of an SP-initiated SLO request (the SAML request parameter, HTTP method,
 * request URI and optional query string, relay state, signature algorithm and signature) and turns
 * them into a flat map and back. mapify writes each value under a fixed key, and demapify reads
 * the same keys back through the generated builder, so the two methods must stay in step.
 */
package com.taldezo.iam.saml2.domain.model.idp.logout;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.domain.model.http.HttpRequestMethod;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.Saml2Signature;
import com.taldezo.iam.saml2.domain.model.Saml2SignatureAlgorithm;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestParameter;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class Saml2SpInitiatedSloAttributes implements Mapifiable {

    /**
     * Both mapify and demapify use these keys, so renaming one changes the stored form and stops
     * older maps from being read back.
     */
    private static final String SLO_REQUEST_KEY = "samlSloRequest";
    private static final String HTTP_METHOD_KEY = "httpMethod";
    private static final String REQUEST_URI_KEY = "requestUri";
    private static final String QUERY_KEY = "queryString";
    private static final String RELAY_STATE_KEY = "relayState";
    private static final String SIG_ALG_KEY = "sigAlg";
    private static final String SIGNATURE_KEY = "signature";

    @NonNull Saml2RequestParameter samlSloRequest;
    @NonNull HttpRequestMethod httpMethod;
    @NonNull String requestUri;
    /**
     * For these Optional fields, an empty value is left out of the map by putIfPresent instead of
     * being stored as an empty entry.
     */
    @NonNull Optional<String> queryString;
    @NonNull Optional<Saml2RelayState> relayState;
    @NonNull Optional<Saml2SignatureAlgorithm> signatureAlgorithm;
    @NonNull Optional<Saml2Signature> signature;


    @Override
    public MapifiedValues mapify() {
        // The HTTP method is stored by its enum name, for example POST becomes "POST", so that
        // HttpRequestMethod::valueOf can restore it.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(SLO_REQUEST_KEY, samlSloRequest.value())
                .put(HTTP_METHOD_KEY, httpMethod.name())
                .put(REQUEST_URI_KEY, requestUri)
                .putIfPresent(QUERY_KEY, queryString)
                .putIfPresent(RELAY_STATE_KEY, relayState.map(Saml2RelayState::value))
                .putIfPresent(SIG_ALG_KEY, signatureAlgorithm.map(Saml2SignatureAlgorithm::value))
                .putIfPresent(SIGNATURE_KEY, signature.map(Saml2Signature::value))
                .build();
    }

    public static Saml2SpInitiatedSloAttributes demapify(final MapifiedValues values) {
        // Lombok's @NonNull checks make the build fail with a NullPointerException if a required
        // field ends up null, while optional keys are read back as Optional values.
        return builder()
                .samlSloRequest(values.simpleValue(SLO_REQUEST_KEY, Saml2RequestParameter::samlRequest))
                .httpMethod(values.<String, HttpRequestMethod>simpleValue(HTTP_METHOD_KEY, HttpRequestMethod::valueOf))
                .requestUri(values.get(REQUEST_URI_KEY))
                .queryString(values.getOptional(QUERY_KEY))
                .relayState(values.transformOptional(RELAY_STATE_KEY, Saml2RelayState::relayState))
                .signatureAlgorithm(values.transformOptional(SIG_ALG_KEY, Saml2SignatureAlgorithm::signatureAlgorithm))
                .signature(values.transformOptional(SIGNATURE_KEY, Saml2Signature::signature))
                .build();
    }
}
