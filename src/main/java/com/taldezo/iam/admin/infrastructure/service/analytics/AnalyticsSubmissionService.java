/*
 * Decides whether analytics data is due and, if it is, builds what is needed to submit it.
 * Submission is skipped when the reporting level is disabled or the submission condition is not
 * due. Otherwise the data is collected, mapped to JSON, saved locally, encrypted with the wrapping
 * key and paired with an access token. The public wrapping key is read once from a classpath PEM
 * resource during class initialisation. A failure there prevents the class from loading.
 */
package com.taldezo.iam.admin.infrastructure.service.analytics;

import com.taldezo.iam.admin.application.service.analytics.AnalyticsAccessTokenService;
import com.taldezo.iam.admin.application.service.analytics.AnalyticsReportingLevel;
import com.taldezo.iam.admin.application.service.analytics.AnalyticsService;
import com.taldezo.iam.admin.application.service.analytics.AnalyticsSubmissionCondition;
import com.taldezo.iam.admin.domain.model.analytics.Analytics;
import com.taldezo.iam.admin.domain.model.analytics.AnalyticsAuthKey;
import com.taldezo.iam.admin.domain.model.analytics.AnalyticsWrappingKey;
import com.taldezo.iam.admin.domain.model.analytics.EncryptedAnalytics;
import com.taldezo.iam.admin.infrastructure.mapper.analytics.AnalyticsMapper;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;
import java.util.Optional;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class AnalyticsSubmissionService {

  private static final ELogger LOG = ELoggerFactory.getLogger(AnalyticsSubmissionService.class);

  /** A public key used for encrypting the analytics data for the analytics endpoint. */
  static final AnalyticsWrappingKey PROD_PUBLIC_WRAPPING_KEY =
      new AnalyticsWrappingKey(readPublicKeyFromFile());

  /** An authentication key used to authenticate with the analytics endpoint. */
  static final AnalyticsAuthKey PROD_AUTH_KEY =
      new AnalyticsAuthKey("ANALYTICS_AUTH_KEY_PLACEHOLDER");

  private final Provider<AnalyticsService> dataService;
  private final Provider<AnalyticsEncryptionService> encryption;
  private final Provider<AnalyticsAccessTokenService> accessTokenService;
  private final Provider<AnalyticsReportingLevel> reportingLevel;
  private final Provider<AnalyticsSubmissionCondition> condition;
  private final Provider<AnalyticsPrintingService> printingService;
  private final Provider<AnalyticsMapper> usageDataMapper;

  @Inject
  public AnalyticsSubmissionService(
      Provider<AnalyticsService> dataService,
      Provider<AnalyticsEncryptionService> encryption,
      Provider<AnalyticsAccessTokenService> accessTokenService,
      Provider<AnalyticsReportingLevel> reportingLevel,
      Provider<AnalyticsSubmissionCondition> condition,
      Provider<AnalyticsPrintingService> printingService,
      Provider<AnalyticsMapper> usageDataMapper) {
    this.dataService = dataService;
    this.encryption = encryption;
    this.accessTokenService = accessTokenService;
    this.reportingLevel = reportingLevel;
    this.condition = condition;
    this.printingService = printingService;
    this.usageDataMapper = usageDataMapper;
  }

  /**
   * Both gates return before any data is collected, and the reporting level is checked first.
   */
  public Optional<AnalyticsSubmission> analyticsSubmission() {
    if (reportingLevel.get().isDisabled()) {
      LOG.debug("Analytics is disabled because the active license does not permit it.");
      return Optional.empty();
    }
    if (!condition.get().isSubmissionDue()) {
      LOG.debug("Analytics data is currently not due for submission.");
      return Optional.empty();
    }
    Analytics analytics = dataService.get().getAnalytics();
    // The same JSON string is written to the local file and encrypted, so the saved copy matches
    // what is submitted.
    String data = usageDataMapper.get().map(analytics).toJsonString();
    LOG.info("Successfully collected latest analytics data.");
    // Write failures are swallowed inside the printing service and do not stop encryption or
    // submission.
    printingService.get().printToFile(data);
    EncryptedAnalytics encryptedData = encryption.get().encrypt(data, PROD_PUBLIC_WRAPPING_KEY);
    AnalyticsSubmission submission =
        new AnalyticsSubmission(
            encryptedData, accessTokenService.get().generateAccessToken(PROD_AUTH_KEY));
    return Optional.of(submission);
  }

  /**
   * The resource name is resolved relative to this class's package. A missing resource fails in
   * requireNonNull with a NullPointerException, which the catch clause does not wrap. Because this
   * runs in a static initializer, any exception surfaces as ExceptionInInitializerError.
   */
  private static PublicKey readPublicKeyFromFile() {
    try (InputStream is =
            AnalyticsSubmissionService.class.getResourceAsStream(
                "analytics-encryption-public-key.pem");
        PemReader pemReader =
            new PemReader(new InputStreamReader(Objects.requireNonNull(is), StandardCharsets.UTF_8))) {
      PemObject pemObject = pemReader.readPemObject();
      // The PEM body is taken as an X.509 SubjectPublicKeyInfo encoding and parsed as an RSA
      // public key.
      X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pemObject.getContent());
      KeyFactory factory = KeyFactory.getInstance("RSA");
      return factory.generatePublic(pubKeySpec);
    } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
      throw new FailureException(e);
    }
  }
}
