package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.CertificateCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedCertificate;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.certificate.CertificateAuthenticatorBase;
import com.taldezo.iam.core.misc.impl.authen.certificate.CertificateContentExtractor;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.naming.InvalidNameException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Authenticator used to perform authentication based on X509 certificates.
 * <p>
 * <i>Warning 1:</i> This authenticator assumes that some external process can guarantee
 * that the certificate belongs to the authenticating entity.
 * This is typically done by challenging the entity to sign something with the 
 * corresponding private key. This is, for example, the case in an SSL handshake
 * involving client certificate verification.</p>
 * 
 * <p>
 * <i>Warning 2:</i> This authenticator does <b>not check</b> whether the
 * certificate was signed by a trusted entity. This must be done prior to calling
 * this authenticator, typically during an SSL handshake.
 * </p>
 * <p>
 * The credentials passed to this authenticator must be of type
 * <class>CertificateCredential</class> or <class>UserCredential</class>.<br/>
 * If the credential contains a username (subtype of <class>UserCredential</class>)
 * the user name is stored in the authentication session for usage after successful
 * verification of the certificate.<br/>
 * If the credential contains a username but no certificate (type
 * <class>UserCredential</class> but not of subtype <class>CertificateCredential</class>),
 * this plugin responds with <code>CERTIFICATE_REQUIRED</code>.
 * This makes it suitable for usage with the <class>MetaAuthenticator</class>
 * plugin.
 * </p>
 * <p>
 * What checks are done on the certificate and how the user name and granted
 * roles (and possibly other data) are determined is specified by the configuration.
 * </p><p>There are two different (and mutual exclusive) ways how this plugin
 * determines the username given the client certificate:<br/>
 * (1) Extract username from client certificate. In this case the username
 * potentially passed as credential is ignored. Look at configuration property
 * <code>user-attribute</code> for this case.<br/>
 * (2) Take user name from the credential. In this case, the credential must
 * contain a username.<br/>
 * Independent of the way the username has been determined, a credential
 * persister can be used to verify that the client certificate really belongs
 * to the username. See property <code>credential-persister</code> for details.
 * If the client certificate does not match the data stored under the determined
 * username, the authentication response 
 * <code>AuthenticationFailedCertificate.CERTIFICATE_DOES_NOT_MATCH_USER</code> is
 * returned.
 * </p>
 * 
 * <p>The plugin writes the canonical class name description of this plugin 
 * to the context data container. The class name is stored under the key
 * <code>authPluginClassName </code>. A short description of this
 * authentication method is stored under the key
 * <code>authMethodShortDesc </code>. This information may be used by callers.</p>
 * 
 */
@Plugin(
	description =
	    "Authenticator used to perform authentication based on X509 certificates. " +
		"<p> <i>Warning 1:</i> This authenticator assumes that some external process can guarantee " +
		"that the certificate belongs to the authenticating entity. This is typically done by " +
		"challenging the entity to sign something with the  corresponding private key. This is, " +
		"for example, the case in an SSL handshake involving client certificate verification.</p> " +
		"<p> <i>Warning 2:</i> This authenticator does <b>not check</b> whether the certificate " +
		"was signed by a trusted entity. This must be done prior to calling this authenticator, " +
		"typically during an SSL handshake. </p> " +
		"<p> The credentials passed to this authenticator must be of type " +
		"<class>CertificateCredential</class> or <class>UserCredential</class>.<br/>" +
		"If the credential contains a username (subtype of <class>UserCredential</class>) " +
		"the user name is stored in the authentication session for usage after successful " +
		"verification of the certificate.<br/>" +
		"If the credential contains a username but no certificate (type " +
		"<class>UserCredential</class> but not of subtype <class>CertificateCredential</class>), " +
		"this plugin responds with <code>CERTIFICATE_REQUIRED</code>. This makes it suitable " +
		"for usage with the <class>MetaAuthenticator</class> plugin.</p> " +
		"<p> What checks are done on the certificate and how the user name and granted " +
		"roles (and possibly other data) are determined is specified by the configuration. " +
		"</p>" +
		"<p>There are two different (and mutual exclusive) ways how this plugin " +
		"determines the username given the client certificate:<br/>" +
		"(1) Extract username from client certificate. In this case the username " +
		"potentially passed as credential is ignored. Look at configuration property " +
		"<code>user-attribute</code> for this case.<br/>" +
		"(2) Take user name from the credential. In this case, the credential must " +
		"contain a username.<br/>" +
		"Independent of the way the username has been determined, a credential " +
		"persister can be used to verify that the client certificate really belongs " +
		"to the username. See property <code>credential-persister</code> for details. " +
		"If the client certificate does not match the data stored under the determined " +
		"username, the authentication response " +
		"<code>AuthenticationFailedCertificate.CERTIFICATE_DOES_NOT_MATCH_USER</code> is " +
		"returned.</p>" +
		"<p>The plugin writes the canonical class name description of this plugin " +
		"to the context data container. The class name is stored under the key " +
		"<code>authPluginClassName </code>. A short description of this " +
		"authentication method is stored under the key " +
		"<code>authMethodShortDesc </code>. This information may be used by callers.</p>",
	displayName = CertificateAuthenticator.PLUGIN_DISPLAY_NAME)
@Groups(groupSequence = {"Basic Settings", CertificateAuthenticator.RESOLVE_USER, "Advanced Settings"}, openGroups = "Basic Settings")
@PluginLicenseRestriction(moduleAffiliation = "ClientCertificate")
public class CertificateAuthenticator extends CertificateAuthenticatorBase {

	// Also used as the plugin display name in the class annotation.
	public static final String PLUGIN_DISPLAY_NAME = "Certificate Authenticator";

	/**
	 * Value of <code>userAttribute</code> if distinguished name of certificate
	 * is to be used as username.
	 */
	public static final String ATTR_DN = "dn";

	/**
	 * Value of <code>userAttribute</code> if the first alternative subject name 
	 * is to be used as username.
	 */
	public static final String ATTR_ALT_SUBJECT_NAME = "altSubjectName";

	/**
	 * Value of <code>userAttribute</code> if the certificate itself is to be used 
	 * as username.
	 */
	public static final String ATTR_CERTIFICATE = "certificate";

	/**
	 * Name of the resolve-user group.
	 */
	static final String RESOLVE_USER = "Resolve User Settings";

	private static final ELogger LOG = ELoggerFactory.getLogger(CertificateAuthenticator.class);

	/**
	 * Rule for certificate matching: Data of the credential bean is compared to the 
	 * content of the client certificate (i.e. to the whole distinguished name of 
	 * the certified subject and the certifier). This is the default value.
	 */
	public static final String POLICY_MATCH_DNS = "DNs";
	
	/**
	 * Rule for certificate matching: Data of the credential bean is compared only to 
	 * the subject part of the client certificate (i.e. the whole distinguished 
	 * name of the certified subject).
	 */
	public static final String POLICY_MATCH_SUBJECT_DN = "subject-DN";
	
	/**
	 * Rule for certificate matching: Data of the credential bean is compared only to 
	 * the common name (CN) part of the subject of the client certificate.
	 */
	public static final String POLICY_MATCH_CN = "CN";
	
	/**
	 * Rule for certificate matching: Data of the credential bean is compared to the 
	 * To-Be-Signed part of the client certificate.
	 */
	public static final String POLICY_MATCH_TBS = "TBS";
	
	/**
	 * Rule for certificate matching: Data of the credential bean is compared to the 
	 * DER encoded form of the certificate.
	 */
	public static final String POLICY_MATCH_CERT = "certificate";
	
	/**
	 * Rule for certificate matching: No check is done.
	 */
	public static final String POLICY_MATCH_NONE = "NONE";

	// A blank value means the username is taken from the credential instead of the certificate.
	@StringProperty(
			description = 
					"Defines how the user's username (or other piece of data used to look up the username) is " +
					"to be extracted from the certificate. " +
					"If this property is not defined, the username is not extracted from the certificate " +
					"but expected to be part of the credential passed to this plugin (see plugin " +
					"description)." +
					"<p>If a credential persister is configured (see below), the extracted user name is " +
					"used to look up the credential bean. The bean can be used for further checks." +
					"<br/><b>Note: </b> This can be used to find a user mapped to the certificate (e.g. " +
					"the CN of the certificate is stored with the username in the persistence layer). To " +
					"do so, configure the credential persister accordingly to look up the credential data " +
					"given the value defined by this property(which does not necessarily have to be the " +
					"real username). Then use the credential-bean-username property below to read the " +
					"real username from the credential bean." +
					"<br/><b>Note: </b>This property has precedence over the username in the credential " +
					"object. Thus, if this property is defined, any user information passed as credential " +
					"is ignored.</p>" +
					"<p>" +
					"Usually the username is part of the DN (distinguished name) of the certified subject.<br/> " +
					"This attribute specifies the attribute name of the username in the DN. Example: The value " +
					"\"cn\" will extract the common name from the DN and use this as username." +
					"</p>" +
					"<p>"+
					"The following values are treated especially: <ul>" +
					"   <li>\"dn\": use this value to use the whole distinguished name as username.</li>" +
					"   <li>\"altSubjectName\": use this value to use the alternative subject name as username.</li>" +
					" </ul>" +
					" See also configuration property \"strip-domain-from-username\"." +
					"</p><p>If this property is not defined, the plugin takes the username from the credential.</p>" +
					"<p>Look at property <code>credential-persister</code> to see how to validate that the user is " +
					"registered with for this client certificate.</p>"
		,
		suggestedValues = { 
			"cn", 
			"sAMAccountName",
			CertificateAuthenticator.ATTR_DN, 
			CertificateAuthenticator.ATTR_ALT_SUBJECT_NAME
		}
		,
		optional = true)
	@GroupProperty(groupIdentifier = CertificateAuthenticator.RESOLVE_USER)
	private String userAttribute;
	
	@BooleanProperty(
			description = 
					"If this property is set to TRUE and the username (see configuration " +
					"property \"user-attribute\") has a domain part (as in " +
					"\"john.doe@domain.com\"), the domain part is stripped off (resulting " +
					"in \"john.doe\"). <br/>This property is ignored if the configuration " +
					"property \"user-attribute\" is not defined or set to \"dn\".",
			defaultValue = "false",
			optional = true) 
	@GroupProperty(groupIdentifier = CertificateAuthenticator.RESOLVE_USER)
	private boolean stripDomainFromUsername;
	
	// When null, no lookup or match check is done, and the determined id is used directly as the
	// username.
	@PluginProperty(
			description =
				"Class name of the credential persister used to validate that the client certificate really belongs " +
				"to the user identifier by the username determined by this plugin (either taken from the credential " +
				"or from the client certificate)." +
				"<p>If this property is defined, the plugin is used to look up a credential bean " +
				"using the determined username (or other id determined by this plugin). Then a " +
				"check is performed whether the certificate really belongs to the user. " +
				"The check is defined by the separate configuration property \"matchPolicy\"." +
				"</p>" +
				"<p>How this plugin reacts if no credential record can be found is specified by " +
				"the separate property \"treat-no-credential-data-as-not-assigned\".</p>"
		,
		optional = true)
	@GroupProperty(groupIdentifier = CertificateAuthenticator.RESOLVE_USER)
	private CredentialPersister credentialPersister;

	
	// Only consulted when userAttribute is set.
	@PluginListProperty( displayName = "Username Transformation", 
		description = 
			"<p>Username transformers may transform the name a user states in the login-form into the single unique user-id required for the authentication process. </p>" +
			"<p>The transformation of a username takes place after extracting the user name from the presented certificate and " +
			" before the authenticator reads the user from persistency layer. " +
			"If a username is supplied from a previous authentication step, then no transformation is done here.</p>" +
			"<p>Transfomers can be chained, i.e. a first transformer could normalize the original name, " +
			"where the next transformer looks-up the normalized name in a database for eventual transformation matches. " + 
			"</p><p>A transformer can also signal that it already found the final user-id and the chain must stop after him.</p>"
		,
		optional = true) 
	@GroupProperty(groupIdentifier = CertificateAuthenticator.RESOLVE_USER)
	private List<UsernameTransformer> usernameTransformers;
	
	@BooleanProperty(
			description =
					"If a user persister is configured (see property \"user-persister\") and this property " +
					"is set to TRUE, user statistics (failed logins, etc.) are not updated. This is helpful " +
					"if this authenticator is part of a bigger authentication scheme (e.g. using the " +
					"MetaAuthenticator plugin).<p>This property is only relevant if a user persister is " +
					"configured.</p>",
			optional = true, 
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean doNotUpdateUserStatistics;

	// Read only when a credential bean has been loaded through the credential persister.
	@StringProperty(
			description =
					"Defines how this plugin checks whether a certificate belongs to the user or not. " +
					"<p>This check is only done if a credential bean has been loaded using the configured " +
					"credential persister.<br/> " +
					"The credential data of the credential bean is compared to the certificate depending on " +
					"the value of this property: <ul>" +
					"  <li>" +
					"    \"DNs\" : The distinguished names (DN) of the certificate subject and the issuer " +
					"is compared to the string data of the " +
					"   credential bean.  The comparison is case-insensitive. The DNs are encoded in " +
					"the following form for comparison: " +
					"\t &lt;issuer-dn&gt;ISSUER-DN&lt;/issuer-dn&gt;&lt;subject-dn&gt;SUBJECT-DN&lt;/subject-dn&gt;<br/>" +
					"    This is the default value.  " +
					"</li>" +
					"  <li>" +
					"    \"subject-DN\" : The DN of the certificate subject is compared to the string data " +
					"of the credential bean. The comparison is case-insensitive." +
					"    This setting can be combined with the setting \"issuer-dn-property\"  " +
					"</li>" +
					"  <li>" +
					"    \"CN\" : The common name (CN) of the certificate subject is compared to the string " +
					"data of the credential bean. The comparison is case-insensitive." +
					"    This setting can be combined with the setting \"issuer-dn-property\"  " +
					"</li>" +
					"  <li>" +
					"    \"TBS\" : The TBS (to-be-signed) part of the certificate is compared to the string " +
					"or binary data of the credential bean." +
					"     If the credential data is binary, the comparison is done byte-wise, if it " +
					"is a string type credential, the TBS-part is base64-encoded before comparing.  " +
					"</li>" +
					"  <li>" +
					"    \"certificate\" : The X509 certificate is compared to the string or binary data " +
					"of the credential bean." +
					"     If the credential data is binary, the comparison is done byte-wise, if it " +
					"is a string type credential, the certificate is base64-encoded before comparing.  " +
					"</li>" +
					"  <li>" +
					"    \"NONE\" : No check is performed.  " +
					"</li>" +
					"</ul></p>" +
					"<p><b>Note:</b> For backwards-compatibility, the default value of this property " +
					"is \"DNs\"!</p>" +
					"<p>If a credential record can be found but it contains no credential data, this " +
					"plugin responds with <code>CREDENTIAL_NOT_ASSIGNED</code> (can for example start a " +
					"registration process), if credential data can be found but does not match in this " +
					"check, <code>CERTIFICATE_DOES_NOT_MATCH_USER</code>. How the plugin behaves if " +
					"no credential record can be found at all is defined property " +
					"\"treat-no-credential-data-as-not-assigned\"." +
					"</p>",
			allowedValues = {
					CertificateAuthenticator.POLICY_MATCH_DNS,
					CertificateAuthenticator.POLICY_MATCH_SUBJECT_DN,
					CertificateAuthenticator.POLICY_MATCH_CN,
					CertificateAuthenticator.POLICY_MATCH_TBS,
					CertificateAuthenticator.POLICY_MATCH_CERT,
					CertificateAuthenticator.POLICY_MATCH_NONE,
			},
			defaultValue = CertificateAuthenticator.POLICY_MATCH_DNS,
			optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String matchPolicy;
	
	// Only used by the subject-DN and CN policies. A blank value disables the issuer check.
	@StringProperty(
			description =
					"The name of the credential context data property holding the DN " +
					"(distinguished name) of the issuer of the client certificate." +
					"<p>" +
					"This setting is only used in conjunction with match " +
					"policies \"CN\" and \"subject-DN\" and requires " +
					"that a credential persister is configured: In addition to matching the cn or subject dn " +
					"the issuer DN is also compared to the value stored " +
					"in the context property (of the credential context container) referenced by this setting.<br/>" +
					"The comparison is case-insensitive." +
					"</p>",
			optional = true,
			exampleValues = {"issuer_dn"})
	@GroupProperty(groupIdentifier = CertificateAuthenticator.RESOLVE_USER)
	private String issuerDnProperty;
	
	@BooleanProperty(
			description =
				"If set to true, comparison of distinguished names (DNs) supports various formats. " +
				"If set to true, the following DNs are considered to be equal:" +
				"<ul>" +
				" <li>a=A,b=B,c=C</li>" +
				" <li>c=C,b=B,a=A (backwards)</li>" +
				" <li>/a=A/b=B/c=C (slash notation)</li>" +
				" <li>/c=C/b=B/a=A (slash notation backwards)</li>" +
				" <li>a=A,b=B,x.y.z=C (where x.y.z is the OID for attribute c)</li>" +
				"</ul>" +
				"<p>" +
				"This affects match policy \"subject-DN\"  and it affects issuer DN comparison " +
				"if the property \"issuer-dn-property\" is defined." +
				"</p>", 
			optional = true, 
			defaultValue = "false")
	@GroupProperty(groupIdentifier = CertificateAuthenticator.RESOLVE_USER)
	private boolean multiFormatDnComparison;


	// When set, the username comes from this key in the bean's context data rather than from the
	// lookup id.
	@StringProperty(
			description =
					"Name (key) of a context data property in the credential " +
					"bean that defines the username to be used." +
					"<p>This property is used in situations where the username " +
					"cannot be extracted directly from the certificate but it " +
					"is determined by looking up a credential bean and reading the " +
					"username from it. If the referenced context data property cannot " +
					"be found, an AuthenticatorException is thrown.</p>" +
					"<p>If this property is defined, it usually makes sense to also " +
					"set the property \"treat-no-credential-data-as-not-assigned\" " +
					"to true.</p>",
			exampleValues={"username", "uid"},
			optional = true)
	@GroupProperty(groupIdentifier = CertificateAuthenticator.RESOLVE_USER)
	private String userProperty;
	
	// Only affects a NotFoundException from the credential persister lookup.
	@BooleanProperty(
			description =
					"If this property is set to \"TRUE\", this plugin responds with " +
					"<code>CREDENTIAL_NOT_ASSIGNED</code> if no credential bean " +
					"can be found at all. If it is \"FALSE\" (which is the default), " +
					"this plugin responds with <code>USER_NOT_FOUND</code>." +
					"<p>This property exists to make this plugin suitable for " +
					"situations where the username cannot be extracted directly from " +
					"the certificate but it is determined by looking up a credential " +
					"bean and reading the username from it. In this case not finding " +
					"a credential bean at all usually means that the certificate " +
					"has not yet been assigned. In the other case - i.e. the username " +
					"is directly read from the certificate - not finding the " +
					"credential bean usually means that the user does no more exist.</p>",
			defaultValue = "false", 
			optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean treatNoCredDataAsNotAssigned;

	
	// Roles are split on commas only, so a space left inside a role name is kept as part of it.
	@StringProperty(
			optional = true,
			exampleValues= {"role1,role2:300", "admin", "user:300,employee:600"},
			description = "A comma-separated list of roles (role names, optionally followed by a colon and a role idle timeout" +
					" in seconds) that are granted to authenticated users. Make sure not to use spaces between the values.")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String staticRoles;
	
	// Only used when the base class has no status checkers configured.
	@PluginProperty(description = 
			"The certificate status checker plug-in used to check the revocation status of the client certificate.\n" +
			"The status checker can for example use a CRL or an OCSP service to do this.\n" +
			"<p><b>Note:</b> If this optional property is not defined or empty (and no certificate status checker plugins\n" +
			"are configured by the property \"Cert Status Checkers\"), no status check is performed (i.e. all certificates" +
			" are considered to be non-revoked).</p>",
		optional = true
		)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private CertificateStatusChecker certificateStatusChecker;


	// Base class settings go to the superclass; the remaining arguments are stored without
	// validation.
	public CertificateAuthenticator(boolean checkValidityPeriod,
			List<CertificateStatusChecker> certStatusCheckers, UserPersister userPersister, int maxFailedLogins,
			Integer expiringCertificateWarningDays, List<UserValidator> additionalUserValidators, String userAttribute,
			boolean stripDomainFromUsername, CredentialPersister credentialPersister,
			List<UsernameTransformer> usernameTransformers, boolean doNotUpdateUserStatistics, String matchPolicy,
			String issuerDnProperty, boolean multiFormatDnComparison, String userProperty,
			boolean treatNoCredDataAsNotAssigned, String staticRoles,
			CertificateStatusChecker certificateStatusChecker) {
		super(checkValidityPeriod, certStatusCheckers, userPersister, maxFailedLogins, expiringCertificateWarningDays,
				additionalUserValidators);
		this.userAttribute = userAttribute;
		this.stripDomainFromUsername = stripDomainFromUsername;
		this.credentialPersister = credentialPersister;
		this.usernameTransformers = usernameTransformers;
		this.doNotUpdateUserStatistics = doNotUpdateUserStatistics;
		this.matchPolicy = matchPolicy;
		this.issuerDnProperty = issuerDnProperty;
		this.multiFormatDnComparison = multiFormatDnComparison;
		this.userProperty = userProperty;
		this.treatNoCredDataAsNotAssigned = treatNoCredDataAsNotAssigned;
		this.staticRoles = staticRoles;
		this.certificateStatusChecker = certificateStatusChecker;
	}


	// Resolves the username, either from the certificate through userAttribute or from the
	// credential. If a persister is configured, it matches the certificate against the stored
	// credential data, then runs the certificate checks and user data checks. On success, it may
	// move the stored credential to its next certificate.
	@Override
	public AuthenticationResult authenticate(@Nullable AuthenticationSession session, Credential credentials) throws AuthenticatorException {
		Objects.requireNonNull(credentials, "credentials null");
		// A username without a certificate is not an error. The result is CERTIFICATE_REQUIRED,
		// and the name is kept in the internal session so that a later call carrying only the
		// certificate can pick it up again at the session lookup below.
		if (credentials instanceof UserCredential && !(credentials instanceof CertificateCredential)) {
			// this is needed to make this plugin suitable for the MetaAuthenticator
			AuthenticationResult res = newAuthenticationFailure(AuthenticationFailedCertificate.CERTIFICATE_REQUIRED);
			// session is nullable, so the username can only be kept when an internal session is
			// available.
			ClientCertAuthenticationSession intSession = extractInternalSession(session);
			if (intSession != null) {
				intSession.setUsername(((UserCredential)credentials).getUserName());
			}
			return res;
		}
		// Any credential that is neither a plain UserCredential nor a CertificateCredential is a
		// usage error and is thrown.
		if (!(credentials instanceof CertificateCredential)) {
			throw new AuthenticatorException("Expecting credentials of type " + CertificateCredential.class.getName() +
					" but got credential of type " + credentials.getClass().getName());
		}
		X509Certificate cert = ((CertificateCredential)credentials).getCertificate();
		ClientCertAuthenticationSession intSession = extractInternalSession(session);
		// A credential carrying both a certificate and a username overwrites any username kept in
		// the session by an earlier call.
		if (credentials instanceof UserCredential && intSession != null) {
			intSession.setUsername(((UserCredential)credentials).getUserName());
		}
		
		// username as extracted from the certificate, before any transformation
		String usernameOrCredId;
		// This stays null when the username comes from the credential. PROVIDED_USERNAME is then
		// still added to the result, but with a null value.
		String providedUsername = null;
		// isBlank means an empty or whitespace-only userAttribute also selects the credential
		// username. No username transformation is applied on this path.
		if (StringUtils.isBlank(userAttribute)) {
			// take username from credential
			if (intSession != null) {
				usernameOrCredId = intSession.getUsername();
			} else {
				// Without a session no id is known. With a credential persister this leads to the
				// exception below; without one, the checks continue with a null username.
				usernameOrCredId = null;
			}
		} else {
			// extract username from the certificate
			providedUsername = extractUsername(cert);
			// Transformers run only on a name extracted from the certificate, never on one passed
			// in the credential.
			UsernameTransformationManager utm = new UsernameTransformationManager(usernameTransformers);
			try {
				usernameOrCredId = utm.transformProvidedUsername(providedUsername);
			} catch (NotUniqueException e1) {
				LOG.info(LogTypes.USER_INVALID_SAT, 
						"Could not transform the username '" + providedUsername + "' because it is not unique.", e1);
				return newAuthenticationFailure(AuthenticationFailed.USER_AMBIGUOUS);
			} catch (NotFoundException e2) {
				LOG.info(LogTypes.USER_INVALID_SAT, "Could not transform the username '" + providedUsername 
						+ "' because a mandatory transformation was not successful.", e2);
				return newAuthenticationFailure(AuthenticationFailed.USER_NOT_FOUND);
			}
		}

		String username;
		boolean matched2ndCertificate = false;
		CredentialBean storedCredBean = null;
		if (credentialPersister != null) {
			// look up the user's credential data in the persister
			if (usernameOrCredId == null) {
				throw new AuthenticatorException(
						"Could not determine username/id in certificate authenticator (" +
						"neither based on client certificate subject DN nor based on credential object passed " +
						"to this plugin). Wrong usage of plugin!");
			}
			try {
				// get credential bean
				storedCredBean = credentialPersister.getPersistentCredentialByUsername(usernameOrCredId);

				// get the username depending on the settings
				username = getUsernameForCredentialBean(storedCredBean, usernameOrCredId);
				
				if (!storedCredBean.hasCurrentData()) {
					// A record that exists but holds no current data is reported as not assigned,
					// even if next data is present.
					AuthenticationFailed failure = newAuthenticationFailure(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED);
					failure.addValueToContextData("username", username);
					return failure;
				}

				// and test whether the certificate really matches the user
				Object credData = storedCredBean.getCurrent().getData();
				Map<String, Object> credentialContextData = storedCredBean.getContextDataContainer();
				// The current credential data is tried first and the next data only on a mismatch.
				// matched2ndCertificate is true only when the current data did not match and the
				// next data did. That flag alone triggers the migration further down.
				if (!doesCertificateMatchCredentialBean(cert, username, credData, credentialContextData)) {
					if (storedCredBean.hasNextData()) {
						credData = storedCredBean.getNext().getData();
						if (doesCertificateMatchCredentialBean(cert, username, credData, credentialContextData)) {
							matched2ndCertificate = true;
						}
					}
					if (!matched2ndCertificate) {
						return newAuthenticationFailure(AuthenticationFailedCertificate.CERTIFICATE_DOES_NOT_MATCH_USER);
					}
				}
			} catch (NotUniqueException e) {
				// Several credential records for one id give USER_AMBIGUOUS rather than an
				// exception.
				return newAuthenticationFailure(AuthenticationFailed.USER_AMBIGUOUS);
			} catch (NotFoundException e) {
				// A missing credential record is reported as CREDENTIAL_NOT_ASSIGNED or
				// USER_NOT_FOUND, depending on treatNoCredDataAsNotAssigned.
				if (treatNoCredDataAsNotAssigned) {
					return newAuthenticationFailure(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED);
				} else {
					return newAuthenticationFailure(AuthenticationFailed.USER_NOT_FOUND);
				}
			} catch (PersisterException e) {
				// Any other persister failure aborts authentication with an exception instead of
				// producing a failed result.
				throw new AuthenticatorException("Error reading credential data for username/credential id \"" +
						usernameOrCredId + "\" (in certificate authenticator)", e);
			}
		} else {
			// no credential persister: the determined id is the username
			username = usernameOrCredId;
		}
		
		// according to this plugin's configuration, check the certificate and get the roles
		AuthenticationFailed failureFromCertCheck = checkCertificate(cert, username);
		// Holds either the certificate check failure or a success carrying the static roles.
		AuthenticationResult certResult;
		// A certificate check failure still goes through checkAndApplyUserData, so user data
		// handling is applied to failures as well as successes.
		if (failureFromCertCheck != null) {
			certResult = failureFromCertCheck;
		} else {
			// Static roles are parsed again on every successful check.
			certResult = newAuthenticationSuccess(new AuthenteeImpl(username, staticRoles()));
		}

		// check and apply user data, add context data to the result etc
		AuthenticationResult finalResult = checkAndApplyUserData(username, certResult);
		finalResult.addValueToContextData("PROVIDED_USERNAME", providedUsername);
		
		// Migration happens only after the whole result has succeeded, including the user checks
		// in checkAndApplyUserData. A login that fails later therefore never promotes the next
		// certificate. It also requires that only the next data matched, not the current data.
		if (finalResult.authenticationSucceeded() && storedCredBean != null && matched2ndCertificate) {
			// The bean is changed in memory before it is written. If makeCredentialPersistent
			// fails, an exception is thrown even though authentication succeeded, and the stored
			// record stays on the old current data.
			storedCredBean.migrateToNext();
			try {
				credentialPersister.makeCredentialPersistent(username, storedCredBean);
				AuditLogger.log("User " + username + " has migrated to the next certificate.");
				// The serial number is appended only when it is non-blank, giving for example
				// "Activated next certificate (1234).".
				UserTrailLogger.log(username, "Activated next certificate" 
						+ (StringUtils.isNotBlank(storedCredBean.getCurrent().getSerialNumber()) ? " (" + storedCredBean.getCurrent().getSerialNumber() + ")" : "") 
						+ ".");
			} catch (PersisterException e) {
				throw new AuthenticatorException("Error when migrating to next certificate", e);
			}
		}
		return finalResult;
	}

	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.CERTIFICATE_AUTHENTICATOR;
	}

	
	/**
	 * Extracts the username from the certificate.
	 * @param certificate The client certificate 
	 * @return The username.
	 * @throws AuthenticatorException on any error.
	 * @see CertificateAuthenticator#userAttribute
	 */
	private String extractUsername(X509Certificate certificate) throws AuthenticatorException {
		// The special values are matched case-insensitively, so "DN" also selects the whole
		// subject DN. Any other value is treated as the name of a DN attribute, for example "cn".
		// stripDomainFromUsername is passed only for the alternative subject name and DN attribute
		// cases.
		if (userAttribute.equalsIgnoreCase(CertificateAuthenticator.ATTR_DN)) {
			return CertificateContentExtractor.extractSubjectDn(certificate);
		} else if (userAttribute.equalsIgnoreCase(CertificateAuthenticator.ATTR_CERTIFICATE)) {
			return CertificateContentExtractor.extractEntireContent(certificate);
		} else if (userAttribute.equalsIgnoreCase(CertificateAuthenticator.ATTR_ALT_SUBJECT_NAME)) {
			return CertificateContentExtractor.extractFirstAlternativeSubjectName(certificate, stripDomainFromUsername);
		} else {
			return CertificateContentExtractor.extractAttributeValueFromDn(certificate, userAttribute, stripDomainFromUsername);
		}
	}
	
	
	/**
	 * Get the username for a credential bean based on the given value to be looked up 
	 * (normally a client certificate subject DN or another certificate subfield).
	 * @param credentialBean the credential bean found by the lookup
	 * @param lookupId the id used for the lookup
	 * @return the username
	 * @throws AuthenticatorException if the configured user property is missing in the bean
	 */
	private String getUsernameForCredentialBean(
			final CredentialBean credentialBean,
			final String lookupId
			) throws AuthenticatorException {
		Objects.requireNonNull(credentialBean, "credentialBean must not be null");
		Objects.requireNonNull(lookupId, "lookupId must not be null");
		// A blank userProperty makes the lookup id itself the username. A value held under the key
		// is used through its toString form; a missing key throws.
		if (StringUtils.isNotBlank(userProperty)) {
			// take the username from a field of the credential bean
			Object value = credentialBean.getContextDataContainer().get(userProperty);
			if (value == null) {
				throw new AuthenticatorException("Could not find the username in the context data container of credential "
						+ "bean referenced by id \"" + lookupId + "\" using property key \"" + userProperty + "\"");
			}
			return value.toString();
		} else {
			// take the user id that was the source for the credential account lookup
			// (normally either the certificate data or the username submitted along
			// with the certificate)
			return lookupId;
		}
	}
	

	/**
	 * Test the certificate matches the data stored for the user in the credential bean loaded from
	 * the persister. Returns true if the certificate matches, false otherwise.
	 * @param cert the certificate
	 * @param username the username under which the record has been found
	 * @param credData the credential data for the user (read from the persister)
	 * @param credContextData the context data for the credential lookup
	 */
	private boolean doesCertificateMatchCredentialBean(
			X509Certificate cert,
			String username,
			Object credData,
			Map<String, Object> credContextData
			) throws AuthenticatorException
	{
		// Returns false on a mismatch and logs why. It throws for an unknown policy, for an
		// unsupported data type, or when the certificate cannot be encoded.
		Objects.requireNonNull(cert, "cert must not be null");
		Objects.requireNonNull(credData, "The credential data must not be null.");
		
		String stringCredData = null; 	// set if the credential data is a string:
										// if not, the other variable byte[] binaryCredData is set
		byte[] binaryCredData = null; 	// set if the credential data is *not* a string:
										// if it is a string, the other variable String stringCredData is set
		// get the credential data as a string or byte[]
		if (credData instanceof String) {
			// trimToNull turns a blank or whitespace-only string into null. Under DNs that value
			// never matches, because equalsIgnoreCase(null) is false. Under TBS and certificate it
			// falls into the byte comparison against a null array, which also never matches.
			stringCredData = StringUtils.trimToNull((String)credData);
		} else if (credData instanceof byte[]) {
			binaryCredData = (byte[]) credData;
		} else {
			// Any other data type is reported as an IllegalStateException, not an
			// AuthenticatorException.
			throw new IllegalStateException("Unknown credential type, neither STRING nor BINARY.");
		}
		
		// The field is read once, so every branch below tests the same value.
		String matchPolicyLocal = matchPolicy;
		// Policies are compared case-insensitively, so "dns" selects the DNs policy. A null
		// matchPolicy matches no branch and ends in the unknown-policy exception. The "DNs"
		// default comes only from the property annotation; the builder and the no-argument
		// constructor leave the field null.
		if (CertificateAuthenticator.POLICY_MATCH_DNS.equalsIgnoreCase(matchPolicyLocal)) {
			// concatenate certificate issuer and subject DN
			String dnsInCert = CertUtils.getIssuerAndSubjectDnAsString(cert).trim();
			// Binary credential data leaves stringCredData null, so the DNs policy only ever
			// matches string data.
			if (!dnsInCert.equalsIgnoreCase(stringCredData)) {
				LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The client certificate to be verified does not belong to the user \"" + username +
						"\": The information in the certificate is \"" + dnsInCert +
						"\" but the information from the credential persister is \"" + stringCredData + "\".");
				return false;
			}
			return true;
		} else if (CertificateAuthenticator.POLICY_MATCH_SUBJECT_DN.equalsIgnoreCase(matchPolicyLocal)) {
			// subject part of certificate DN
			String dnInCert = cert.getSubjectX500Principal().getName().trim();
			if (stringCredData == null || !areDistinguishedNamesEqual(dnInCert, stringCredData)) {
				LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The client certificate to be verified does not belong to the user \"" + username +
						"\": The information in the certificate is \"" + dnInCert +
						"\" but the information from the credential persister is \"" + stringCredData + "\".");
				return false;
			}
			// The issuer comparison runs only after the subject DN has matched. Its result then
			// decides the outcome alone.
			if (checkIssuerDnWithSeparateContextDataAttribute()) {
				return doesIssuerDnMatchSeparateContextDataAttribute(cert, username, credContextData);
			}
			return true;
		} else if (CertificateAuthenticator.POLICY_MATCH_CN.equalsIgnoreCase(matchPolicyLocal)) {
			// CN attribute of certificate DN
			String dnInCert = cert.getSubjectX500Principal().getName().trim();
			// The CN is taken from the RFC 2253 subject string. It is compared case-insensitively
			// and never with the multi-format rules.
			String cnInCert = CertUtils.getAttributeValueFromDn(dnInCert, "CN");
			if (stringCredData == null || !cnInCert.equalsIgnoreCase(stringCredData)) {
				LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The client certificate to be verified does not belong to the user \"" + username +
						"\": The information in the certificate is \"" + cnInCert +
						"\" but the information from the credential persister is \"" + stringCredData + "\".");
				return false;
			}
			if (checkIssuerDnWithSeparateContextDataAttribute()) {
				return doesIssuerDnMatchSeparateContextDataAttribute(cert, username, credContextData);
			}
			return true;
		} else if (CertificateAuthenticator.POLICY_MATCH_TBS.equalsIgnoreCase(matchPolicyLocal)) {
			// the TBS part (to-be-signed) part of the X509 certificate
			try {
				byte[] tbsInCert = cert.getTBSCertificate();
				// TBS and certificate comparisons are exact and case-sensitive, unlike the DN
				// policies. Only surrounding whitespace in the stored string is tolerated, because
				// of the earlier trimToNull.
				String tbsInCertBase64 = Base64.encodeBase64String(tbsInCert);
	    		
	    		// if stored data is a string, compare base64-encoded version
				if (stringCredData != null) {
					if (!tbsInCertBase64.equals(stringCredData)) {
						LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The client certificate to be verified does not belong to the user \"" + username +
								"\": The information in the certificate is \"" + tbsInCertBase64 +
								"\" but the information from the credential persister is \"" + stringCredData + "\".");
						return false;
					}
				} else {
					// Binary stored data is compared byte for byte. Base64 is used here only to
					// make the log message readable.
					if (!Arrays.equals(tbsInCert, binaryCredData)) {
						LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The client certificate to be verified does not belong to the user \"" + username +
								"\": The information in the certificate is (base-64-encoded for this message) \"" + tbsInCertBase64 +
								"\" but the information from the credential persister is (base-64-encoded for this message) \"" +
								Base64.encodeBase64String(binaryCredData) + "\".");
						return false;
					}
				}
			} catch (CertificateEncodingException e) {
				// An encoding failure aborts authentication instead of counting as a mismatch.
				throw new AuthenticatorException("Exception extracting TBS-part from X509 certificate (comparing certificate data and credential bean data for user \""
						+ username + "\": " + e.getMessage(), e);
			}
			return true;
		} else if (CertificateAuthenticator.POLICY_MATCH_CERT.equalsIgnoreCase(matchPolicyLocal)) {
			// the DER encoded form of the X509 certificate
			try {
				// getEncoded returns the DER encoding of the whole certificate. It is compared the
				// same way as the TBS part.
				byte[] certBytes = cert.getEncoded();
				String certBytesBase64 = Base64.encodeBase64String(certBytes);
	    		
	    		// if stored data is a string, compare base64-encoded version
				if (stringCredData != null) {
					if (!certBytesBase64.equals(stringCredData)) {
						LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The client certificate to be verified does not belong to the user \"" + username +
								"\": The information in the certificate is \"" + certBytesBase64 +
								"\" but the information from the credential persister is \"" + stringCredData.trim() + "\".");
						return false;
					}
				} else {
					if (!Arrays.equals(certBytes, binaryCredData)) {
						LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The client certificate to be verified does not belong to the user \"" + username +
								"\": The information in the certificate is (base-64-encoded for this message) \"" + certBytesBase64 +
								"\" but the information from the credential persister is \"" + Base64.encodeBase64String(binaryCredData) + "\".");
						return false;
					}
				}
			} catch (CertificateEncodingException e) {
				throw new AuthenticatorException("Exception getting the DER encoded form of the X509 certificate " +
						"(comparing certificate data and credential bean data for user \""
						+ username + "\": " + e.getMessage(), e);
			}
			return true;
		} else if (CertificateAuthenticator.POLICY_MATCH_NONE.equalsIgnoreCase(matchPolicyLocal)) {
			// Even with no check, the credential data must be non-null and either a String or a
			// byte[]. Otherwise the checks above throw before this point.
			return true;
		} else {
			throw new AuthenticatorException("Unknown match-policy \"" + matchPolicyLocal + "\".");
		}
	}


	// With multi-format comparison, a string that cannot be parsed as a DN counts as a mismatch
	// and is logged, rather than thrown. Without it, the comparison is a plain case-insensitive
	// string compare.
	private boolean areDistinguishedNamesEqual(String oneDn, String otherDn) {
		if (multiFormatDnComparison) {
			try {
				return CertUtils.multiFormatPrincipalEquals(oneDn, otherDn);
			} catch (InvalidNameException e) {
				LOG.warn(LogTypes.CHECK_CREDENTIAL_SAT, "Cannot compare DN \"" + oneDn + "\" to DN \"" + otherDn + "\" because "
						+ "one of them is not a valid DN: " + e.getMessage(), e);
				return false;
			}
		} else {
			return oneDn.equalsIgnoreCase(otherDn);			
		}
	}


	/**
	 * Check the issuer DN of the certificate against an explicitly stored value in the credential
	 * bean. This check is only done if the configuration property {@link CertificateAuthenticator#issuerDnProperty}
	 * is configured.
	 * @param cert the client certificate
	 * @param username the username used in case of failure
	 * @param credContextData the context data of the credential lookup
	 * @return true unless there is a mismatch between the issuer in the certificate and
	 * the value stored in the credential context data container of the credential bean 
	 */
	private boolean doesIssuerDnMatchSeparateContextDataAttribute(X509Certificate cert,
			String username, Map<String, Object> credContextData) {
		String propertyName = issuerDnProperty;
		// Callers only reach this method when the property is not blank. The blank case therefore
		// accepts without looking at the context data.
		if (StringUtils.isBlank(propertyName)) {
			// this should normally not be the case
			return true;
		}
		// A missing container or a missing entry counts as a mismatch, so a persister without the
		// context data column configured rejects every certificate.
		if (credContextData == null) {
			LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The issuer DN of the client certificate to be verified does not match "
					+ "the issuer DN stored with user \"" + username + "\": No context data container available (issuer-dn-property "
					+ "is \"" + propertyName + "\").");
			return false;
		}
		Object propertyValue = credContextData.get(propertyName);
		if (propertyValue == null) {
			LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The issuer DN of the client certificate to be verified does not match "
					+ "the issuer DN stored with user \"" + username + "\": No data in property \"" + propertyName + "\" "
					+ "(config property \"issuerDnProperty\"). Maybe the context data columns of the used credential persister "
					+ "are not configured correctly.");
			return false;
		}
		// Non-string values are compared through their toString form.
		String issuerDnOnUser = propertyValue.toString().trim();
		String issuerDnInCert = cert.getIssuerX500Principal().getName().trim();
		// The value stored on the user is compared with the certificate issuer. Both values are
		// trimmed first, and the same multi-format setting applies as for the subject DN.
		if (!areDistinguishedNamesEqual(issuerDnOnUser, issuerDnInCert)) {
			LOG.info(LogTypes.CHECK_CREDENTIAL_SAT, "The issuer DN of the client certificate to be verified does not match "
					+ "the issuer DN stored with user \"" + username + "\": Issuer DN in certificate is \"" + issuerDnInCert
					+ "\" but issuer DN stored in credential context data attribute \"" + propertyName	+ "\" is \""
					+ issuerDnOnUser + "\".");
			return false;
		}
		return true;
	}
	
	
	/**
	 * @return true if the issuer DN of the certificate is to be explicitly checked against a
	 * value stored in the credential context data.
	 */
	private boolean checkIssuerDnWithSeparateContextDataAttribute() {
		// Non-blank, rather than non-null, so an empty property disables the issuer check.
		return StringUtils.isNotBlank(this.issuerDnProperty);
	}


	/**
	 * Transform the property staticRoles to a string[]
	 */
	private String[] staticRoles() {
		// Example: "user:300,employee:600" gives ["user:300", "employee:600"]. The idle timeout
		// suffix is passed on unparsed. StringTokenizer skips empty tokens, so "a,,b" gives ["a",
		// "b"], but "a, ,b" gives ["a", "", "b"] after trimming.
		if (StringUtils.isBlank(staticRoles)) {
			return new String[0];
		}
		List<String> l = new ArrayList<>();
		StringTokenizer st = new StringTokenizer(staticRoles, ",");
		while (st.hasMoreTokens()) {
			l.add(st.nextToken().trim());
		}
		return l.toArray(String[]::new);
	}

	
	// Package-private, so code in the same package can replace the persister after construction.
	void setCredentialPersister(CredentialPersister credPersister) {
		this.credentialPersister = credPersister;
	}
	

	// Status checkers configured on the base class take precedence. The single
	// certificateStatusChecker is used only when that list is null or empty. The result is a new
	// list, and it is empty when neither is configured.
	@Override
	public List<CertificateStatusChecker> getCertStatusCheckers() {
		List<CertificateStatusChecker> list = super.getCertStatusCheckers();
		if (list != null && !list.isEmpty()) {
			return list;
		}
		
		// fall back to the single status checker plugin
		list = new ArrayList<>();
		if (certificateStatusChecker != null) {
			list.add(certificateStatusChecker);
		}
		return list;
	}


	@Override
	protected boolean updateUserStatistics() {
		// The configuration flag is stored inverted, so the default false means statistics are
		// updated.
		return !doNotUpdateUserStatistics;
	}


	@SuppressFBWarnings(justification = "generated code")
	public static CertificateAuthenticatorBuilder builder() {
		return new CertificateAuthenticatorBuilder();
	}

	// Every field keeps its Java default until it is set by other means, so matchPolicy is null
	// here as well.
	@SuppressFBWarnings(justification = "generated code")
	public CertificateAuthenticator() {
	}


	/**
	 * Builder for {@link CertificateAuthenticator}.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static class CertificateAuthenticatorBuilder {
		@SuppressFBWarnings(justification = "generated code")
		private boolean checkValidityPeriod;
		@SuppressFBWarnings(justification = "generated code")
		private List<CertificateStatusChecker> certStatusCheckers;
		@SuppressFBWarnings(justification = "generated code")
		private UserPersister userPersister;
		@SuppressFBWarnings(justification = "generated code")
		private int maxFailedLogins;
		@SuppressFBWarnings(justification = "generated code")
		private Integer expiringCertificateWarningDays;
		@SuppressFBWarnings(justification = "generated code")
		private List<UserValidator> additionalUserValidators;
		@SuppressFBWarnings(justification = "generated code")
		private String userAttribute;
		@SuppressFBWarnings(justification = "generated code")
		private boolean stripDomainFromUsername;
		@SuppressFBWarnings(justification = "generated code")
		private CredentialPersister credentialPersister;
		@SuppressFBWarnings(justification = "generated code")
		private List<UsernameTransformer> usernameTransformers;
		@SuppressFBWarnings(justification = "generated code")
		private boolean doNotUpdateUserStatistics;
		@SuppressFBWarnings(justification = "generated code")
		private String matchPolicy;
		@SuppressFBWarnings(justification = "generated code")
		private String issuerDnProperty;
		@SuppressFBWarnings(justification = "generated code")
		private boolean multiFormatDnComparison;
		@SuppressFBWarnings(justification = "generated code")
		private String userProperty;
		@SuppressFBWarnings(justification = "generated code")
		private boolean treatNoCredDataAsNotAssigned;
		@SuppressFBWarnings(justification = "generated code")
		private String staticRoles;
		@SuppressFBWarnings(justification = "generated code")
		private CertificateStatusChecker certificateStatusChecker;

		@SuppressFBWarnings(justification = "generated code")
		CertificateAuthenticatorBuilder() {
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder checkValidityPeriod(boolean checkValidityPeriod) {
			this.checkValidityPeriod = checkValidityPeriod;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder certStatusCheckers(List<CertificateStatusChecker> certStatusCheckers) {
			this.certStatusCheckers = certStatusCheckers;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder userPersister(UserPersister userPersister) {
			this.userPersister = userPersister;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder maxFailedLogins(int maxFailedLogins) {
			this.maxFailedLogins = maxFailedLogins;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder expiringCertificateWarningDays(Integer expiringCertificateWarningDays) {
			this.expiringCertificateWarningDays = expiringCertificateWarningDays;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder additionalUserValidators(List<UserValidator> additionalUserValidators) {
			this.additionalUserValidators = additionalUserValidators;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder userAttribute(String userAttribute) {
			this.userAttribute = userAttribute;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder stripDomainFromUsername(boolean stripDomainFromUsername) {
			this.stripDomainFromUsername = stripDomainFromUsername;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder credentialPersister(CredentialPersister credentialPersister) {
			this.credentialPersister = credentialPersister;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder usernameTransformers(List<UsernameTransformer> usernameTransformers) {
			this.usernameTransformers = usernameTransformers;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder doNotUpdateUserStatistics(boolean doNotUpdateUserStatistics) {
			this.doNotUpdateUserStatistics = doNotUpdateUserStatistics;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder matchPolicy(String matchPolicy) {
			this.matchPolicy = matchPolicy;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder issuerDnProperty(String issuerDnProperty) {
			this.issuerDnProperty = issuerDnProperty;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder multiFormatDnComparison(boolean multiFormatDnComparison) {
			this.multiFormatDnComparison = multiFormatDnComparison;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder userProperty(String userProperty) {
			this.userProperty = userProperty;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder treatNoCredDataAsNotAssigned(boolean treatNoCredDataAsNotAssigned) {
			this.treatNoCredDataAsNotAssigned = treatNoCredDataAsNotAssigned;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder staticRoles(String staticRoles) {
			this.staticRoles = staticRoles;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticatorBuilder certificateStatusChecker(CertificateStatusChecker certificateStatusChecker) {
			this.certificateStatusChecker = certificateStatusChecker;
			return this;
		}

		/**
		 * Setters that were never called leave their Java defaults: false, 0 or null. In
		 * particular, matchPolicy stays null unless set here.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public CertificateAuthenticator build() {
			return new CertificateAuthenticator(checkValidityPeriod, certStatusCheckers, userPersister, maxFailedLogins,
					expiringCertificateWarningDays, additionalUserValidators, userAttribute, stripDomainFromUsername,
					credentialPersister, usernameTransformers, doNotUpdateUserStatistics, matchPolicy, issuerDnProperty,
					multiFormatDnComparison, userProperty, treatNoCredDataAsNotAssigned, staticRoles, certificateStatusChecker);
		}

		@SuppressFBWarnings(justification = "generated code")
		@Override
		public String toString() {
			// Lists every builder field, including the persister and checker objects through their
			// own toString.
			return "CertificateAuthenticator.CertificateAuthenticatorBuilder(checkValidityPeriod=" + this.checkValidityPeriod + ", certStatusCheckers=" + this.certStatusCheckers + ", userPersister=" + this.userPersister + ", maxFailedLogins=" + this.maxFailedLogins + ", expiringCertificateWarningDays=" + this.expiringCertificateWarningDays + ", additionalUserValidators=" + this.additionalUserValidators + ", userAttribute=" + this.userAttribute + ", stripDomainFromUsername=" + this.stripDomainFromUsername + ", credentialPersister=" + this.credentialPersister + ", usernameTransformers=" + this.usernameTransformers + ", doNotUpdateUserStatistics=" + this.doNotUpdateUserStatistics + ", matchPolicy=" + this.matchPolicy + ", issuerDnProperty=" + this.issuerDnProperty + ", multiFormatDnComparison=" + this.multiFormatDnComparison + ", userProperty=" + this.userProperty + ", treatNoCredDataAsNotAssigned=" + this.treatNoCredDataAsNotAssigned + ", staticRoles=" + this.staticRoles + ", certificateStatusChecker=" + this.certificateStatusChecker + ")";
		}
	}
	
}
