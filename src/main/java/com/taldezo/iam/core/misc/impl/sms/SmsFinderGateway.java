/*
 * Sends SMS messages and queries their delivery status through an HTTP gateway appliance, as a
 * configurable plugin whose settings come from the annotated fields. sendSms first runs the
 * base-class input validation, then builds an HttpSmsGatewayWorkflow on the base class's HTTP
 * client and runs a send message object that receives this gateway. getDeliveryStatus runs a
 * status message object the same way and parses the plain-text reply through interpretResponse,
 * parseStatus and parseDeliveryStatus. Replies starting with "Err:" go to handleError, which
 * either throws or only logs, depending on silentlyHandledErrorCodes. Instances come from the
 * constructors or the builder, and the nested testlets check settings and connectivity from the
 * configuration editor.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.core.domain.model.sms.validation.DefaultPhoneNumberValidator;
import com.taldezo.iam.core.misc.sms.MessageIdNotFound;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.sms.SmsGatewayTestlet;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.collect.ImmutableMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * SMS gateway implementation for the MultiModem iSMS (formerly known as SMSFinder) appliance. Uses HTTP GET
 * requests with a defined set of parameters in the query string to send SMS messages.<br>
 * <br>
 * <b>Note:</b><ul>
 * <li>As the appliance uses an internal GSM modem to send SMS messages, the originator name is configured in the
 * device itself and cannot be set by this plugin, i.e. the originator set by Airlock IAM will be ignored.</li>
 * <li>The appliance supports querying the delivery status of SMS messages.</li>
 * </ul>
 * <br>
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
@Plugin(description = "SMS gateway implementation for the MultiModem iSMS (formerly known as SMSFinder) appliance. " +
    "Uses HTTP GET requests with a defined set of parameters in the query string to send SMS messages." +
    "<br/><b>Note:</b><ul>" +
    "<li>As the appliance uses an internal GSM modem to send SMS messages, the originator name is configured in the " +
    "device itself and cannot be set by this plugin, i.e. the originator set by Airlock IAM will be ignored.</li>" +
    "<li>The appliance supports querying the delivery status of SMS messages.</li>" +
    "</ul>", displayName = "SMS Finder Gateway"
)
public class SmsFinderGateway extends SmsHttpGatewayBase {
   private static final ELogger LOG = ELoggerFactory.getLogger(SmsFinderGateway.class);
   /**
    * Upper bound handed to the phone number validator in isValidPhoneNumber, so a number of 51
    * characters fails validation while one of 50 can still pass.
    */
   private static final int MAX_PHONE_NR_LENGTH = 50;
   private static final String URL_REL_PATH = "/sendmsg";

   /**
    * Package-private query parameter names for the gateway's requests; this class itself builds no
    * query string.
    */
   static final String PARAM_USERNAME = "user";
   static final String PARAM_PASSWORD = "passwd";
   static final String PARAM_APIMSGID = "apimsgid";

   /**
    * Maps the code that follows "Err:" in a reply to a readable text for handleError's log line
    * and exception. An unlisted code gives null, which string concatenation prints as "null". The
    * map is immutable, so it cannot be extended at runtime.
    */
   static final Map<String, String> ERROR_CODES = ImmutableMap.<String, String>builder()
         .put("601", "Authentication Failed")
         .put("602", "Parse Error")
         .put("603", "Invalid Category")
         .put("604", "SMS message size is greater than 160 chars")
         .put("605", "Recipient Overflow")
         .put("606", "Invalid Recipient")
         .put("607", "No Recipient")
         .put("608", "MultiModem iSMS is busy, can't accept this request")
         .put("609", "Timeout waiting for a TCP API request")
         .put("610", "Unknown Action Trigger")
         .put("611", "Error in broadcast trigger")
         .put("612", "System Error - Memory Allocation Failure")
         .put("613", "Invalid Modem Index")
         .put("614", "Invalid device model number")
         .build();

   /**
    * Required account name for the gateway. Its test button runs SmsFinderGatewayTestlet, which is
    * only offered once username, password and service URL are all non-empty.
    */
   @StringProperty(
      description = "Username used to send an SMS over this gateway.",
      optional = false,
      exampleValues = "fmuster"
   )
   @GroupProperty(groupIdentifier = "Basic Settings")
   @TestletProperty(buttonToolTip = "Send a test SMS to a receiver", testletClass = SmsFinderGatewayTestlet.class)
   private String username;

   /**
    * Required and marked sensitive. Its test button runs the shared SSL handshake testlet from
    * SmsGatewayTestlet, not the nested SmsFinderGatewaySSLTestlet.
    */
   @StringProperty(
      description = "Password used to send and SMS over this gateway.",
      optional = false,
      isSensitive = true
   )
   @GroupProperty(groupIdentifier = "Basic Settings")
   @TestletProperty(buttonToolTip = "Test SSL handshake", testletClass = SmsGatewayTestlet.SmsGatewaySSLTestlet.class)
   private String password;

   /**
    * May be configured with or without the "/sendmsg" path, because getServiceUrl adds it when
    * absent. The TCP testlet reads this raw configured value instead.
    */
   @StringProperty(
      displayName = "Service URL",
      description = "URL of the Gateway's HTTP interface.",
      optional = false,
      exampleValues = "http://172.24.33.55:5000/sendmsg"
   )
   @GroupProperty(groupIdentifier = "Basic Settings")
   @TestletProperty(buttonToolTip = "Test TCP connection", testletClass = SmsFinderGatewayTcpTestlet.class)
   private String serviceUrl;

   /**
    * Null means no modem was configured. The range 0 to 8 is declared on the property annotation
    * and is not checked again in this class.
    */
   @IntegerProperty(
      description = "Modem index to send SMS (available only for SF 400/800 models). " +
         "If modem is not specified in the request, the send request will be distributed via all the available modems.",
      optional = true,
      minValue = 0,
      maxValue = 8,
      exampleValues = {0, 1}
   )
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private Integer modemIndex;

   /**
    * Compared by exact string equality in handleError, so an entry must match the code text
    * exactly, for example "608". A null list has the same effect as an empty one: every error code
    * throws.
    */
   @StringListProperty(
      description = "Specifies the error codes which will be silently handled by the plugin, i.e. no exception will be " +
         "thrown when occurring, instead a warn-level log message will be emitted.",
      optional = true,
      minElements = 0,
      maxElements = 1024,
      exampleElements = {"601", "602", "603"}
   )
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private List<String> silentlyHandledErrorCodes;


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean flashSmsMessageSupported() {
      // Flash messages are reported as unsupported; sendSms accepts isFlashMsg but does not pass
      // it to the request.
      return false;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean multiSmsMessageSupported() {
      // Each call sends exactly one message to one phone number.
      return false;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean deliveryStatusSupported() {
      return false;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg) throws SmsGatewayException {
      // Runs before the workflow is created, so input rejected here causes no HTTP request at all.
      validateGatewayInputBeforeSending(originator, phoneNr, message);

      // A fresh workflow is created for each call on the client held by the base class. The
      // verified response text it returns becomes this method's result unchanged.
      final HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
      // Only phone number and message are passed; the originator is checked above but not used in
      // the request.
      return workflow.executeToVerifiedMessage(
         new SmsFinderGatewaySendMessage(this, phoneNr, message)
      );
   }


   /**
    * {@inheritDoc}
    */
   @Override
   protected ValidationResult isValidPhoneNumber(String phoneNumber) {
      // Built anew on each call from the default builder, with only the maximum length overridden.
      // All other phone number rules are those of the default validator.
      final DefaultPhoneNumberValidator validator = DefaultPhoneNumberValidator.defaultValidatorBuilder()
         .maxLength(Optional.of(MAX_PHONE_NR_LENGTH))
         .build();
      return validator.validate(phoneNumber);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public DeliveryStatus getDeliveryStatus(final String messageId) throws MessageIdNotFound, SmsGatewayException {
      // Fails fast before any HTTP request is built for a null id.
      Objects.requireNonNull(messageId, "messageId is null.");

      final HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
      // Raw reply text from the gateway. Its structure is interpreted below rather than by the
      // workflow.
      final String response = workflow.executeToVerifiedMessage(
         new SmsFinderGatewayStatusMessage(this, messageId)
      );

      // example response: ID: msg-id Status: 2
      return interpretResponse(messageId, response);
   }


   /**
    * Splits the reply on whitespace and picks a branch by the first token. "ID: abc Status: 2"
    * gives ["ID:", "abc", "Status:", "2"] and goes to parseStatus. "Err: 602" goes to handleError.
    * Anything else throws. When an error is silently handled, no status was set, so null is
    * returned to the caller of getDeliveryStatus.
    */
   private DeliveryStatus interpretResponse(final String messageId, final String response) throws MessageIdNotFound, SmsGatewayException {
      // example response: ID: msg-id Status: 2
      DeliveryStatus deliveryStatus = null;
      // With no separator given, StringUtils.split splits on any run of whitespace and drops empty
      // tokens.
      final String[] parts = StringUtils.split(response);
      // Case-insensitive, so "id:" or "Id:" also match.
      if (Strings.CI.equals(parts[ 0 ], "ID:")) {
         deliveryStatus = parseStatus(messageId, response, parts);
      }
      else if (Strings.CI.equals(parts[ 0 ], "Err:")) {
         // Returns normally only when the code is in silentlyHandledErrorCodes; deliveryStatus
         // then stays null.
         handleError(parts);
      }
      else {
         throw new SmsGatewayException("Could not parse response from gateway: \"" + response);
      }
      return deliveryStatus;
   }


   /**
    * Looks at the third token of a reply that began with "ID:". For "ID: abc Err: 606",
    * copyOfRange(parts, 2, 4) gives ["Err:", "606"], so handleError finds the code at index 1,
    * just as for a reply that starts with "Err:".
    */
   private DeliveryStatus parseStatus(final String messageId, final String response, final String[] parts) throws MessageIdNotFound, SmsGatewayException {
      // example response: ID: msg-id Status: 2
      DeliveryStatus deliveryStatus = null;
      if (Strings.CI.equals(parts[ 2 ], "Status:")) {
         deliveryStatus = parseDeliveryStatus(messageId, parts);
      }
      else if (Strings.CI.equals(parts[ 2 ], "Err:")) {
         // the error part starts after the message id
         handleError(Arrays.copyOfRange(parts, 2, parts.length));
      }
      else {
         throw new SmsGatewayException("Could not parse response from gateway: \"" + response);
      }
      return deliveryStatus;
   }


   /**
    * Reads the numeric status from the fourth token. "ID: abc Status: 4" gives 4 and so
    * NOT_DELIVERED. A non-numeric token makes Integer.parseInt throw NumberFormatException.
    */
   private DeliveryStatus parseDeliveryStatus(final String messageId, final String[] parts) throws MessageIdNotFound {
      // example response: ID: msg-id Status: 2
      final int statusCode = Integer.parseInt(parts[ 3 ]);
      final DeliveryStatus status;
      // Only codes 0 to 5 are mapped. Codes 0 to 4 each give a status, and code 5 ends with an
      // exception.
      switch (statusCode) {
         case 0: // delivery successful
            status =  DeliveryStatus.DELIVERED;
            break;
         case 1: // delivery failed
         case 4:
            status = DeliveryStatus.NOT_DELIVERED;
            break;
         // Both codes mean the message is still in progress, so a caller may query again later.
         case 2:
         case 3:
            status = DeliveryStatus.PENDING;
            break;
         // Carries the id that the caller passed in, not the one echoed in the reply.
         case 5: // invalid message id
            throw new MessageIdNotFound(messageId);
         // Unchecked and not a SmsGatewayException, so callers that catch only the declared
         // exceptions will not catch it.
         default:
            throw new IllegalStateException("Unsupported status code: " + statusCode);
      }
      return status;
   }


   /**
    * Reads the error code at index 1 and looks up its text in ERROR_CODES. If
    * silentlyHandledErrorCodes contains the code, it logs a warning with code and text and
    * returns. Otherwise it throws. For example, "Err: 608" with ["608"] configured only logs,
    * while with an empty or null list it throws SmsGatewayException with "(608)" and the mapped
    * text.
    */
   private void handleError(String[] parts) throws SmsGatewayException {
      // error response: Err: <error code> ...
      final String errId = parts[1];
      final String errMsg = ERROR_CODES.get(errId);
      if (silentlyHandledErrorCodes != null && silentlyHandledErrorCodes.contains(errId)) {
         LOG.warn(LogTypes.SMS_GATEWAY, "Error querying SMS delivery status (" + errId + "). Error silently handled. " + errMsg);
      } else {
         throw new SmsGatewayException("Error querying SMS delivery status (" + errId + "): " + errMsg);
      }
   }


   /**
    * Gets the username.
    */
   public String getUsername() {
      return username;
   }


   /**
    * Gets the password.
    */
   public String getPassword() {
      return password;
   }


   /**
    * Gets the URL of the Gateway's HTTP interface.
    */
   public String getServiceUrl() {
      // The suffix check is case-sensitive, so a URL ending in "/SENDMSG" still gets "/sendmsg"
      // appended. A null serviceUrl is returned as null by appendIfMissing.
      return Strings.CS.appendIfMissing(serviceUrl, URL_REL_PATH);
   }


   /**
    * Gets the modem index to send SMS.
    */
   public Integer getModemIndex() {
      return modemIndex;
   }

   /**
    * Gets the list of error codes to be silently handled.
    */
   public List<String> getSilentlyHandledErrorCodes() {
      return silentlyHandledErrorCodes;
   }

   //-----------------------------------------------------------------------------------------------------------------
   // constructors and builder

   @SuppressFBWarnings(justification = "generated code")
   @SuppressWarnings("squid:S00107")
   public SmsFinderGateway(
      final String proxyHost,
      final Integer proxyPort,
      final String proxyLoginUser,
      final String proxyLoginPassword,
      final boolean allowOnlyTrustedCerts,
      final boolean verifyServerHostname,
      final String correlationIdHeaderName,
      final File trustStorePath,
      final String trustStoreType,
      final String trustStorePassword,
      final int connectTimeout,
      final int visiblePhoneNumberDigitsInLog,
      final String username,
      final String password,
      final String serviceUrl,
      final Integer modemIndex,
      final List<String> silentlyHandledErrorCodes
   ) {
      // The base constructor takes these values in a different order from this constructor's
      // parameter list: trust-store values come before connectTimeout, and correlationIdHeaderName
      // comes after it. Keep the two lists matched by name when editing.
      super(proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, allowOnlyTrustedCerts, verifyServerHostname, trustStorePath, trustStoreType, trustStorePassword, connectTimeout, correlationIdHeaderName, visiblePhoneNumberDigitsInLog);
      // Stored as given. The list reference is shared with the caller, so later changes to that
      // list are visible to handleError.
      this.username = username;
      this.password = password;
      this.serviceUrl = serviceUrl;
      this.modemIndex = modemIndex;
      this.silentlyHandledErrorCodes = silentlyHandledErrorCodes;
   }


   /**
    * Each call returns a new, empty builder.
    */
   @SuppressFBWarnings(justification = "generated code")
   public static SmsFinderGatewayBuilder builder() {
      return new SmsFinderGatewayBuilder();
   }


   /**
    * Mutable holder for every constructor argument. Fields that are never set stay null, false or
    * 0, so connectTimeout is 0 unless it is set explicitly.
    */
   @SuppressFBWarnings(justification = "generated code")
   public static class SmsFinderGatewayBuilder {
      @SuppressFBWarnings(justification = "generated code")
      private String proxyHost;
      @SuppressFBWarnings(justification = "generated code")
      private Integer proxyPort;
      @SuppressFBWarnings(justification = "generated code")
      private String proxyLoginUser;
      @SuppressFBWarnings(justification = "generated code")
      private String proxyLoginPassword;
      @SuppressFBWarnings(justification = "generated code")
      private boolean allowOnlyTrustedCerts;
      @SuppressFBWarnings(justification = "generated code")
      private boolean verifyServerHostname;
      @SuppressFBWarnings(justification = "generated code")
      private String correlationIdHeaderName;
      @SuppressFBWarnings(justification = "generated code")
      private File trustStorePath;
      @SuppressFBWarnings(justification = "generated code")
      private String trustStoreType;
      @SuppressFBWarnings(justification = "generated code")
      private String trustStorePassword;
      @SuppressFBWarnings(justification = "generated code")
      private int connectTimeout;
      @SuppressFBWarnings(justification = "generated code")
      private int visiblePhoneNumberDigitsInLog;
      @SuppressFBWarnings(justification = "generated code")
      private String username;
      @SuppressFBWarnings(justification = "generated code")
      private String password;
      @SuppressFBWarnings(justification = "generated code")
      private String serviceUrl;
      @SuppressFBWarnings(justification = "generated code")
      private Integer modemIndex;
      @SuppressFBWarnings(justification = "generated code")
      private List<String> silentlyHandledErrorCodes;


      /**
       * Package-private, so code outside this package has to use builder().
       */
      @SuppressFBWarnings(justification = "generated code")
      SmsFinderGatewayBuilder() {
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder proxyHost(final String proxyHost) {
         this.proxyHost = proxyHost;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder proxyPort(final Integer proxyPort) {
         this.proxyPort = proxyPort;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder proxyLoginUser(final String proxyLoginUser) {
         this.proxyLoginUser = proxyLoginUser;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder proxyLoginPassword(final String proxyLoginPassword) {
         this.proxyLoginPassword = proxyLoginPassword;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder allowOnlyTrustedCerts(final boolean allowOnlyTrustedCerts) {
         this.allowOnlyTrustedCerts = allowOnlyTrustedCerts;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder verifyServerHostname(final boolean verifyServerHostname) {
         this.verifyServerHostname = verifyServerHostname;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder correlationIdHeaderName(final String correlationIdHeaderName) {
         this.correlationIdHeaderName = correlationIdHeaderName;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder trustStorePath(final File trustStorePath) {
         this.trustStorePath = trustStorePath;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder trustStoreType(final String trustStoreType) {
         this.trustStoreType = trustStoreType;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder trustStorePassword(final String trustStorePassword) {
         this.trustStorePassword = trustStorePassword;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder connectTimeout(final int connectTimeout) {
         this.connectTimeout = connectTimeout;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder visiblePhoneNumberDigitsInLog(final int visiblePhoneNumberDigitsInLog) {
         this.visiblePhoneNumberDigitsInLog = visiblePhoneNumberDigitsInLog;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder username(final String username) {
         this.username = username;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder password(final String password) {
         this.password = password;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder serviceUrl(final String serviceUrl) {
         this.serviceUrl = serviceUrl;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder modemIndex(final Integer modemIndex) {
         this.modemIndex = modemIndex;
         return this;
      }


      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGatewayBuilder silentlyHandledErrorCodes(final List<String> silentlyHandledErrorCodes) {
         this.silentlyHandledErrorCodes = silentlyHandledErrorCodes;
         return this;
      }


      /**
       * Each call creates a new gateway from the current values. The builder can be reused, and
       * successive builds share the same list reference.
       */
      @SuppressFBWarnings(justification = "generated code")
      public SmsFinderGateway build() {
         return new SmsFinderGateway(
            proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, allowOnlyTrustedCerts,
            verifyServerHostname,
            correlationIdHeaderName,
            trustStorePath, trustStoreType, trustStorePassword,
            connectTimeout, visiblePhoneNumberDigitsInLog, username, password, serviceUrl,
            modemIndex, silentlyHandledErrorCodes);
      }


      @Override
      @SuppressFBWarnings(justification = "generated code")
      public String toString() {
         // Prints every held value as stored, in the order of the constructor's parameters.
         return "SmsFinderGateway.SmsFinderGatewayBuilder(" +
            "proxyHost=" + this.proxyHost +
            ", proxyPort=" + this.proxyPort +
            ", proxyLoginUser=" + this.proxyLoginUser +
            ", proxyLoginPassword=" + this.proxyLoginPassword +
            ", allowOnlyTrustedCerts=" + this.allowOnlyTrustedCerts +
            ", verifyServerHostname=" + this.verifyServerHostname +
            ", correlationIdHeaderName=" + this.correlationIdHeaderName +
            ", trustStorePath=" + this.trustStorePath +
            ", trustStoreType=" + this.trustStoreType +
            ", trustStorePassword=" + this.trustStorePassword +
            ", connectTimeout=" + this.connectTimeout +
            ", visiblePhoneNumberDigitsInLog=" + this.visiblePhoneNumberDigitsInLog +
            ", username=" + this.username +
            ", password=" + this.password +
            ", serviceUrl=" + this.serviceUrl +
            ", modemIndex=" + this.modemIndex +
            ", silentlyHandledErrorCodes=" + this.silentlyHandledErrorCodes +
            ")";
      }
   }


   /**
    * Leaves every field null and relies on the implicit no-argument base constructor.
    */
   @SuppressFBWarnings(justification = "generated code")
   public SmsFinderGateway() {
   }


   /**
    * Sets only this class's five fields. The base class is set up by its implicit no-argument
    * constructor, so proxy, trust-store and timeout settings keep their base defaults.
    */
   @SuppressFBWarnings(justification = "generated code")
   public SmsFinderGateway(final String username, final String password, final String serviceUrl, final Integer modemIndex, final List<String> silentlyHandledErrorCodes) {
      this.username = username;
      this.password = password;
      this.serviceUrl = serviceUrl;
      this.modemIndex = modemIndex;
      this.silentlyHandledErrorCodes = silentlyHandledErrorCodes;
   }


   //-----------------------------------------------------------------------------------------------------------------
   // inner classes


   public static class SmsFinderGatewayTestlet extends SmsGatewayTestlet {
      private static final ELogger LOG = ELoggerFactory.getLogger(SmsFinderGatewayTestlet.class);

      /**
       * Resolves the effective values for the current environment and context. The test SMS is
       * possible only if all three are non-empty. A type mismatch is logged and treated as not
       * configured instead of being passed on.
       */
      public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
         try {
            final String usernameValue = StringPropertyValueReader.effectiveStringConfigValue(config, "username", env, context);
            final String passwordValue = PasswordPropertyValueReader.effectivePasswordConfigValue(config, "password", env, context);
            final String serviceUrlValue = StringPropertyValueReader.effectiveStringConfigValue(config, "serviceUrl", env, context);

            return StringUtils.isNotEmpty(serviceUrlValue) &&
               StringUtils.isNotEmpty(usernameValue) &&
               StringUtils.isNotEmpty(passwordValue);
         } catch (PropertyTypeMismatchException e) {
            LOG.error(LogTypes.SMS_GATEWAY, e);
            return false;
         }
      }
   }


   public static class SmsFinderGatewayTcpTestlet extends ConnectionTestlet {
      /**
       * Tests only whether a TCP connection to the configured URL can be opened within the connect
       * timeout.
       */
      public Testlet.TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
         // The raw configured value, read without getServiceUrl, so no "/sendmsg" is appended
         // here.
         final String serviceUriValue = StringPropertyValueReader.effectiveStringConfigValue(config, "serviceUrl", env, context);
         // Read from the base class's "connectTimeout" property and used as a number of seconds in
         // the Duration below.
         final Integer connectionTimeoutValue = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, "connectTimeout", env, context);

         return checkTcp(serviceUriValue, Duration.ofSeconds(connectionTimeoutValue));
      }


      /**
       * Delegates to the base helper by property name, so the test is offered only once serviceUrl
       * holds a URL.
       */
      public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
         return isURLPropertyConfigured(config, env, context, "serviceUrl");
      }


      /**
       * Uses the display name "Service URL" from the property annotation instead of the field
       * name.
       */
      public String getRequiredPropertiesMissingMessage() {
         return "Please configure the property: " + PropertyDisplayNameReader.propertyDisplayName("serviceUrl");
      }
   }


   /**
    * Inherits the required-property check and the missing-property message from the TCP testlet
    * and replaces only the test itself.
    */
   public static class SmsFinderGatewaySSLTestlet extends SmsFinderGatewayTcpTestlet {
      @Override
      public Testlet.TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
         final String serviceUriValue = StringPropertyValueReader.effectiveStringConfigValue(config, "serviceUrl", env, context);

         // Unlike checkTcp, checkSSL receives the whole configuration, environment and context
         // along with the URL, and it takes no explicit timeout.
         return checkSSL(config, env, context, serviceUriValue);
      }
   }
}
