/*
 * Carries the WWW-Authenticate header value for an unauthorized step result. Factories build Basic
 * challenges with a quoted realm and Negotiate challenges with or without a token. mapify and
 * demapify store and restore the value under one fixed map key.
 */
package com.taldezo.iam.flow.domain.model.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import java.util.Map;

/**
 * Result data to be used by steps that result in 401 Unauthorized. This data is the value of the WWW-Authenticate
 * header.
 */
public record NotAuthorizedData(String wwwAuthenticate) implements StepResultData {

    /**
     * The key shared by mapify and demapify; changing it breaks reading values stored earlier.
     */
    private static final String WWW_AUTHENTICATE_KEY = "wwwAuth";

    public static NotAuthorizedData basicAuthentication(String realm) {
        return new NotAuthorizedData("Basic realm=" + LogUtil.quote(realm));
    }

    public static NotAuthorizedData negotiate() {
        return new NotAuthorizedData("Negotiate");
    }

    public static NotAuthorizedData negotiate(String data) {
        return new NotAuthorizedData("Negotiate " + data);
    }

    @Override
    public MapifiedValues mapify() {
        return new MapifiedValues(Map.of(WWW_AUTHENTICATE_KEY, wwwAuthenticate()));
    }

    /**
     * Expects a String under the key, otherwise the cast throws ClassCastException.
     */
    public static NotAuthorizedData demapify(MapifiedValues values) {
        return new NotAuthorizedData((String) values.get(WWW_AUTHENTICATE_KEY));
    }
}
