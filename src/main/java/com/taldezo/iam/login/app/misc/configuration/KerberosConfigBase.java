/*
 * Shared Kerberos/SPNEGO settings, namely keytab file, service principal and debug flag, that get
 * a logged-in service Subject once configuration is activated. After activation, one method warns
 * if a JVM Kerberos principal system property is set, and another performs a JAAS login with a
 * KerberosLoginConfig built from these fields. That login fills serviceSubject, which
 * getServiceSubject returns. Any failure in that login becomes an InitializeException, and until
 * it succeeds getServiceSubject throws.
 */
package com.taldezo.iam.login.app.misc.configuration;

import static com.taldezo.iam.core.misc.tanserver.LogTypes.CONFIGURATION_ERROR;

import com.taldezo.iam.authentication.application.configuration.kerberos.KerberosLoginConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.google.common.base.Preconditions;

import java.io.File;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
public abstract class KerberosConfigBase {

	private static final ELogger LOG = ELoggerFactory.getLogger(KerberosConfigBase.class);


	/**
	 * The JVM-wide system property whose presence is reported as conflicting with SPNEGO
	 * authentication.
	 */
	private static final String SUN_SECURITY_KRB5_PRINCIPAL = "sun.security.krb5.principal";


	@Getter
	@FileProperty(description = "The path of the Kerberos keytab file that should be used for Kerberos SPNEGO identity assertion.",
			optional = false, assureExistence = true,	isFile = true,
			assureReadable = true, exampleValues = "/etc/medusa.keytab")
	private File keytabFile;

	@Getter
	@StringProperty(description = "The Kerberos Service Principal Name (SPN) associated with Airlock IAM. " +
			"It is usually in the form <tt>HTTP/<i>&lt;FQDN&gt;</i></tt> or <tt>*</tt> " +
			"to allow all SPNs present in the keytab file.<br/>Optionally, the realm can be specified " +
			"if there's no default realm in the kerberos configuration file or if the SPN is associated " +
			"with a different realm/domain (see example values). ",
			optional = false, exampleValues = {"HTTP/login.company.example", "HTTP/login.company.example@REALM", "*"})
	private String servicePrincipal;

	@BooleanProperty(description = "Enable/Disable Kerberos debug logs.",
	optional = true, defaultValue = "false")
	private boolean enableDebugging;

	/**
	 * Null until createServiceSubject completes a successful login.
	 */
	private Subject serviceSubject;

	protected KerberosConfigBase(final File keytabFile, final String servicePrincipal,
			final boolean enableDebugging) {
		this.keytabFile = keytabFile;
		this.servicePrincipal = servicePrincipal;
		this.enableDebugging = enableDebugging;
	}

	public Subject getServiceSubject() {
		// Throws NullPointerException with this message until createServiceSubject has stored a
		// subject.
		return Preconditions.checkNotNull(serviceSubject, "@AfterConfigActivation not called.");
	}

	@AfterConfigActivation
	void checkKerberosSystemProperties() {
		// The check only logs an error and does not stop activation.
		if (System.getProperty(SUN_SECURITY_KRB5_PRINCIPAL) != null) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, "Kerberos related Java System Property \""
					+ SUN_SECURITY_KRB5_PRINCIPAL + "\" set to \""
					+ System.getProperty(SUN_SECURITY_KRB5_PRINCIPAL) +
					"\". Will interfere with Kerberos SPNEGO authentication!");
		}
	}

	@AfterConfigActivation
	void createServiceSubject() throws InitializeException {
		try {
			// A dedicated login Configuration is used, so the JVM-wide JAAS configuration is not
			// consulted.
			final Configuration loginConfig = new KerberosLoginConfig(keytabFile.getPath(), servicePrincipal, enableDebugging);
			final Set<Principal> princ = new HashSet<>(1);
			princ.add(new KerberosPrincipal(servicePrincipal));

			// The subject is created writable and with empty credential sets, so the login can add
			// the authenticated credentials to it.
			final Subject sub = new Subject(false, princ, new HashSet(), new HashSet());

			// No callback handler is given, so the login cannot prompt for anything and must use
			// what loginConfig provides.
			final LoginContext lc = new LoginContext("", sub, null, loginConfig);
			lc.login();
			// A login that returns without a subject is treated as a failure and reported like the
			// other failures.
			if (lc.getSubject() == null) {
				LOG.error(CONFIGURATION_ERROR, "Could not login Service Subject");
				throw new InitializeException("Could not login Service Subject");
			}

			serviceSubject = lc.getSubject();
			LOG.debug("Initialized Kerberos SPNEGO config for: " +
					StringUtils.normalizeSpace(lc.getSubject().toString()));
		} catch (RuntimeException e) {
			// This branch is reached when a RuntimeException is thrown, for example the
			// IllegalArgumentException KerberosPrincipal throws for a malformed name. The message
			// reports the configured principal.
			LOG.error(CONFIGURATION_ERROR, "Invalid service principal name or invalid realm: " +
					servicePrincipal);
			throw new InitializeException("Invalid service principal name or invalid realm: " +
					servicePrincipal, e);
		} catch (LoginException e) {
			// JAAS login failures are wrapped so that activation fails with an InitializeException
			// that keeps the cause.
			LOG.error(CONFIGURATION_ERROR, "Could not login Service Subject", e);
			throw new InitializeException("Could not login the Service Subject", e);
		}
	}

}
