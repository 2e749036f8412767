package com.taldezo.iam.core.misc.impl.notification;

import com.taldezo.iam.core.misc.notification.EventNotificator;
import com.taldezo.iam.core.misc.notification.NotificationEvent;
import com.taldezo.iam.core.misc.notification.NotificationException;
import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.base.Joiner;
import com.google.common.io.Files;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Handles every {@link com.taldezo.iam.core.misc.notification.NotificationEvent} received by sending an email. The
 * configuration makes it possible to assemble a customized mail from the event information. It allows to completely
 * configure the from-address, to-address and subject of the mail to be sent for each event.
 * <p>The body of the mails are assembled by using a template that is read from a file with a configurable file name.</p>
 * <a name="mailTemplateFormat"><p><b>Detailed Information about the Format of the Mail Template File</b></p></a>
 * <p>The mail template may contain references enclosed in <code>&lt;%...%&gt;</code>. For each of these references,
 * the corresponding get-method call (bean-like) is performed on the event object and the return value of the method
 * call is used to substitute the corresponding reference in the mail body.</p>
 * Example: let the mail template contain the following excerpt.
 * <br/><br/> <code>Dear Mrs. &lt;%lastName%&gt;</code><br/><br/>&nbsp;<code>You are subject to our ...</code>
 * <br/>The method <code>getLastName()</code> is called on the event object handled and its return value replaces
 * the <code>&lt;%lastName%&gt;</code> in the mail body.
 */
@Plugin(description = "Event notificator that sends an " +
    "email to a configured address for each event. It uses SMTP to send emails.")
@NoArgsConstructor
public class MailNotificator implements EventNotificator {

  /**
   * Token used to identify mail template references. Any variable following this token (just like a "variable
   * interpolation" in Shell scripting) on the template is substituted by the value extracted from the corresponding
   * notification event.
   */
  private static final String BEGIN_REFERENCE_TOKEN = "<%";

  /**
   * Second token used to identify mail template references. Any variable preceeding this token (just like a "variable
   *  interpolation" in Shell scripting) on the templace is substituted by the value extracted from the corresponding
   * notification event.
   */
  private static final String END_REFERENCE_TOKEN = "%>";

  /**
   * Logging instance for this class.
   */
  private static final ELogger LOG = ELoggerFactory.getLogger(MailNotificator.class);

  /**
   * Minimum TCP port number for a SMTP connection.
   */
  private static final int MIN_PORT = 1;

  /**
   * Maximum TCP port number for a SMTP connection.
   */
  private static final int MAX_PORT = 65535;

  /**
   * Default SMTP port for SMTP connections.
   */
  private static final int DEFAULT_SMTP_PORT = 25;

  /**
   * Alternative SMTP port.
   */
  private static final int ALT_SMTP_PORT = 1025;

  @StringProperty(displayName = "SMTP Host",
                  description = "The name or ip address of the SMTP host (mail server).",
                  exampleValues = {"smtp", "mailer.company.com", "192.168.0.13"},
                  optional = false)
  private String smtpHost;

  /**
   * The accepted range is MIN_PORT to MAX_PORT, i.e. 1 to 65535.
   */
  @IntegerProperty(displayName = "SMTP Port",
                   description = "The port number of the SMTP server (mail server). Usually it is port 25.",
                   defaultValue = MailNotificator.DEFAULT_SMTP_PORT,
                   exampleValues = {MailNotificator.DEFAULT_SMTP_PORT, MailNotificator.ALT_SMTP_PORT},
                   optional = true,
                   minValue = MailNotificator.MIN_PORT,
                   maxValue = MailNotificator.MAX_PORT)
  private int smtpPort;

  @StringProperty(displayName = "SMTP User",
                  description = "The user to authenticate at the SMTP server. This property is optional. If not set " +
                                "or empty, no authentication is  performed when connecting to the SMTP server.",
                  optional = true,
                  exampleValues = {"mail", "root", "userxyz"}
                  )
  private String smtpUser;

  @StringProperty(displayName = "SMTP Password",
                  description = "The password to authenticate at the SMTP server. This property is optional. If not " +
                                "set or empty, no authentication is  performed when connecting to the SMTP server.",
                  optional = true,
                  isSensitive = true)
  private String smtpPassword;

  @StringProperty(description = "The from-address of the email being sent when handling an event.",
                  exampleValues = {"airlock@yourcompany.com", "authserver@intranet.net"},
                  optional = false)
  private String fromAddress;

  /**
   * Kept equal to the name of the fromAddress field; validateConfiguration reads the configured
   * value by this name.
   */
  private static final String FROM_ADDRESS_FIELD = "fromAddress";

  @StringListProperty(description = "The to-address of the email being sent when handling an event. "
                                    + "Multiple addresses can be specified using a comma-separated list "
                                    + "(no spaces!).",
                      exampleElements = {"airlock-admin@host.com", "alive@host.com", "bob@host.com"},
                      optional = false,
                      minElements = 1)
  private List<String> toAddresses;

  /**
   * Kept equal to the name of the toAddresses field; validateConfiguration reads the configured
   * list by this name.
   */
  private static final String TO_ADDRESSES_FIELD = "toAddresses";

  @StringProperty(description = "The subject of the email being sent when handling an event.",
                  exampleValues = {"Airlock IAM Notification: Renew Matrix Card", "Notificator for Password Letters"},
                  optional = false)
  private String mailSubject;

  @FileProperty(description = "The name of mail template file used to generate the mail body." +
                              "<p>The mail template may contain references enclosed in <code>" +
                              "&lt;%...%&gt;" + "</code>. A corresponding get-method call " +
                              "(bean-like) is performed on the event object and the return value of the method call " +
                              "is used to replace the reference.<br/>" +
                              "Example: let the mail template contain the following excerpt. <br/> " +
                              "<code>Dear Mrs. " +
                              "&lt;%lastName%&gt;" +
                              "</code><br/><br/>&nbsp;" +
                              "<code>You are subject to our ...</code><br/>" +
                              "The method <code>getLastName()</code> is invoked on the event object handled " +
                              "and the return value of the method replaces the " +
                              "<code>" + "&lt;%lastName%&gt;" + "</code> in " +
                              "the mail.</p>",
                  optional = false,
                  exampleValues = "instances/common/mail-template.txt",
                  assureExistence = true,
                  isFile = true,
                  assureReadable = true)
  private File mailTemplate;

  /**
   * This value is used both to decode the template file and as the charset of the mail body.
   */
  @StringProperty(description = "This optional property specifies the file encoding of the mail template file. <p>" +
                                  "This configuration property is optional. " +
                                  "If the property is not set, the default file encoding " +
                                  "(as returned by <code>System.getProperty(\"file.encoding\")</code> " +
                                  "is used.</p>",
                  allowedValues = {"UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15"},
                  optional = true,
                  defaultValue = "UTF-8")
  private String mailTemplateEncoding;

  /**
   * Null until preprocessConfiguration runs; derived from fromAddress.
   */
  private InternetAddress fromAddressObj;

  private InternetAddress[] toAddressesAsObjs;


  /**
   * Alternating literal text and getter names, always of odd length; null until
   * preprocessConfiguration runs.
   */
  private String[] parsedMailTemplate;

  /**
   * Creates a new {@link MailNotificator} with the given configuration.
   * @param smtpHost
   * The name or ip address of the SMTP host (mail server).
   * @param smtpPort
   *  The port number of the SMTP server (mail server).
   * @param smtpUser
   * The user to authenticate at the SMTP server. Do not set this property if you do not want to authenticate at the
   * SMTP server.
   * @param smtpPassword
   * The password to authenticate at the SMTP server.
   * @param fromAddress
   * The value to specify in the from-address of the email being sent.
   * @param mailSubject
   * The value to specify as the subject of the mail being sent.
   * @param toAddresses
   * The value to specify in the to-address of the email being sent.
   * @param mailTemplate
   * The name of mail template file used to generate mail for.
   * @param mailTemplateEncoding
   * The encoding in which the data in this file is stored.
   */
  @SuppressWarnings("squid:S00107") // justification: builder
  @Builder
  public MailNotificator(String smtpHost,
                         int smtpPort,
                         String smtpUser,
                         String smtpPassword,
                         String fromAddress,
                         List<String> toAddresses,
                         String mailSubject,
                         File mailTemplate,
                         String mailTemplateEncoding) {

    // Only stores the values; nothing is parsed or checked until preprocessConfiguration runs,
    // which must happen before handleEvent.
    this.smtpHost = smtpHost;
    this.smtpPort = smtpPort;
    this.smtpUser = smtpUser;
    this.smtpPassword = smtpPassword;
    this.fromAddress = fromAddress;
    this.toAddresses = toAddresses;
    this.mailSubject = mailSubject;
    this.mailTemplate = mailTemplate;
    this.mailTemplateEncoding = mailTemplateEncoding;
  }

  @Override
  public void handleEvent(NotificationEvent event) throws NotificationException {
    // A null event is ignored without logging or error.
    if (event != null) {
      LOG.info(LogTypes.MAIL_SENT,
               "handling notification event of type \"" + event.getClass().getName()
               + "\" by sending an email from \"" + fromAddressObj + "\" to \"" + toAddresses + "\"");
      try {
        StringBuffer mailText = assembleMailText(event);
        sendMailSmtp(mailText.toString());
      } catch (Exception e) {
        throw new NotificationException("error assembling mail body text or sending mail", e);
      }
    }
  }

  /**
   * Assembles the mail body text by replacings references in the mail template with values extracted from the event
   * object using the getter methods.
   * @param e The notification event to extract ths information from.
   * @return The assembled mail body text.
   * @throws SecurityException if the getter cannot be accessed
   * @throws IllegalArgumentException if the getter cannot be invoked on the event
   * @throws NoSuchMethodException if the event has no such getter
   * @throws IllegalAccessException if the getter cannot be accessed
   * @throws InvocationTargetException if the getter throws an exception
   */
  private StringBuffer assembleMailText(NotificationEvent e) throws SecurityException,
                                                                    IllegalArgumentException,
                                                                    NoSuchMethodException,
                                                                    IllegalAccessException,
                                                                    InvocationTargetException {
    // Fails with NullPointerException until preprocessConfiguration has run; handleEvent wraps
    // that into a NotificationException like any other error.
    String[] validParsedEmailTemplate = Objects.requireNonNull(this.parsedMailTemplate,
                                                               "AfterConfigActivation has not been called");
    StringBuffer res = new StringBuffer();
    // Even indices hold literal text and odd indices hold getter names, so the parity of i alone
    // decides what to do. For "Dear <%lastName%>!" the array is ["Dear ", "getLastName", "!"] and
    // the result is "Dear " + getLastName() + "!".
    for (int i = 0; i < validParsedEmailTemplate.length; i++) {
      if (i % 2 == 0) {
        res.append(validParsedEmailTemplate[i]);
      } else {
        res.append(callGetter(e, validParsedEmailTemplate[i]));
      }
    }
    return res;
  }

  /**
   * Send the mail using SMTP given the assembled mail text. Optionally, this method also authenticates at the SMTP
   * server.
   * @param mailBody
   * The assembled mail text to be sent in the mail.
   * @throws MessagingException
   * if anything goes wrong at the SMTP connection or during the authentication at the SMTP server.
   */
  private void sendMailSmtp(String mailBody) throws MessagingException {
    Objects.requireNonNull(mailBody);

    // The joined recipient string is built only when debug logging is enabled, so the non-debug
    // path does not pay for it.
    if (LOG.isDebugEnabled()) {
      InternetAddress[] validToAddressesAsObjs = Objects.requireNonNull(this.toAddressesAsObjs,
                                                                        "AfterConfigActivation has not been called");
      StringBuilder myToAddressesString = new StringBuilder();
      for (int i = 0; i < validToAddressesAsObjs.length; i++) {
        myToAddressesString.append(validToAddressesAsObjs[i].toString());
        // Commas go between addresses only, not after the last one.
        if (i + 1 < validToAddressesAsObjs.length) {
          myToAddressesString.append(',');
        }
      }
      LOG.debug("sending email from address \"" + fromAddressObj + "\" to address(es) \""
                + myToAddressesString + "\" using smtp server \""
                + smtpHost + ":" + smtpPort + "\" with subject \"" + mailSubject
                + "\" (smtp authentication is "
                + (smtpUser == null ? "OFF" : "ON (user = \"" + smtpUser + ")") + ")");
    }

    Properties props = new Properties();
    // SMTP AUTH is requested only when credentials remain after preprocessConfiguration, and the
    // connect below sends them only in that case.
    if (smtpUser != null) {
      props.put("mail.smtp.auth", "true");
    }

    // A new session is created for each mail. Host and port are not set as session properties but
    // passed to connect.
    Session mailSession = Session.getInstance(props);
    MimeMessage msg = new MimeMessage(mailSession);
    msg.setFrom(fromAddressObj);
    msg.setRecipients(Message.RecipientType.TO, toAddressesAsObjs);
    msg.setSubject(mailSubject);
    // The body is declared in the same charset the template was read with, so characters read from
    // the template remain representable.
    msg.setText(mailBody, mailTemplateEncoding);

    // try-with-resources closes the connection even when connect or sendMessage throws.
    try (Transport t = mailSession.getTransport("smtp")) {
      if (smtpUser != null) {
        t.connect(smtpHost, smtpPort, smtpUser, smtpPassword);
      } else {
        t.connect(smtpHost, smtpPort, null, null);
      }
      t.sendMessage(msg, toAddressesAsObjs);
    }
  }


  /**
   * Call a getter method on an object using its method name. Only simple no-parameter getter calls can be made using
   * this method. The result of the method call is returned in String format. This means, the result must be
   * convertible to a String using the <code>toString()</code> method.
   * @param e
   * The object to call the getter method on.
   * @param methodName
   * The name of the method to call on the object.
   * @return
   * A String representation of the value returned by the getter method.
   * @throws SecurityException if the getter cannot be accessed
   * @throws NoSuchMethodException if the object has no such getter
   * @throws IllegalArgumentException if the getter cannot be invoked on the object
   * @throws IllegalAccessException if the getter cannot be accessed
   * @throws InvocationTargetException if the getter throws an exception
   */
  private String callGetter(NotificationEvent e, String methodName) throws SecurityException,
                                                                           NoSuchMethodException,
                                                                           IllegalArgumentException,
                                                                           IllegalAccessException,
                                                                           InvocationTargetException {
    Objects.requireNonNull(e);
    Objects.requireNonNull(methodName);

    // getMethod only finds public no-argument methods, inherited ones included. A getter returning
    // null makes toString throw NullPointerException, so a single null value aborts the whole
    // mail.
    return e.getClass().getMethod(methodName).invoke(e).toString();
  }

  /**
   * Assemble the name of the getter method given the name of a member variable using the JavaBeans conventions.
   * Example:
   * <pre>
   * For a member variable <code>lastName</code> the getter method would be <code>getLastName</code>
   * </pre>
   * @param reference
   * The name of the member variable who's getter method name should be assembled (eg. <i>lastName</i>).
   * @return
   * The name of the getter method to call for this member variable (e.g. <i>getLastName</i>)
   */
  private static String getGetterMethodName(String reference) {
    Objects.requireNonNull(reference);

    // The reference is used untrimmed: "<% lastName %>" becomes "get lastName ", which only fails
    // with NoSuchMethodException when a mail is sent. An empty reference "<%%>" makes charAt(0)
    // throw StringIndexOutOfBoundsException, which is not turned into a ParseException.
    return "get" + Character.toUpperCase(reference.charAt(0)) + reference.substring(1);
  }

  /**
   * Parses a mail template given as a String. This method also removes the
   * {@value #BEGIN_REFERENCE_TOKEN} and {@value #END_REFERENCE_TOKEN} tokens (which in a valid template only enclose
   * java identifiers representing "getters".
   * @param text
   * A String representation of the mail template.
   * @return
   * An array of Strings. Every odd array element is the getter method name of a variable reference, every even
   * array element is plain text taken verbatim from the template.
   * @throws ParseException
   * if the mail template contains syntax errors.
   */
  private String[] parseMailTemplate(String text) throws ParseException {
    List<String> result = new ArrayList<>();
    int pos = 0;
    // The result always has odd length and starts and ends with literal text, possibly empty. A
    // template without references yields a single element, and an empty template yields [""].
    int tokenPos = text.indexOf(BEGIN_REFERENCE_TOKEN, pos);
    while (tokenPos > -1) {
      // copy text so far to result...
      result.add(text.substring(pos, tokenPos));
      pos = tokenPos + BEGIN_REFERENCE_TOKEN.length();
      // The end token is searched for right after the begin token, so a second "<%" before it
      // stays in the reference: "<%a<%b%>" gives the reference "a<%b".
      tokenPos = text.indexOf(END_REFERENCE_TOKEN, pos);
      if (tokenPos == -1) {
        // The error offset is always the last index of the template; the position of the unmatched
        // begin token appears only in the message.
        throw new ParseException("no matching \"" + END_REFERENCE_TOKEN  + "\" found for " + "\""
                                 + BEGIN_REFERENCE_TOKEN  + "\" found at position " + pos,
                                 text.length() - 1);
      }

      // convert the variable reference to the corresponding getter method...
      result.add(getGetterMethodName(text.substring(pos, tokenPos)));
      // The text after "%>" up to the next "<%", or to the end, becomes the next even element.
      pos = tokenPos + END_REFERENCE_TOKEN.length();
      tokenPos = text.indexOf(BEGIN_REFERENCE_TOKEN, pos);
    }
    result.add(text.substring(pos));
    return result.toArray(String[]::new);
  }

  @ConfigurationValidator
  static void validateConfiguration(PluginConfiguration config,
                                    ConfigurationEnvironment env,
                                    ConfigurationContext context,
                                    Environment validationEnvironment)
      throws ConfigurationException {
    // check from address...
    try {
      // Only checks the syntax of the address; the parsed object is discarded and created again in
      // preprocessConfiguration.
      new InternetAddress(StringPropertyValueReader.effectiveStringConfigValue(config,
                                                FROM_ADDRESS_FIELD, env, context));
    } catch (AddressException e) {
      throw new PropertyConstraintViolationException(FROM_ADDRESS_FIELD, config, env, context, "Invalid address", e);
    }

    // check to addresses...
    for (String toAdr : StringListPropertyValueReader.effectiveStringListConfigValue(config,
                                                                                     TO_ADDRESSES_FIELD, env, context)) {
      try {
        // Each list element must be a single address; an invalid entry names the offending value
        // in the error.
        new InternetAddress(toAdr);
      } catch (AddressException e) {
        throw new PropertyConstraintViolationException(TO_ADDRESSES_FIELD, config, env, context,
                                                       "Invalid address: \"" + toAdr + "\".", e);
      }
    }
  }


  @AfterConfigActivation
  void preprocessConfiguration() throws InitializeException {
    try {
      // Parsed again even though validateConfiguration checked the same value, because this
      // instance needs the InternetAddress objects and may have been built through the builder.
      fromAddressObj = new InternetAddress(fromAddress);
    } catch (AddressException e) {
      throw new InitializeException(
          "invalid from-address in configuration property \"fromAddress\": \"" + fromAddress + "\"", e);
    }

    // Authentication needs both values. If only one is set, both are cleared, so afterwards
    // smtpUser != null implies smtpPassword != null and later code checks smtpUser alone. Only
    // null counts as unset here; an empty string is kept.
    if (smtpUser == null && smtpPassword != null) {
      LOG.warn(LogTypes.CONFIGURATION_ERROR, "Non-plausible configuration: Property \"smtpUser\" is not set but "
                                             + "property \"smtpPassword\" is set. NO SMTP AUTHENTICATION IS USED!");
      smtpUser = null;
      smtpPassword = null;
    } else if (smtpUser != null && smtpPassword == null) {
      LOG.warn(LogTypes.CONFIGURATION_ERROR, "Non-plausible configuration: Property \"smtpPassword\" is not set but "
                                             + "property \"smtpUser\" is set. NO SMTP AUTHENTICATION IS USED!");
      smtpUser = null;
      smtpPassword = null;
    }

    try {
      int i = 0;
      // The array keeps the order of the configured list and is both the message's TO header and
      // the envelope recipients in sendMailSmtp.
      toAddressesAsObjs = new InternetAddress[toAddresses.size()];
      for (String currentAddress : toAddresses) {
        toAddressesAsObjs[i] = new InternetAddress(currentAddress);
        i++;
      }
    } catch (AddressException e) {
      throw new InitializeException("Invalid to-address in configuration property \"toAddresses\".", e);
    }

    LOG.info(LogTypes.TRACE_MESSAGE, PluginLoader.getDisplayName(this) + ": mail host (smtp) = \""
                                     + smtpHost + ":" + smtpPort + "\", smtp authentication: "
                                     + (smtpUser == null ? "OFF" : "ON (user = \"" + smtpUser + ")") + ", "
                                     + "from-address = \""
                                     + fromAddressObj + "\", to-address(es) = \"" + toAddresses
                                     + "\", subject = \"" + mailSubject + "\"");

    // preload preprocessed mail template...
    try {
      // Files.readLines drops line terminators, so CRLF and LF templates both end up with "\n"
      // line breaks and a trailing newline in the file is lost. The template is read and parsed
      // once here; later edits to the file have no effect until reactivation.
      parsedMailTemplate = parseMailTemplate(Joiner.on("\n").
                            join(Files.readLines(mailTemplate, Charset.forName(mailTemplateEncoding))));
    } catch (IOException e) {
      // Template errors are raised at activation, so a broken template stops the plugin from
      // starting instead of failing on each event.
      throw new InitializeException("error opening mail template file \"" + mailTemplate
                                    + "\" (must be on class path if not otherwise specified)", e);
    } catch (ParseException e) {
      throw new InitializeException("error while parsing mail template file \"" + mailTemplate + "\"", e);
    }
  }
}
