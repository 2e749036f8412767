/*
 * Variant of the request contract whose session id is absent by default, unless an implementor
 * overrides it.
 */
package com.taldezo.iam.common.domain.service.request;

import com.taldezo.iam.common.domain.model.session.SessionId;

import java.util.Optional;

public interface HttpHeaderRequestInformationService extends HttpRequestInformationService {

    @Override
    default Optional<SessionId> getSessionId() {
        return Optional.empty();
    }
}
