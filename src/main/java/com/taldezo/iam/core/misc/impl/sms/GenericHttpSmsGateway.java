/*
 * Sends SMS messages through a configurable plain HTTP endpoint, with the request's parameter
 * names, method, encoding, authentication and success pattern all taken from plugin configuration.
 * createResource builds the shared HTTP client, adding Basic Authentication when credentials are
 * set. sendSms checks its input, wraps that client in a workflow and hands it a send strategy that
 * reads this gateway's settings back through its getters. A configuration validator rejects bad
 * URL encodings before they reach sendSms. The nested testlet enables the test-SMS button only
 * once the service URI and the message and recipient parameter names are configured.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.sms.SmsGatewayTestlet;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientBuilder;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Generic SMS Gateway implementation based on simple HTTP request/response.
 */
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Plugin(displayName = "HTTP SMS Gateway", description = "Generic SMS Gateway implementation based on a simple HTTP request.")
public class GenericHttpSmsGateway extends SmsHttpGatewayBase {
  /**
   * HTTP method to use for message transmission.
   */
  public enum HttpMethod {
    /**
     * GET is the configured default, per the property annotation on httpMethod.
     */
    POST, GET
  }

  @EnumProperty(displayName = "HTTP Method",
      description = "HTTP Method used for the request.",
      optional = true,
      defaultValue = "GET")
  @GroupProperty(groupIdentifier = "Basic Settings")
  @TestletProperty(buttonToolTip = "Test TCP connection", testletClass = SmsGatewayTestlet.SmsGatewayTcpTestlet.class)
  private HttpMethod httpMethod;

  /**
   * Required setting; its configured value is also read by name in the testlet through
   * SERVICE_URI_PROPERTY.
   */
  @StringProperty(displayName = "Service URI",
      description = "URI used to send the HTTP request to.",
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  @TestletProperty(buttonToolTip = "Test SSL handshake", testletClass = SmsGatewayTestlet.SmsGatewaySSLTestlet.class)
  private String serviceUri;

  /**
   * Holds the field name "serviceUri", which is the key the testlet uses to look up the configured
   * value, so it has to change whenever the field is renamed.
   */
  private static final String SERVICE_URI_PROPERTY = "serviceUri";
  /**
   * The testlet attached here sends a real test SMS, and it is enabled only when
   * GenericSmsGatewayTestlet reports the required properties as present.
   */
  @StringProperty(description = "Name of the parameter used to convey the SMS message.",
      optional = false,
      exampleValues = {"message", "text"})
  @GroupProperty(groupIdentifier = "Basic Settings")
  @TestletProperty(buttonToolTip = "Send a test SMS to a receiver", testletClass = GenericSmsGatewayTestlet.class)
  private String messageParameter;

  /**
   * Configuration key matching the messageParameter field name, used by the testlet lookup.
   */
  private static final String MESSAGE_PARAMETER_PROPERTY = "messageParameter";
  @StringProperty(description = "Name of the parameter used to specify the recipient.",
      optional = false,
      exampleValues = {"recipient", "phone-number"})
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String recipientParameter;

  /**
   * Configuration key matching the recipientParameter field name, used by the testlet lookup.
   */
  private static final String RECIPIENT_PARAMETER_PROPERTY = "recipientParameter";
  @StringProperty(description = "Name of the parameter used to specify the originator.",
      optional = true,
      exampleValues = {"originator", "sender"})
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String originatorParameter;

  /**
   * When this is null the gateway reports no flash support and getFlashAttribute returns an empty
   * Optional.
   */
  @PluginProperty(description = "Name and value of the parameter to add when a flash message shall be sent. ",
      optional = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private FlashParameter flashParameter;

  @PluginListProperty(description = "List of name-value pairs sent as parameters in the HTTP request.",
      displayName = "HTTP Parameters",
      optional = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private List<HttpParameter> httpParameters;

  /**
   * Per the annotation, the pattern only needs to match part of the body, and dot matches line
   * breaks, so a marker on any line of a multi-line response counts.
   */
  @RegexProperty(description = "Specifies the pattern that has to match part of the response body in order to assume successful transmission. " +
      "Note that responses with status codes other than 2xx are always treated as failure. " +
      "If no pattern is defined, every response with status code 2xx (e.g. 200, 201, 202, etc.) is assumed successful.",
      optional = true,
      exampleValues = {"success", "Message successfully submitted"},
      matchAgainstWholeInput = false,
      useDotAll = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private Pattern successfulResponsePattern;

  @BooleanProperty(description = "Set to true to truncate the + prefix of the recipient number.",
      optional = true,
      defaultValue = "false")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private boolean truncatePlusSign;

  /**
   * Used only when basicAuthPassword is also non-empty; see createResource.
   */
  @StringProperty(description = "The username for HTTP Basic Authentication.", optional = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String basicAuthUsername;

  @StringProperty(description = "The password for HTTP Basic Authentication.", optional = true, isSensitive = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String basicAuthPassword;

  /**
   * Passed to Charset.forName on every sendSms call; checkUriCharset validates it at configuration
   * time.
   */
  @StringProperty(description = "The URL-encoding to use for GET requests to append parameters to the Service URI. " +
      "POST requests ignore this property and always use UTF-8.",
      optional = true,
      defaultValue = "UTF-8", suggestedValues = {"UTF-8", "ISO-8859-1"},
      displayName = "URL Encoding for GET requests")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String urlEncoding;

  /**
   * Configuration key matching the urlEncoding field name, checked by checkUriCharset.
   */
  private static final String URL_ENCODING_PROPERTY = "urlEncoding";


  /**
   * Check against an illegal urlEncoding.
   */
  @ConfigurationValidator
  static void checkUriCharset(
      final PluginConfiguration config,
      final ConfigurationEnvironment env,
      final ConfigurationContext context,
      @SuppressWarnings("unused") final Environment targetEnvironment) throws ConfigurationException {
    // Catching an unknown charset name here keeps the failure out of sendSms, where
    // Charset.forName would throw for it at send time.
    CharsetValidator.validateOptionalCharsetProperty(URL_ENCODING_PROPERTY, config, env, context);
  }


  @Override
  public CloseableHttpClient createResource() throws FailureException {
    // Starts from the base class builder, which carries the proxy, trust store, hostname
    // verification and timeout settings.
    try {
      HttpClientBuilder builder = getHttpClientBuilder();
      // Both values must be non-empty; with only a username or only a password set, the client is
      // built without Basic Authentication.
      if (StringUtils.isNotEmpty(basicAuthUsername) && StringUtils.isNotEmpty(basicAuthPassword)) {
        builder.setBasicAuthUsername(basicAuthUsername).setBasicAuthPassword(basicAuthPassword);
      }
      return builder.build();
    } catch (KeyManagementException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException
        | CertificateException | IOException e) {
      // The checked key-store, certificate and I/O exceptions from building the client are folded
      // into the single FailureException that createResource declares.
      throw new FailureException(e);
    }
  }


  @Override
  public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg)
      throws SmsGatewayException {

    // Runs before any client or charset work, so invalid input fails without any network activity.
    validateGatewayInputBeforeSending(originator, phoneNr, message);

    // A fresh workflow is made for each message, while the HTTP client it wraps is the shared
    // resource from createResource.
    final HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());

    // Resolved on every call, e.g. "ISO-8859-1" yields that charset for encoding GET parameters
    // appended to the service URI.
    final Charset encoding = Charset.forName(urlEncoding);
    // Passing this lets the strategy read method, URI, parameter names, flash attribute, success
    // pattern and plus-sign truncation through the public getters.
    final GenericSmsGatewaySendMessage messageStrategy =
        new GenericSmsGatewaySendMessage(this, originator, phoneNr, message, isFlashMsg, encoding);
    // The string returned to the caller is whatever executeToVerifiedMessage yields for this
    // strategy.
    return workflow.executeToVerifiedMessage(messageStrategy);
  }


  @Override
  public SmsGateway.DeliveryStatus getDeliveryStatus(String messageId) {
    // Constant answer, consistent with deliveryStatusSupported returning false.
    return SmsGateway.DeliveryStatus.UNKNOWN;
  }


  @Override
  public boolean multiSmsMessageSupported() {
    return false;
  }

  @Override
  public boolean flashSmsMessageSupported() {
    // flash is only supported if flash parameter is set
    return flashParameter != null;
  }

  @Override
  public boolean deliveryStatusSupported() {
    return false;
  }

  public Optional<BasicNameValuePair> getFlashAttribute() {
    // Maps the configured flash parameter to its name-value pair, or yields empty when none is
    // configured.
    return Optional.ofNullable(flashParameter).map(FlashParameter::getAttribute);
  }

  public HttpMethod getHttpMethod() {
    return httpMethod;
  }

  public String getServiceUri() {
    return serviceUri;
  }

  public String getMessageParameter() {
    return messageParameter;
  }

  public String getRecipientParameter() {
    return recipientParameter;
  }

  /**
   * Null when the originator setting is left empty, since that property is optional.
   */
  @Nullable
  public String getOriginatorParameter() {
    return originatorParameter;
  }

  public List<HttpParameter> getHttpParameters() {
    return httpParameters;
  }

  /**
   * Null when no pattern is configured; by the property's description, any 2xx response then
   * counts as success.
   */
  @Nullable
  public Pattern getSuccessfulResponsePattern() {
    return successfulResponsePattern;
  }

  public boolean isTruncatePlusSign() {
    return truncatePlusSign;
  }

  /**
   * Lombok generates a builder from this constructor. The base constructor takes connectTimeout
   * before correlationIdHeaderName, so the super call orders those arguments differently from this
   * parameter list.
   */
  @Builder
  public GenericHttpSmsGateway(
      String proxyHost,
      Integer proxyPort,
      String proxyLoginUser,
      String proxyLoginPassword,
      boolean allowOnlyTrustedCerts,
      boolean verifyServerHostname,
      String correlationIdHeaderName,
      File trustStorePath,
      String trustStoreType,
      String trustStorePassword,
      int connectTimeout,
      int visiblePhoneNumberDigitsInLog,
      HttpMethod httpMethod,
      String serviceUri,
      String messageParameter,
      String recipientParameter,
      String originatorParameter,
      FlashParameter flashParameter,
      List<HttpParameter> httpParameters,
      Pattern successfulResponsePattern,
      boolean truncatePlusSign,
      String basicAuthUsername,
      String basicAuthPassword,
      String urlEncoding) {
    super(proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, allowOnlyTrustedCerts, verifyServerHostname,
        trustStorePath, trustStoreType, trustStorePassword, connectTimeout, correlationIdHeaderName,
        visiblePhoneNumberDigitsInLog);
    this.httpMethod = httpMethod;
    this.serviceUri = serviceUri;
    this.messageParameter = messageParameter;
    this.recipientParameter = recipientParameter;
    this.originatorParameter = originatorParameter;
    this.flashParameter = flashParameter;
    this.httpParameters = httpParameters;
    this.successfulResponsePattern = successfulResponsePattern;
    this.truncatePlusSign = truncatePlusSign;
    this.basicAuthUsername = basicAuthUsername;
    this.basicAuthPassword = basicAuthPassword;
    this.urlEncoding = urlEncoding;
  }

  /**
   * Decides whether the test-SMS button on messageParameter may be used, by reading the effective
   * configured values rather than this gateway's fields.
   */
  public static class GenericSmsGatewayTestlet extends SmsGatewayTestlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(GenericSmsGatewayTestlet.class);

    @Override
    public boolean areRequiredPropertiesConfigured(
        final PluginConfiguration config,
        final ConfigurationEnvironment env,
        final ConfigurationContext context) {
      // Returns true only when the service URI, message parameter and recipient parameter all have
      // non-empty effective values. For example, a configured URI and message parameter with a
      // blank recipient parameter gives false.
      try {
        // Note: originator is optional and therefore not checked here
        final String messageParameterValue =
            StringPropertyValueReader.effectiveStringConfigValue(config, MESSAGE_PARAMETER_PROPERTY, env, context);
        final String recipientParameterValue =
            StringPropertyValueReader.effectiveStringConfigValue(config, RECIPIENT_PARAMETER_PROPERTY, env, context);
        final String serviceUrlValue =
            StringPropertyValueReader.effectiveStringConfigValue(config, SERVICE_URI_PROPERTY, env, context);
        if (StringUtils.isNotEmpty(serviceUrlValue) &&
            StringUtils.isNotEmpty(messageParameterValue) &&
            StringUtils.isNotEmpty(recipientParameterValue)) {
          return true;
        } else {
          return false;
        }
      } catch (PropertyTypeMismatchException e) {
        // A property holding a value of the wrong type is logged under the SMS gateway log type
        // and treated as not configured rather than propagated.
        LOG.error(LogTypes.SMS_GATEWAY, e);
        return false;
      }
    }
  }
}
