/*
 * Flow step that turns the client TLS certificate of the current request into a certificate
 * credential stored in the flow session. initialize reads the optional certificate from its
 * provider. When the certificate is absent or carries a failure, createFailureStepResult decides
 * the outcome from configuration. When it is usable, its subject and issuer are logged and a
 * CertificateRequestCredential is merged into the session through the flow attribute repository.
 */
package com.taldezo.iam.techclientreg.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.techclientreg.api.domain.model.request.CertificateRequestCredential;
import com.taldezo.iam.techclientreg.api.domain.model.request.RequestCredential;
import com.taldezo.iam.techclientreg.application.configuration.step.CertificateCredentialExtractionStepConfig;
import com.taldezo.iam.techclientreg.domain.model.flow.RequestCredentialFlowAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Optional;

/**
 * Step puts TLS client certificate (if available in the corresponding request attribute) into {@link RequestCredentialFlowAttribute} as a {@link
 * CertificateRequestCredential}. Doesn't verify if the {@link RequestCredentialFlowAttribute} already exists in the session.
 */
@LogicForConfig(CertificateCredentialExtractionStepConfig.class)
public class CertificateCredentialExtractionStep implements CredentialExtractionStep {

  private static final ELogger LOG = ELoggerFactory.getLogger(CertificateCredentialExtractionStep.class);

  private final Provider<FlowAttributeRepository> flowAttributes;
  private final Provider<CertificateCredentialExtractionStepConfig> config;
  /**
   * Empty when the request carried no client certificate; a present value may still report a
   * failure instead of holding a usable X.509 certificate.
   */
  private final Provider<Optional<ClientTlsCertificate>> mTlsClientCert;

  @Inject
  public CertificateCredentialExtractionStep(Provider<FlowAttributeRepository> flowAttributes,
                                             Provider<CertificateCredentialExtractionStepConfig> config,
                                             Provider<Optional<ClientTlsCertificate>> mTlsClientCert) {
    this.flowAttributes = flowAttributes;
    this.config = config;
    this.mTlsClientCert = mTlsClientCert;
  }

  @Override
  public StepResult initialize() {
    Optional<ClientTlsCertificate> clientTlsCertificate = mTlsClientCert.get();
    if (clientTlsCertificate.isEmpty()) {
      LOG.info("No client mTLS certificate found in HTTP request");
      // An absent certificate and a failed certificate both end up in createFailureStepResult, so
      // they share one outcome and one error code.
      return createFailureStepResult();

    }

    ClientTlsCertificate certificate = clientTlsCertificate.get();
    Optional<String> certificateFailure = certificate.getFailure();
    if (certificateFailure.isPresent()) {
      LOG.info("Invalid client mTLS certificate found in HTTP request: " + certificateFailure.get());
      return createFailureStepResult();
    }

    X509Certificate x509Certificate = certificate.getX509Certificate()
                                    .orElseThrow(); // Exception cannot be thrown, because the certificate isn't null and has no failure
    // Subject and issuer are used only for the log line below, where each is wrapped by
    // logSafeQuote before being written.
    Principal subjectDn = x509Certificate.getSubjectDN();
    Principal issuerDn = x509Certificate.getIssuerDN();
    LOG.info(String.format("Successfully extracted certificate from request: Subject=%s, Issuer=%s",
                           LogUtil.logSafeQuote(subjectDn), LogUtil.logSafeQuote(issuerDn)));
    addToFlowAttributes(new CertificateRequestCredential(x509Certificate));

    return stepResultFactory().success().build();
  }

  /**
   * With certificateRequired set, a missing or failed certificate fails the step with
   * CLIENT_CERTIFICATE_MISSING; otherwise the step succeeds without storing any credential in the
   * session.
   */
  private StepResult createFailureStepResult() {
    if (config.get().isCertificateRequired()) {
      return stepResultFactory().fail(CertificateExtractionStepError.CLIENT_CERTIFICATE_MISSING).build();
    }
    return stepResultFactory().success().build();
  }

  private void addToFlowAttributes(RequestCredential credential) {
    flowAttributes.get().putOrMergeAttribute(new RequestCredentialFlowAttribute(credential));
  }

  @Override
  public String getDescription() {
    return "Certificate Credential Extraction Step";
  }

  /**
   * Only error this step emits; it covers both a missing certificate and one that reported a
   * failure.
   */
  enum CertificateExtractionStepError implements StepError {

    CLIENT_CERTIFICATE_MISSING
  }

}
