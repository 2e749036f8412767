/*
 * Sends SMS through an XML-over-HTTP gateway whose submission hosts ("portals") come from a list
 * fetched from a configured distribution URL and are handed out in round-robin order.
 * Configuration activation copies the configured URL and port into runtime fields and loads the
 * list. choosePortal loads the list if it is empty and refreshes it once it is older than the
 * interval that the list itself supplies. getDeliveryStatus splits a two-part ID into batch and
 * message IDs, fetches the batch status XML and maps its status strings to DeliveryStatus values.
 * Nested testlets check the configuration, the TCP connection and the TLS connection, and nested
 * data classes receive the parsed XML.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.core.domain.model.sms.validation.SmsMessageValidator;
import com.taldezo.iam.core.misc.sms.MessageIdNotFound;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.sms.SmsGatewayTestlet;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.infrastructure.xstream.XStreamHelper;
import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.XStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.hc.core5.http.HttpEntity;

@Plugin(
    displayName = "Swissphone SMS Gateway",
    description =
        "SMS gateway implementation used to send SMS messages over the highly secured Swissphone IMASYS XML gateway.\n"
            + "<p>The URL configured in this plugin (Portal List Distribution URL) is called to get a list\n"
            + "of available gateways.</p>")
@NoArgsConstructor
public class SwissphoneSmsGateway extends SmsHttpGatewayBase {

  private static final ELogger LOGGER = ELoggerFactory.getLogger(SwissphoneSmsGateway.class);

  /**
   * These three defaults are the initial field values of PortalList, and the reload interval is
   * also the initial value of updateIntervalMinutes before any list is loaded.
   */
  private static final String DEFAULT_CONFIG_HOST = "imasys1.swissphone-gateway.com";
  private static final int DEFAULT_CONFIG_PORT = 443;
  private static final int DEFAULT_CONFIG_RELOAD_INTERVAL_MINUTES = 60;

  /**
   * Group 1 keeps the "Pwd=" key, and the rest of the match runs up to the next '&'; in
   * "User=a&Pwd=x1&B=c" it matches "Pwd=x1".
   */
  static final Pattern PWD_PATTERN = Pattern.compile("(Pwd=)[^&]*");

  // maximum total length of a long (concatenated) SMS
  private static final int MAX_LONG_SMS_MESSAGE_LENGTH = 1530;

  /*
   * Configuration
   */
  @StringProperty(
      displayName = "Portal List Distribution URL",
      description =
          "URL of the portal list distribution host. This server provides a constantly updated list of "
              + "ISPortals, i.e. the message gateways used to submit SMS messages.",
      optional = false,
      suggestedValues = "https://imasys1.swissphone-gateway.com/IS/GetPortalList.aspx")
  @TestletProperty(
      buttonToolTip = "Send a test SMS to a receiver",
      testletClass = SwissphoneSmsGatewayTestlet.class)
  @Getter
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String portalListDistributionUrl;

  /**
   * Copied into portalListPort on activation; each later portal list update overwrites
   * portalListPort with the list's ConfigPort.
   */
  @IntegerProperty(
      description = "The port of the portal list distribution server.",
      optional = true,
      defaultValue = DEFAULT_CONFIG_PORT,
      exampleValues = DEFAULT_CONFIG_PORT,
      minValue = 1)
  @TestletProperty(
      buttonToolTip = "Test TCP connection",
      testletClass = SwissphoneSmsGatewayTcpTestlet.class)
  @Getter
  @GroupProperty(groupIdentifier = "Basic Settings")
  private int portalListDistributionPort;

  /**
   * The button attached here runs an HTTPS request to portalListDistributionUrl; it does not log
   * in with this user name.
   */
  @StringProperty(
      description = "Username used to access the IMASYS XML gateway functions.",
      optional = false,
      exampleValues = "user1234")
  @TestletProperty(
      buttonToolTip = "Test SSL handshake",
      testletClass = SwissphoneSmsGatewaySSLTestlet.class)
  @Getter
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String username;

  @StringProperty(
      description = "Password used to accesss to IMASYS XML gateway functions.",
      optional = false,
      isSensitive = true)
  @Getter
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String password;

  /**
   * Boxed, yet multiSmsMessageSupported returns it as a primitive, so it must hold a value by the
   * time that runs; the builder stores whatever it is given, null included.
   */
  @BooleanProperty(
      description = "Long SMS option is enabled.",
      optional = true,
      defaultValue = "false")
  @Getter
  @GroupProperty(groupIdentifier = "Basic Settings")
  private Boolean longSmsOptionEnabled;

  /**
   * The default "high" matches the lowercase constant names of PriorityEnumeration.
   */
  @EnumProperty(
      description = "The priority of the message.",
      optional = true,
      defaultValue = "high")
  @Getter
  @GroupProperty(groupIdentifier = "Basic Settings")
  private PriorityEnumeration priority;

  /*
   * Runtime values
   */
  @Getter private String portalListUrl;
  /**
   * Set from the configuration at activation, then replaced by each fetched list's ConfigPort.
   */
  @Getter private int portalListPort;
  /**
   * Epoch milliseconds of the last successful list update; it stays 0 until then, so the first
   * staleness check always sees a very large age.
   */
  @Getter private long lastUpdated;
  /**
   * Replaced by the list's IntervalCfgReq on every successful update, so the remote side controls
   * how often the list is refreshed.
   */
  @Getter private int updateIntervalMinutes = DEFAULT_CONFIG_RELOAD_INTERVAL_MINUTES;
  /**
   * Held only while updatePortalList writes the five runtime fields together; readers such as
   * choosePortal do not take it.
   */
  @Getter private final Object updateLock = new Object();

  /** Valid portals found in initial or latest update. */
  @Getter private List<Portal> portals = Collections.emptyList();

  /** Rolling index to use portals equally. */
  @Getter @Setter private int portalIndex;

  /**
   * The runtime portal fields stay at their initial values until afterConfigActivation or a first
   * choosePortal loads a list.
   */
  @Builder
  public SwissphoneSmsGateway(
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
      String portalListDistributionUrl,
      int portalListDistributionPort,
      String username,
      String password,
      Boolean longSmsOptionEnabled,
      PriorityEnumeration priority) {
    // The base constructor takes the trust-store arguments before connectTimeout and
    // correlationIdHeaderName, an order that differs from this constructor's parameter list.
    super(
        proxyHost,
        proxyPort,
        proxyLoginUser,
        proxyLoginPassword,
        allowOnlyTrustedCerts,
        verifyServerHostname,
        trustStorePath,
        trustStoreType,
        trustStorePassword,
        connectTimeout,
        correlationIdHeaderName,
        visiblePhoneNumberDigitsInLog);
    this.portalListDistributionUrl = portalListDistributionUrl;
    this.portalListDistributionPort = portalListDistributionPort;
    this.username = username;
    this.password = password;
    this.longSmsOptionEnabled = longSmsOptionEnabled;
    this.priority = priority;
  }

  /**
   * Validates the input first, then runs one send request through a workflow built on the current
   * HTTP client and returns the verified response text.
   */
  @Override
  public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg)
      throws SmsGatewayException {
    validateGatewayInputBeforeSending(originator, phoneNr, message);
    HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
    return workflow.executeToVerifiedMessage(
        new SwissphoneSmsGatewaySendMessage(this, originator, phoneNr, message, isFlashMsg));
  }

  /**
   * A new validator is built on each call, so a change to longSmsOptionEnabled takes effect at
   * once; the 1530-character cap applies to concatenated messages.
   */
  @Override
  protected ValidationResult isValidMessage(String message) {
    var validator =
        SmsMessageValidator.defaultValidatorBuilder()
            .multiMessageSupport(getLongSmsOptionEnabled())
            .maxMultiMessageLength(Optional.of(MAX_LONG_SMS_MESSAGE_LENGTH))
            .build();
    return validator.validate(message);
  }

  @Override
  public boolean flashSmsMessageSupported() {
    return true;
  }

  @Override
  public boolean multiSmsMessageSupported() {
    // Mirrors the long SMS option, which is the same flag isValidMessage passes to the validator.
    return getLongSmsOptionEnabled();
  }

  @Override
  public boolean deliveryStatusSupported() {
    return true;
  }

  /**
   * Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for an
   * empty ID.
   */
  @Override
  public SmsGateway.DeliveryStatus getDeliveryStatus(String messageId)
      throws MessageIdNotFound, SmsGatewayException {
    Validate.notEmpty(messageId, "messageId must not be empty or null");
    // Without a separator argument, StringUtils.split splits on whitespace and drops empty tokens:
    // "B12  M7" gives ["B12", "M7"], while "B12" gives one part and fails the check below with
    // IllegalArgumentException.
    String[] parts = StringUtils.split(messageId);
    Validate.isTrue(parts.length == 2, "messageId has wrong format, should be 2 parts.");
    String batchId = parts[0];
    String msgId = parts[1];
    return submitGetBatchStatusMessage(batchId, msgId);
  }

  /**
   * Fetches the whole batch status and then looks up the single message in it.
   */
  private SmsGateway.DeliveryStatus submitGetBatchStatusMessage(String batchId, String msgId)
      throws SmsGatewayException {
    BatchStatus batchStatus = extractBatchStatus(batchId);
    return deliveryStatusFromBatchStatus(batchStatus, msgId);
  }

  /**
   * The first entry whose ID matches msgId case-sensitively decides the result, and its status
   * text is compared case-insensitively; if no entry matches, the batch status decides instead.
   */
  @VisibleForTesting
  SmsGateway.DeliveryStatus deliveryStatusFromBatchStatus(BatchStatus batchStatus, String msgId)
      throws SmsGatewayException {
    if (batchStatus != null) {
      for (MessageStatus msgStatus : batchStatus.getMessageStatusList()) {
        if (Strings.CS.equals(msgId, msgStatus.getId())) {
          // Both "send complete" and "read complete" count as delivered.
          if (Strings.CI.equals(msgStatus.getStatus(), "Msg send complete")
              || Strings.CI.equals(msgStatus.getStatus(), "Msg read complete")) {
            return SmsGateway.DeliveryStatus.DELIVERED;
          }
          if (Strings.CI.equals(msgStatus.getStatus(), "Msg Pending")) {
            return SmsGateway.DeliveryStatus.PENDING;
          }
          // startsWith accepts any suffix, so "Msg incomplete - partial" also maps to
          // NOT_DELIVERED.
          if (Strings.CI.equals(msgStatus.getStatus(), "Msg cancelled")
              || Strings.CI.startsWith(msgStatus.getStatus(), "Msg incomplete")) {
            LOGGER.info(
                "submitGetBatchStatusMessage() - Message status: "
                    + msgStatus.getErrorCode()
                    + ": "
                    + msgStatus.getErrorDescription());
            return SmsGateway.DeliveryStatus.NOT_DELIVERED;
          }
          // Any other message status is logged with its error code and description and reported as
          // UNKNOWN rather than as a failure.
          LOGGER.info(
              "submitGetBatchStatusMessage() - Message status: "
                  + msgStatus.getErrorCode()
                  + ": "
                  + msgStatus.getErrorDescription());
          return SmsGateway.DeliveryStatus.UNKNOWN;
        }
      }
      // message ID not found in batch
      if (Strings.CI.equals(batchStatus.getStatus(), "Batch pending")) {
        return SmsGateway.DeliveryStatus.PENDING;
      } else if (Strings.CI.equals(batchStatus.getStatus(), "Batch cancelled")) {
        return SmsGateway.DeliveryStatus.NOT_DELIVERED;
      } else if (Strings.CI.equals(batchStatus.getStatus(), "Unknown Batch")) {
        throw new MessageIdNotFound("unknown batch ID");
      } else {
        throw new MessageIdNotFound("unknown message ID");
      }
    } else {
      // no batch status returned
      return SmsGateway.DeliveryStatus.UNKNOWN;
    }
  }

  /**
   * A new workflow per call sends the status request for the batch and hands the response entity
   * to digestBatchStatus.
   */
  private BatchStatus extractBatchStatus(String batchId) throws SmsGatewayException {
    HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
    return workflow.executeAndProcess(
        new SwissphoneSmsGatewayStatusMessage(this, batchId), this::digestBatchStatus);
  }

  /**
   * Picks the next portal in round-robin order, loading or refreshing the portal list if needed.
   */
  @SuppressFBWarnings("AT_NONATOMIC_OPERATIONS_ON_SHARED_VARIABLE")
  Portal choosePortal() throws SmsGatewayException {
    // A failure to load a list while none is held propagates, so a send cannot go ahead without a
    // portal.
    updateInitialPortalList();
    // Runs after the initial load, which has just set lastUpdated, so a fresh list is not fetched
    // twice; a failed refresh is only logged and the stale list stays in use.
    updateOutdatedPortalList();
    // A fetched list with zero portals still ends here, and because portals stays empty, the next
    // call fetches again.
    if (portals.isEmpty()) {
      throw new SmsGatewayException("No portals available.");
    }
    // The index is advanced before it is read, so with 3 portals and index 0 the pick is
    // portals[1], and index 2 wraps to portals[0]; the modulo uses the current size, which keeps a
    // stale index in range after the list shrinks.
    portalIndex = (portalIndex + 1) % portals.size();
    return portals.get(portalIndex);
  }

  private void updateInitialPortalList() throws SmsGatewayException {
    // Only an empty list triggers this load, and its failure is logged and rethrown as "Failed to
    // retrieve portals.".
    if (portals.isEmpty()) {
      try {
        updatePortalList();
      } catch (SmsGatewayException e) {
        LOGGER.fatal(
            LogTypes.SMS_GATEWAY,
            "could not update portal host list: " + e.getMessage(),
            e.getCause());
        throw new SmsGatewayException("Failed to retrieve portals.", e);
      }
    }
  }

  private void updateOutdatedPortalList() {
    // toMinutes truncates and the check is strictly greater: with a 60-minute interval, an age of
    // 60m59s does not refresh but 61m does.
    long diff = System.currentTimeMillis() - lastUpdated;
    if (TimeUnit.MILLISECONDS.toMinutes(diff) > updateIntervalMinutes) {
      LOGGER.debug(
          "time since last update "
              + DurationFormatUtils.formatDurationHMS(diff)
              + " > "
              + updateIntervalMinutes
              + " minutes.");
      // On failure lastUpdated is not advanced, so every following call retries the fetch.
      try {
        updatePortalList();
      } catch (SmsGatewayException e) {
        LOGGER.fatal(
            LogTypes.SMS_GATEWAY,
            "could not update portal host list: " + e.getMessage(),
            e.getCause());
      }
    }
  }

  /**
   * The configured values are copied first, so the URL warning in updatePortalList compares
   * against the configured URL; a failed fetch is only logged and leaves portals empty for
   * choosePortal to retry.
   */
  @AfterConfigActivation
  void afterConfigActivation() {
    portalListUrl = getPortalListDistributionUrl();
    portalListPort = getPortalListDistributionPort();
    try {
      updatePortalList();
    } catch (SmsGatewayException e) {
      LOGGER.fatal(
          LogTypes.SMS_GATEWAY,
          "failed to update portal list during config activation: " + e.getMessage());
    }
  }

  private void updatePortalList() throws SmsGatewayException {
    // Fetching and parsing happen outside the lock, and only the assignment of the results is
    // synchronized.
    PortalList newList = digestPortalList(new StringReader(fetchPortalList()));
    // Strings.CS.equals is null-safe; a differing URL is only reported, and the fetched value
    // replaces it below.
    if (!Strings.CS.equals(portalListUrl, newList.getConfigUrl())) {
      LOGGER.warn(
          LogTypes.CONFIGURATION_ERROR,
          "Update old portalListDistributionUrl value \""
              + portalListUrl
              + "\" to new value \""
              + newList.getConfigUrl()
              + "\"");
    }
    synchronized (updateLock) {
      portalListUrl = newList.getConfigUrl();
      portalListPort = newList.getConfigPort();
      updateIntervalMinutes = newList.getConfigReloadIntervalMinutes();
      portals = newList.getPortals();
      lastUpdated = System.currentTimeMillis();
    }
    // The portal count is read after the lock is released.
    LOGGER.info("updatePortalList() - updated portal list (" + portals.size() + " portals)");
  }

  /**
   * Fetches the portal list from the portal list distribution host.
   *
   * @return response message
   */
  private String fetchPortalList() throws SmsGatewayException {
    // Each fetch builds its workflow on whatever HTTP client getHttpClient returns at that moment.
    HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
    return workflow.executeToVerifiedMessage(new SwissphoneSmsGatewayFetchMessage(this));
  }

  @VisibleForTesting
  PortalList digestPortalList(Reader input) {

    // The aliases map the response's element names to fields, so <PortalList> holding <ConfigUrl>,
    // <ConfigPort>, <IntervalCfgReq> and an <ISPortals> collection of <ISPortal> elements, each
    // with <Url> and <Port>, becomes a PortalList.
    XStream xStream = XStreamHelper.createXStream(Portal.class, PortalList.class);

    xStream.alias("PortalList", PortalList.class);
    xStream.aliasField("ConfigUrl", PortalList.class, "configUrl");
    xStream.aliasField("ConfigPort", PortalList.class, "configPort");
    xStream.aliasField("IntervalCfgReq", PortalList.class, "configReloadIntervalMinutes");
    xStream.aliasField("ISPortals", PortalList.class, "portals");

    xStream.alias("ISPortal", Portal.class);
    xStream.aliasField("Url", Portal.class, "url");
    xStream.aliasField("Port", Portal.class, "port");

    return (PortalList) xStream.fromXML(input);
  }

  /**
   * A missing body is an error rather than a null result, unlike the null batch status that
   * deliveryStatusFromBatchStatus maps to UNKNOWN.
   */
  @VisibleForTesting
  BatchStatus digestBatchStatus(Optional<HttpEntity> entity) {
    if (entity.isEmpty()) {
      throw new FailureException("No response body found.");
    }
    try {
      // The root <GetBatchStatus> carries BatchID, Status and a Messages collection of <Message>
      // elements, each of which fills one MessageStatus.
      XStream xStream = XStreamHelper.createXStream(BatchStatus.class, MessageStatus.class);
      xStream.alias("GetBatchStatus", BatchStatus.class);
      xStream.aliasField("BatchID", BatchStatus.class, "id");
      xStream.aliasField("Status", BatchStatus.class, "status");
      xStream.aliasField("Messages", BatchStatus.class, "messageStatusList");

      xStream.alias("Message", MessageStatus.class);
      xStream.aliasField("MsgID", MessageStatus.class, "id");
      xStream.aliasField("MsgStatus", MessageStatus.class, "status");
      xStream.aliasField("NotificationMsg", MessageStatus.class, "notificationMsg");
      xStream.aliasField("ErrorCode", MessageStatus.class, "errorCode");
      xStream.aliasField("ErrorDescription", MessageStatus.class, "errorDescription");
      xStream.aliasField("DeliveryTimeStamp", MessageStatus.class, "deliveryTimeStamp");
      return (BatchStatus) xStream.fromXML(entity.get().getContent());
    } catch (IOException e) {
      // An IOException from reading the entity content is rethrown unchecked as FailureException.
      throw new FailureException(e);
    }
  }

  public enum PriorityEnumeration {
    low,
    normal,
    high
  }

  /**
   * Testlet behind the portal list URL button; it reports the required properties as configured
   * only when the URL, the user name and the password all resolve to non-empty values.
   */
  public static class SwissphoneSmsGatewayTestlet extends SmsGatewayTestlet {

    private static final ELogger LOG =
        ELoggerFactory.getLogger(SwissphoneSmsGatewayTestlet.class);

    @Override
    public boolean areRequiredPropertiesConfigured(
        PluginConfiguration config,
        ConfigurationEnvironment env,
        ConfigurationContext context) {

      try {
        String portalListDistributionUrlValue =
            StringPropertyValueReader.effectiveStringConfigValue(
                config, "portalListDistributionUrl", env, context);
        String usernameValue =
            StringPropertyValueReader.effectiveStringConfigValue(config, "username", env, context);
        String passwordValue =
            PasswordPropertyValueReader.effectivePasswordConfigValue(
                config, "password", env, context);

        // Each !isNotEmpty is true for null or "", so one missing value is enough to return false.
        if ((!StringUtils.isNotEmpty(portalListDistributionUrlValue))
            || (!StringUtils.isNotEmpty(usernameValue))
            || (!StringUtils.isNotEmpty(passwordValue))) {
          return false;
        } else {
          return true;
        }
      } catch (PropertyTypeMismatchException e) {
        LOG.error(LogTypes.SMS_GATEWAY, e);
        return false;
      }
    }
  }

  /**
   * Checks a TCP connection to the portal list URL, using connectTimeout read in seconds.
   */
  public static class SwissphoneSmsGatewayTcpTestlet extends ConnectionTestlet {

    @Override
    public Testlet.TestletResult performTest(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
        throws PropertyConfigurationException {
      String serviceUriValue =
          StringPropertyValueReader.effectiveStringConfigValue(
              config, "portalListDistributionUrl", env, context);
      Integer connectionTimeoutValue =
          IntegerPropertyValueReader.effectiveIntegerConfigValue(
              config, "connectTimeout", env, context);
      return checkTcp(serviceUriValue, Duration.ofSeconds(connectionTimeoutValue));
    }

    /**
     * Only the URL is required here; the SSL testlet below inherits this check.
     */
    public boolean areRequiredPropertiesConfigured(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
      return isURLPropertyConfigured(config, env, context, "portalListDistributionUrl");
    }

    @Override
    public String getRequiredPropertiesMissingMessage() {
      return "Please configure the property: "
          + PropertyDisplayNameReader.propertyDisplayName("portalListDistributionUrl");
    }
  }

  /**
   * Reuses the TCP testlet's required-property check, but its performTest makes an HTTPS request
   * to the portal list URL in place of the bare TCP check.
   */
  public static class SwissphoneSmsGatewaySSLTestlet extends SwissphoneSmsGatewayTcpTestlet {

    @Override
    protected Testlet.TestletResult checkSSL(
        PluginConfiguration c,
        ConfigurationEnvironment env,
        ConfigurationContext context,
        String hostUrl)
        throws PropertyConstraintViolationException, PropertyTypeMismatchException {

      // Every trust-store, proxy, certificate and timeout setting is read from the configuration
      // being tested rather than from this gateway's fields, so values not yet activated can be
      // tried.
      String trustStorePathValue =
          FilePropertyValueReader.effectiveFilePropertyValue(c, "trustStorePath", env, context);
      String trustStoreTypeValue =
          StringPropertyValueReader.effectiveStringConfigValue(c, "trustStoreType", env, context);
      String trustStorePasswordValue =
          PasswordPropertyValueReader.effectivePasswordConfigValue(
              c, "trustStorePassword", env, context);
      String proxyHostValue =
          StringPropertyValueReader.effectiveStringConfigValue(c, "proxyHost", env, context);
      Integer proxyPortValue =
          IntegerPropertyValueReader.effectiveIntegerConfigValue(c, "proxyPort", env, context);
      String proxyLoginUserValue =
          StringPropertyValueReader.effectiveStringConfigValue(c, "proxyLoginUser", env, context);
      String proxyLoginPasswordValue =
          PasswordPropertyValueReader.effectivePasswordConfigValue(
              c, "proxyLoginPassword", env, context);
      boolean allowOnlyTrustedCertsValue =
          BooleanPropertyValueReader.effectiveBooleanPropertyValue(
              c, "allowOnlyTrustedCerts", env, context);
      boolean verifyServerHostnameValue =
          BooleanPropertyValueReader.effectiveBooleanPropertyValue(
              c, "verifyServerHostname", env, context);
      Integer connectionTimeoutValue =
          IntegerPropertyValueReader.effectiveIntegerConfigValue(
              c, "connectTimeout", env, context);

      // Arguments follow the helper's order, in which the timeout comes before the two boolean
      // flags.
      return executeHttpsGetRequest(
          hostUrl,
          trustStorePathValue,
          trustStoreTypeValue,
          trustStorePasswordValue,
          proxyHostValue,
          proxyPortValue,
          proxyLoginUserValue,
          proxyLoginPasswordValue,
          connectionTimeoutValue,
          allowOnlyTrustedCertsValue,
          verifyServerHostnameValue);
    }

    @Override
    public Testlet.TestletResult performTest(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
        throws PropertyConfigurationException {
      String serviceUriValue =
          StringPropertyValueReader.effectiveStringConfigValue(
              config, "portalListDistributionUrl", env, context);
      return checkSSL(config, env, context, serviceUriValue);
    }
  }

  @Data
  public static class Portal {
    private String url;
    private int port;
  }

  /**
   * Parse target of digestPortalList; each initial value is one of the class defaults.
   */
  @Data
  public static class PortalList {
    private String configUrl = DEFAULT_CONFIG_HOST;
    private int configPort = DEFAULT_CONFIG_PORT;
    private List<Portal> portals = new ArrayList<>();
    private int configReloadIntervalMinutes = DEFAULT_CONFIG_RELOAD_INTERVAL_MINUTES;
  }

  /**
   * Parse target of one <Message> element; the delivery mapping reads only id, status, errorCode
   * and errorDescription.
   */
  @Data
  public static class MessageStatus {
    private String id;
    private String status;
    private String notificationMsg;
    private String errorCode;
    private String errorDescription;
    private String deliveryTimeStamp;
  }

  /**
   * Parse target of <GetBatchStatus>; status is used only when no message ID matches.
   */
  @Data
  public static class BatchStatus {
    private String id;
    private String status;
    private List<MessageStatus> messageStatusList = new ArrayList<>();
  }
}
