/*
 * Builds the eCall version 1 HTTP GET request for one SMS and checks the reply for a success code.
 * buildHttpRequest assembles the query parameters, encodes them as ISO-8859-1 form data after the
 * gateway's service URI, and stores that URI. verifyMessage puts the stored URI, with the password
 * masked, into error text, so it can only show the request once buildHttpRequest has run. The code
 * between "ResultCode:" and "ResultText" in the response is looked up in the gateway's result-code
 * enum, and any code except 0 raises SmsGatewayException.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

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

public class EcallSmsGatewaySendMessage implements HttpSmsGatewayMessage {
	private static final ELogger LOG = ELoggerFactory.getLogger(EcallSmsGatewaySendMessage.class);
	/**
	 * Group 1 keeps the "AccountPassword=" name, and the value matches up to the next "&", so
	 * replaceFirst("$1[secret]") hides only the encoded password.
	 */
	private static final Pattern PWD_PATTERN = Pattern.compile("(AccountPassword=)[^&]*");

	private final EcallSmsGateway smsGateway;
	private final String originator;
	private final String phoneNr;
	private final String message;
	private final boolean isFlashMsg;
	/**
	 * Set by buildHttpRequest and null until then; it is read only to build error messages.
	 */
	private String uri;

	public EcallSmsGatewaySendMessage(EcallSmsGateway smsGateway, String originator, String phoneNr, String message, boolean isFlashMsg) {
		this.smsGateway = smsGateway;
		this.originator = originator;
		this.phoneNr = phoneNr;
		this.message = message;
		this.isFlashMsg = isFlashMsg;
	}

	@Override
	public  HttpUriRequest buildHttpRequest() {
		List<NameValuePair> queryP = calculateQueryParameters();
		this.uri = smsGateway.getServiceUri() + "?" + WWWFormCodec.format(queryP, StandardCharsets.ISO_8859_1);
		return new HttpGet(uri);
	}

	private List<NameValuePair> calculateQueryParameters() {
		List<NameValuePair> queryP = new ArrayList<>();
		queryP.add(new BasicNameValuePair("WCI", "Interface"));
		queryP.add(new BasicNameValuePair("Function", "SendPage"));
		queryP.add(new BasicNameValuePair("Address", phoneNr));
		// CallBack is left out when the originator is null, empty or whitespace only, so eCall
		// uses its own default.
		if (StringUtils.isNotBlank(originator)) {
			queryP.add(new BasicNameValuePair("CallBack", originator));
		}
		queryP.add(new BasicNameValuePair("Message", calculateInternalMessage().toString()));
		queryP.add(new BasicNameValuePair("AccountName", smsGateway.getAccountUsername()));
		queryP.add(new BasicNameValuePair("AccountPassword", smsGateway.getAccountPassword()));
		queryP.add(new BasicNameValuePair("NoLog", "1"));
		if (isFlashMsg) {
			queryP.add(new BasicNameValuePair("MsgType", "Flash"));
		}
		return queryP;
	}

	/**
	 * Replaces each line break with the literal text "<cr><lf>"; a lone CR, a lone LF and a CR LF
	 * pair each produce one marker. For example, "a\r\nb\nc" becomes "a<cr><lf>b<cr><lf>c", and
	 * "a\r\rb" gets two markers.
	 */
	private StringBuilder calculateInternalMessage() {
		StringBuilder internalMessage = new StringBuilder(message.length() * 2);
		boolean inCrLfSequence = false;
		for (char c : message.toCharArray()) {
			if (c == '\r') {
				internalMessage.append("<cr><lf>");
				inCrLfSequence = true;
			} else if (c == '\n') {
				// An LF that comes straight after a CR is dropped, because the CR has already
				// written the marker.
				if (inCrLfSequence)
					inCrLfSequence = false;
				else
					internalMessage.append("<cr><lf>");
			} else {
				internalMessage.append(c);
				inCrLfSequence = false;
			}
		}
		return internalMessage;
	}

	@Override
	public void verifyMessage(String response) throws SmsGatewayException {

		String unclassifiedUri = "Could not determine URI.";
		if (uri != null) {
			unclassifiedUri = PWD_PATTERN.matcher(uri).replaceFirst("$1[secret]");
		}
		// For example, the body "ResultCode: 11301 ResultText: ..." gives the substring " 11301 ",
		// which trims to "11301" and resolves to RC11301.
		int startPos = response.indexOf("ResultCode:");

		if (startPos == -1)
			throw new SmsGatewayException("The response from Ecall could not be parsed. Could not find expected token \"ResultCode:\". "
					+ "The request was \"" + unclassifiedUri + "\" and the response body was \"" + response + "\"");
		startPos += ("ResultCode:").length();
		int endPos = response.indexOf("ResultText", startPos);
		if (endPos == -1) {
			throw new SmsGatewayException("The response from Ecall could not be parsed. Could not find expected \"ResultText\" token after the result code. "
					+ "The request was \"" + unclassifiedUri + "\" and the response body was \"" + response + "\"");
		}
		String resultCodeString = response.substring(startPos, endPos).trim();
		// A code that has no enum constant, including non-numeric text, makes valueOf throw
		// IllegalArgumentException rather than SmsGatewayException.
		EcallSmsGateway.EcallResultCode resultCode = EcallSmsGateway.EcallResultCode.valueOf("RC" + resultCodeString);
		if (resultCode != EcallSmsGateway.EcallResultCode.RC0) {
			throw new SmsGatewayException("Error sending sms message: " + resultCode + " (URL was \"" + unclassifiedUri + "\")");
		}
		// Only the masked number is logged, with as many visible digits as the gateway's
		// visiblePhoneNumberDigitsInLog setting allows.
		LOG.info(LogTypes.SERVER_INFO_SYS, "Sent SMS message to " + maskPhoneNumberDigits(this.phoneNr));
	}

	private String maskPhoneNumberDigits(String s) {
		return PhoneUtils.maskPhoneNumber(s, smsGateway.getVisiblePhoneNumberDigitsInLog());
	}

	@Override
	public String extractMessageId(String response) {
		// message id is not part of the response
		return null;
	}
}
