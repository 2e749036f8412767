/*
 * Holds the settings for one SMPP SMS gateway, set through the Lombok builder, and turns them on
 * first request into a cloudhopper SmppSessionConfiguration that is kept in a field. Getters
 * expose the addressing indicators, timeouts, session limit, message charset and an smpp URI built
 * from the server host and port. Equality leaves out the stored session object, so two instances
 * with the same settings compare equal whether or not either has built it yet.
 */
package com.taldezo.iam.common.domain.model.sms;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.cloudhopper.commons.charset.Charset;
import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.ssl.SslConfiguration;
import com.cloudhopper.smpp.type.LoggingOptions;

import java.net.URI;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Builder
@EqualsAndHashCode(exclude = "smppSessionConfiguration")
public class SmppSmsGatewayConfiguration {

	private final int windowSize;

	@Getter
	@NonNull
	private final String sessionName;

	@NonNull
	private final com.cloudhopper.smpp.SmppBindType smppBindType;

	private final long connectionTimeout;

	@NonNull
	private final String serverIp;

	private final int serverPort;

	@NonNull
	private final String accountUsername;

	@NonNull
	private final String accountPassword;

	/**
	 * Type of number and numbering plan indicators as defined by SMPP 3.4.
	 */
	private final byte sourceTon;
	private final byte destTon;
	private final byte sourceNpi;
	private final byte destNpi;

	@Getter
	@NonNull
	private final SmppDataCodingScheme dataCodingScheme;

	@Getter
	@NonNull
	private final SmppFlashMode flashMode;

	private final int sendTimeout;

	private final int maxNumberOfSessions;

	@NonNull
	private final String messageEncodingCharset;

	private final boolean enableDebugging;

	@NonNull
	private final Optional<String> trustStorePath;
	@NonNull
	private final Optional<String> trustStorePassword;

	private final boolean useSsl;


	/**
	 * Null until getSmppSessionConfiguration first runs; after that every call returns this same
	 * object.
	 */
	private SmppSessionConfiguration smppSessionConfiguration;

	private void createSmppSessionConfiguration() {
		smppSessionConfiguration = new SmppSessionConfiguration();
		smppSessionConfiguration.setWindowSize(windowSize);
		smppSessionConfiguration.setName(sessionName);
		smppSessionConfiguration.setType(smppBindType);
		smppSessionConfiguration.setConnectTimeout(connectionTimeout);
		smppSessionConfiguration.setHost(serverIp);
		smppSessionConfiguration.setPort(serverPort);
		smppSessionConfiguration.setSystemId(accountUsername);
		smppSessionConfiguration.setPassword(accountPassword);
		// When useSsl is true, both Optionals must hold a value, or get() throws
		// NoSuchElementException. The one path and password serve as both key store and trust
		// store.
		if (useSsl) {
			SslConfiguration sslConfig = new SslConfiguration();
			sslConfig.setKeyStorePath(trustStorePath.get());
			sslConfig.setKeyStorePassword(trustStorePassword.get());
			sslConfig.setTrustStorePath(trustStorePath.get());
			sslConfig.setTrustStorePassword(trustStorePassword.get());
			smppSessionConfiguration.setUseSsl(true);
			smppSessionConfiguration.setSslConfiguration(sslConfig);
		}
		// SMPP interface version 3.4
		smppSessionConfiguration.setInterfaceVersion((byte) 0x34);
		smppSessionConfiguration.setLoggingOptions(getLoggingOptions());
	}

	/**
	 * A single flag switches both PDU logging and raw byte logging on or off together.
	 */
	private LoggingOptions getLoggingOptions() {
		LoggingOptions loggingOptions = new LoggingOptions();
		loggingOptions.setLogPdu(enableDebugging);
		loggingOptions.setLogBytes(enableDebugging);
		return loggingOptions;
	}

	/**
	 * Synchronized so that callers on several threads see one object built only once, instead of
	 * racing on the null check.
	 */
	public synchronized SmppSessionConfiguration getSmppSessionConfiguration() {
		if (smppSessionConfiguration == null)
			createSmppSessionConfiguration();

		return smppSessionConfiguration;
	}

	public byte getSourceTon() {
		return this.sourceTon;
	}

	public byte getDestTon() {
		return this.destTon;
	}

	public byte getSourceNpi() {
		return this.sourceNpi;
	}

	public byte getDestNpi() {
		return this.destNpi;
	}

	public int getSendTimeout() {
		return this.sendTimeout;
	}

	public int getMaxNumberOfSessions() {
		return this.maxNumberOfSessions;
	}

	/**
	 * Maps the configured name to a cloudhopper Charset again on each call; the result is not
	 * stored.
	 */
	public Charset getCharset() {
		return CharsetUtil.map(messageEncodingCharset);
	}

	public URI getServiceUri() {
		return IamUriBuilder.uriBuilder()
				.scheme("smpp")
				.host(serverIp)
				.port(serverPort)
				.build();
	}

}
