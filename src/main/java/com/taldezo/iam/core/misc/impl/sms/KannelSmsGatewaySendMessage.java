/*
 * Builds a Kannel-style HTTP GET request that sends one SMS, then logs the outcome once the
 * gateway has answered. buildHttpRequest puts the recipient, sender, text, optional credentials
 * and a flash flag into the query string, and keeps the full URI in a field. verifyMessage reads
 * that field, so it should run after buildHttpRequest on the same instance. Credentials, the
 * service URI and the log masking width all come from the shared KannelSmsGateway.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.WWWFormCodec;

public class KannelSmsGatewaySendMessage implements HttpSmsGatewayMessage {
  private static final ELogger LOG = ELoggerFactory.getLogger(KannelSmsGatewaySendMessage.class);

  private static final String PARAM_USERNAME = "username";
  private static final String PARAM_PASSWORD = "password";
  private static final String PARAM_FROM = "from";
  private static final String PARAM_TO = "to";
  private static final String PARAM_TEXT = "text";
  private static final String PARAM_MCLASS = "mclass";

  /**
   * Captures "password=" in group 1 and its value up to the next "&", so
   * "...&password=abc&mclass=0" is logged as "...&password=[secret]&mclass=0".
   */
  private static final Pattern PWD_PATTERN = Pattern.compile("(" + PARAM_PASSWORD + "=)[^&]*");

  private final KannelSmsGateway smsGateway;
  private final String originator;
  private final String phoneNr;
  private final String message;
  private final boolean isFlashMsg;
  /**
   * Set by buildHttpRequest and null until then, in which case verifyMessage logs a placeholder
   * text instead.
   */
  private String uri;

  public KannelSmsGatewaySendMessage(KannelSmsGateway smsGateway, String originator, String phoneNr, String message, boolean isFlashMsg) {
    this.smsGateway = smsGateway;
    this.originator = originator;
    this.phoneNr = phoneNr;
    this.message = message;
    this.isFlashMsg = isFlashMsg;
  }

  @Override
  public HttpUriRequest buildHttpRequest() {
  List<NameValuePair> queryP = new ArrayList<NameValuePair>();
    queryP.add(new BasicNameValuePair(PARAM_TO, phoneNr));
    queryP.add(new BasicNameValuePair(PARAM_FROM, originator));
    queryP.add(new BasicNameValuePair(PARAM_TEXT, message));

    // Credentials are added only when non-empty, so a gateway without them sends only to, from and
    // text.
    if (StringUtils.isNotEmpty(smsGateway.getUsername())) {
      queryP.add(new BasicNameValuePair(PARAM_USERNAME, smsGateway.getUsername()));
    }

    if (StringUtils.isNotEmpty(smsGateway.getPassword())) {
      queryP.add(new BasicNameValuePair(PARAM_PASSWORD, smsGateway.getPassword()));
    }

    // mclass=0 is added only for flash messages; otherwise the parameter is left out entirely.
    if (isFlashMsg) {
      queryP.add(new BasicNameValuePair(PARAM_MCLASS, "0"));
    }

    // Values are form-encoded in UTF-8, so spaces and "&" in the text cannot break the query
    // string; the URI is kept for verifyMessage.
    uri = smsGateway.getServiceUri() + "?" + WWWFormCodec.format(queryP, StandardCharsets.UTF_8);
    return new HttpGet(uri);
  }

  @Override
  public void verifyMessage(String response) {
    String logUri = "Could not determine URI.";
    if(uri != null) {
      logUri = PWD_PATTERN.matcher(uri).replaceFirst("$1[secret]");
    }
    // At debug level the full phone number and the password-masked URI are logged; otherwise only
    // the number, masked to the configured visible digits, and the response.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Sent SMS message to " + phoneNr + " with request: \"" + logUri + "\" and response: \"" + response + "\"");
    } else {
      LOG.info(LogTypes.SERVER_INFO_SYS, "Sent SMS message to " + maskPhoneNumberDigits(phoneNr) + ". Response: \"" + response + "\"");
    }
  }

  private String maskPhoneNumberDigits(String s) {
    return PhoneUtils.maskPhoneNumber(s, smsGateway.getVisiblePhoneNumberDigitsInLog());
  }

  /**
   * Always returns null, so no message ID is taken from a Kannel response.
   */
  @Override
  public String extractMessageId(String response) {
    return null;
  }
}
