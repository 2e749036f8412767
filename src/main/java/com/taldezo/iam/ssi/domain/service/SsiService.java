/*
 * Contract for an external credential service. Starting a proof request or an issuance returns an
 * optional session, and that session is then passed back to be polled for its outcome. The
 * annotation ties implementations to SsiServiceConfig.
 */
package com.taldezo.iam.ssi.domain.service;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.ssi.application.configuration.SsiServiceConfig;
import com.taldezo.iam.ssi.domain.model.SsiIssuanceSession;
import com.taldezo.iam.ssi.domain.model.SsiPollingStatus;
import com.taldezo.iam.ssi.domain.model.SsiVerificationSession;
import com.taldezo.iam.ssi.domain.model.SsiVerifiedData;
import com.taldezo.iam.ssi.domain.model.step.CredentialSchema;
import com.taldezo.iam.ssi.domain.model.step.ProofRequestParameters;

import java.util.Map;
import java.util.Optional;

@LogicForConfig(SsiServiceConfig.class)
public interface SsiService {

  /**
   * An empty Optional means no verification session was created.
   */
  Optional<SsiVerificationSession> initiateProofRequest(
      ProofRequestParameters proofRequestParameters);

  /**
   * Expects the session from initiateProofRequest. The Result carries either verified data or a
   * status.
   */
  Result<SsiVerifiedData, SsiPollingStatus> pollProofStatus(
      SsiVerificationSession verificationSession, ProofRequestParameters proofRequestParameters);

  /**
   * Takes plain string attributes, such as the map SsiAttributeAssemblerService builds.
   */
  Optional<SsiIssuanceSession> issueCredential(
      CredentialSchema credentialSchema, Map<String, String> attributes);

  /**
   * Only a status is returned, with no data.
   */
  SsiPollingStatus pollIssuanceStatus(SsiIssuanceSession issuanceSession);
}
