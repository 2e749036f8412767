/*
 * Base contract shared by the other request interfaces here for reading per-request identifiers
 * and client details; every accessor returns an Optional, so a missing value is modeled as absence
 * rather than null.
 */
package com.taldezo.iam.common.domain.service.request;

import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.model.request.RequestUrl;
import com.taldezo.iam.common.domain.model.session.SessionId;

import java.util.Optional;

public interface HttpRequestInformationService {

    Optional<ClientIp> getClientIp();

    Optional<RequestId> getRequestId();

    Optional<SessionId> getSessionId();

    Optional<RequestUrl> getRequestUrl();

    Optional<ClientTlsCertificate> getMtlsClientCertificate();
}
