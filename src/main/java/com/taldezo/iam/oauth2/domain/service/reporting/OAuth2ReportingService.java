/*
 * Declares the reporting hooks for OAuth2 flows. Factor-use success and failure each take either
 * an AuthnFactor or an AuthnFactorDetail, and only failure can be reported without a client id.
 * Two further hooks report the overall login outcome.
 */
package com.taldezo.iam.oauth2.domain.service.reporting;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactor;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactorDetail;

public interface OAuth2ReportingService {

    void reportFactorUseSuccess(OAuth2ClientId oa2client, AuthnFactor authnFactor);

    void reportFactorUseSuccess(OAuth2ClientId oa2client, AuthnFactorDetail authnFactorDetail);

    void reportFactorUseFailure(AuthnFactor authnFactor);

    void reportFactorUseFailure(AuthnFactorDetail authnFactorDetail);

    void reportFactorUseFailure(OAuth2ClientId oa2client, AuthnFactor authnFactor);

    void reportFactorUseFailure(OAuth2ClientId oa2client, AuthnFactorDetail authnFactorDetail);

    void reportLoginSuccess();

    void reportLoginFailure();

}
