/*
 * Holds the SAML federation settings that the plugin framework fills into the annotated fields,
 * and answers key-based property lookups for the SAML library from them. After activation,
 * prepareConfig builds a map from each FederationProperty key to its enum constant. getProperty
 * then answers a key first from the fixed staticConfiguration map, then by letting the matching
 * constant read the current field values of this instance. Until prepareConfig has run, only the
 * static entries resolve and every other key yields null. A static validator separately checks
 * that every configured plugin class name can be loaded in the running JVM.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.saml2.infrastructure.plugin.SamlEncryptionProvider;
import com.taldezo.iam.saml2.infrastructure.plugin.SamlSignatureProvider;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.sun.identity.saml.xmlsig.KeyProvider;
import com.taldezo.iam.openfedlib.saml2.common.SignatureAlgorithm;

import jakarta.annotation.Nullable;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * The three groups appear in the order given, and the first two start expanded; the group names
 * used in field annotations must match these strings exactly or a property lands outside the
 * listed groups.
 */
@Plugin(description = "Federation settings used for all SAML 2.0 use-cases.", displayName = "SAML Federation Config")
@PluginLicenseRestriction(moduleAffiliation = { "SamlIdp", "SamlSp" })
@Groups(groupSequence = { "Basic Settings", SamlFederationConfig.SIGNATURE_SETTINGS, SamlFederationConfig.PLUGIN_SETTINGS },
		openGroups = { "Basic Settings", SamlFederationConfig.SIGNATURE_SETTINGS })
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class SamlFederationConfig {

	// Package-private compile-time constants so that both the class-level @Groups annotation and
	// the field-level @GroupProperty annotations can reference the same group name.
	static final String SIGNATURE_SETTINGS = "Signature Settings";
	static final String PLUGIN_SETTINGS = "Plugin Settings";

	// Besides ordinary logging, this logger is read once while the class is initialised to pick
	// the library debug level in staticConfiguration, so later changes to the log level do not
	// change that entry.
	private static final ELogger LOG = ELoggerFactory.getLogger(SamlFederationConfig.class);


	// Sentinel choice for the signature algorithm; it is listed among the allowed values and
	// XML_SIGNATURE_ALGORITHM turns it into null for the library.
	private static final String SHA1_AUTOMATIC_RSA_DSA = "SHA1 (automatic RSA/DSA)";

	// Fixed library settings that getProperty checks before the configurable ones, so a key placed
	// here hides any FederationProperty with the same key; none of the current keys overlap.
	// ImmutableMap.Builder.build rejects duplicate keys, so adding a key twice fails at class
	// initialisation.
	private static Map<String, String> staticConfiguration = new ImmutableMap.Builder<String, String>()
			.put("com.sun.identity.common.serverMode", "true")
			.put("com.sun.identity.saml.checkcert", "on")
			.put("com.sun.identity.saml2.xmlsig.SignatureProvider", SamlSignatureProvider.class.getName())
			.put("com.sun.identity.saml2.xmlenc.EncryptionProvider", SamlEncryptionProvider.class.getName())
			.put("com.iplanet.am.util.xml.validating", "off")
			// message level only when debug logging is enabled
			.put("com.iplanet.services.debug.level", LOG.isDebugEnabled() ? "message" : "warning")
			.build();


	// Key-to-constant index used by getProperty; empty until prepareConfig runs after activation.
	private final Map<String, FederationProperty> propertyMapper = Maps.newHashMap();

	@StringProperty(
			displayName = "Error Page URL",
			description = "URL where the user is redirected to when an internal SAML2 error happens. Use\n" +
					"<ul>\n" +
					"\t<li><tt>ui/app/error/message</tt> for Flow-based SAML2\n" +
					"\t\t<br>Relative URIs not starting with a slash are resolved against the current context path.\n" +
					"\t</li>\n" +
					"</ul>\n" +
					"<p>When customized and behind an Airlock Gateway (WAF), a \"URL Encryption Exception\" must be configured.</p>\n",
			optional = true, defaultValue = "ui/app/error/message", suggestedValues = { "ui/app/error/message" })
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String errorpageUrl;
	static final String ERROR_PAGE_URL_PROPERTY = "errorpageUrl";

	// Zero turns the check off; the value reaches the library as a decimal string through
	// MAX_CONTENT_LENGTH, so the default becomes "16384".
	@IntegerProperty(
			description = "The maximum content-length in bytes for an HTTP Request that will be allowed." +
					"<br/>" +
					"This avoids unnecessary parsing of very long payloads, avoiding DoS attacks. " +
					"Set to 0 (zero) to disable this check.",
			optional = true,
			defaultValue = 16384,
			minValue = 0,
			exampleValues = { 0, 16384 })
	@GroupProperty(groupIdentifier = "Basic Settings")
	private int maxContentLength;

	// Required; all five XMLSIG_* constants dereference this provider, so a lookup of those keys
	// needs it to be set.
	@PluginProperty(
			displayName = "XML Signature Keystore Provider",
			description = "The keystore provider to use for XML signatures and encryption." +
					"<br/>If this IAM instance is only used as a service provider and does <b>not</b> make use of " +
					"any signature nor encryption, the special \"SAML No Cert Key Provider\" can be used which does " +
					"not require any keystores. Notice though that even a simple service provider should make use " +
					"of signatures, especially with SP-initiated SSO and with Single-Logout (SLO).",
			optional = false)
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private ISamlKeystoreProvider xmlSignatureKeystoreProvider;

	// Passed unchanged to the library under the c14nMethod key by XML_C14N_METHOD.
	@StringProperty(
			displayName = "XML Canonicalization Algorithm",
			description = "XML canonicalization algorithm. Used for SAML XML signature generation and verification.",
			optional = true,
			defaultValue = "http://www.w3.org/2001/10/xml-exc-c14n#",
			allowedValues = { "http://www.w3.org/2001/10/xml-exc-c14n#", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
					"http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", })
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private String xmlCanonicalizationAlgorithm;

	// Handed to the library by XML_SIGNATURE_ALGORITHM, except that the SHA1 sentinel is replaced
	// by null.
	@StringProperty(
			displayName = "XML Signature Algorithm",
			description = "XML signature algorithm. Used for SAML XML and query signature generation." +
					"<br/>The (deprecated) value \"" + SHA1_AUTOMATIC_RSA_DSA + "\" automatically chooses " +
					"\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\" or \"http://www.w3.org/2000/09/xmldsig#dsa-sha1\" depending " +
					"on the type of the key found in the keystore. However please use a more secure hash instead, as SHA-1 " +
					"is not considered to be secure.",
			optional = true,
			defaultValue = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
			allowedValues = { "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "http://www.w3.org/2000/09/xmldsig#dsa-sha1", SHA1_AUTOMATIC_RSA_DSA, "http://www.w3.org/2001/04/xmldsig-more#rsa-md5" })
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private String xmlSignatureAlgorithm;

	// Needs at least one element; XML_SIGNATURE_ALGORITHM_ALLOWED joins the list into one string
	// via SignatureAlgorithm.convertAllowedAlgosListToString before the library sees it.
	@StringListProperty(
			displayName = "Allowed XML Signature Algorithm(s)",
			description = "Allowed XML signature algorithm(s) used for XML and query signature verification.",
			optional = true,
			minElements = 1,
			defaultValue = { "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256" },
			allowedValues = { "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "http://www.w3.org/2000/09/xmldsig#dsa-sha1", "http://www.w3.org/2001/04/xmldsig-more#rsa-md5" },
	        exampleElements = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512")
	@Getter
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private List<String> allowedXmlSignatureAlgorithms;

	// Exposed under the short key "digestMethod" rather than a com.sun.identity key.
	@StringProperty(
			displayName = "XML Signature Digest Method",
			description = "XML signature digest method. Used for SAML XML signature generation and verification.",
			optional = true,
			defaultValue = "http://www.w3.org/2001/04/xmlenc#sha256",
			allowedValues = { "http://www.w3.org/2001/04/xmlenc#sha512", "http://www.w3.org/2001/04/xmlenc#sha256", "http://www.w3.org/2000/09/xmldsig#sha1", "http://www.w3.org/2001/04/xmlenc#ripemd160" })
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private String xmlSignatureDigestMethod;

	// Passed unchanged to the library under the transformAlg key by XML_TRANSFORMATION_ALGORITHM.
	@StringProperty(
			displayName = "XML Transformation Algorithm",
			description = "XML transformation algorithm. Used for SAML XML signature generation and verification.",
			optional = true,
			defaultValue = "http://www.w3.org/2001/10/xml-exc-c14n#",
			allowedValues = { "http://www.w3.org/2001/10/xml-exc-c14n#", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
					"http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
					"http://www.w3.org/TR/1999/REC-xslt-19991116", "http://www.w3.org/2000/09/xmldsig#base64", "http://www.w3.org/TR/1999/REC-xpath-19991116",
					"http://www.w3.org/2000/09/xmldsig#enveloped-signature", "http://www.w3.org/TR/2001/WD-xptr-20010108",
					"http://www.w3.org/2002/04/xmldsig-filter2", "http://www.w3.org/2002/06/xmldsig-filter2",
			        "http://www.nue.et-inf.uni-siegen.de/~geuer-pollmann/#xpathFilter" })
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private String xmlTransformationAlgorithm;

	// The concrete config type selects the algorithm. The RSA-OAEP config type yields RSA_OAEP and
	// also enables rsaOaepParams. Any other type, or no value, yields RSA_15, and looking up
	// rsaOaepParams then throws.
	@PluginProperty(
			displayName = "Key Transport Algorithm",
			description = "The Key Transport algorithm used to encrypt and decrypt keys.",
			optional = true,
			defaultValue = SamlRsaOaepKeyTransportAlgorithmConfig.class)
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private SamlKeyTransportAlgorithmConfig keyTransportAlgorithm;

	// A class name, not an instance; it is handed to the library as a string, and the validator
	// checks that it can be loaded.
	@StringProperty(
			description = "Used to decode a possibly encrypted password from a file to access a keystore and the keys contained. " +
					"Will also be used to decode the configured BASIC AUTH password." +
					"<br/>The default implementation also supports encrypted passwords using the \"[ENC]\" prefix.",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.Saml2PasswordDecoder")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String passwordDecoder;
	// Must equal the field name, because the validator reads the configured value by this string;
	// a mismatch would make the lookup return null and silently skip the class check. The same
	// applies to the other *_PROPERTY constants below.
	private static final String PASSWORD_DECODER_PROPERTY = "passwordDecoder";

	@StringProperty(
			description = "Defines the class name of the DebugProvider to use to create instances used for debug logging.",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.DebugProviderImpl")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String debugProvider;
	private static final String DEBUG_PROVIDER_PROPERTY = "debugProvider";

	@StringProperty(
			description = "Specifies the implementation for the Logger interface to log errors and special access logs.",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.LoggerImpl")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String logProvider;
	private static final String LOG_PROVIDER_PROPERTY = "logProvider";

	@StringProperty(
			description = "Specifies the implementation of the ConfigurationInstance providing all library-wide settings as well as specific SAML " +
					"properties and entities.",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.configuration.ConfigurationInstanceImpl")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String configurationProvider;
	private static final String CONFIGURATION_PROVIDER_PROPERTY = "configurationProvider";

	@StringProperty(
			description = "Specifies the default implementation for the DataStoreProvider interface providing access to an optional data store holding " +
					"user data to include in an assertion.",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.DataStoreProviderImpl")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String datastoreProvider;
	private static final String DATASTORE_PROVIDER_PROPERTY = "datastoreProvider";

	@StringProperty(
			description = "Specifies the implementation for the SessionProvider interface providing access to a federation session storing information " +
					"about protocols used and service providers accessed for a specific authenticated user.",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.SessionProviderImpl")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String sessionProvider;
	private static final String SESSION_PROVIDER_PROPERTY = "sessionProvider";

	// The IdP and SP mapper and adapter class names below have no FederationProperty entry;
	// callers read them through the public getters near the end of the class instead of
	// getProperty.
	@StringProperty(
			description = "Specifies the implementation for the IDPAuthnContextMapper interface which defines how the AuthnContext is created in the Assertion.",
			displayName = "IdP AuthnContext Mapper",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.IDPAuthnContextMapperImpl")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String idpAuthnContextMapper;
	private static final String IDP_AUTHN_CONTEXT_MAPPER_PROPERTY = "idpAuthnContextMapper";

	@StringProperty(
			description = "Specifies the implementation for the IDPAccountMapper interface which defines how the NameID is created in the Assertion.",
			displayName = "IdP Account Mapper",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.IDPAccountMapperImpl")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String idpAccountMapper;
	private static final String IDP_ACCOUNT_MAPPER_PROPERTY = "idpAccountMapper";

	@StringProperty(
			description = "Specifies the implementation for the IDPAttributeMapper interface which defines how the Attributes are created in the Assertion.",
			displayName = "IdP Attribute Mapper",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.IDPAttributeMapperImpl")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String idpAttributeMapper;
	private static final String IDP_ATTRIBUTE_MAPPER_PROPERTY = "idpAttributeMapper";

	@StringProperty(
			description = "Specifies the implementation of the SAML2ServiceProviderAdapter. The SP Adapter is called on certain events during SAMLv2 protocol processing on the Service Provider side.",
			displayName = "SP Adapter",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.Saml2ServiceProviderAdapter")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String spAdapter;
	private static final String SP_ADAPTER_PROPERTY = "spAdapter";

	@StringProperty(
			description = "Specifies the implementation for the SPAuthnContextMapper interface which defines how the AuthnContext is created in the Assertion.",
			displayName = "SP AuthnContext Mapper",
			optional = true,
			defaultValue = "com.taldezo.iam.saml2.infrastructure.plugin.SPAuthnContextMapper")
	@GroupProperty(groupIdentifier = PLUGIN_SETTINGS)
	private String spAuthnContextMapper;
	private static final String SP_AUTHN_CONTEXT_MAPPER_PROPERTY = "spAuthnContextMapper";

	/**
	 * URI where the user is redirected to when an internal SAML2 error happens.
	 * @return URI created from the errorpageUrl property.
	 */
	public URI getErrorPageUri() {
		// URI.create throws IllegalArgumentException for text that is not valid URI syntax. The
		// default "ui/app/error/message" yields a relative URI that the caller still has to
		// resolve.
		return URI.create(errorpageUrl);
	}

	// Runs after the framework has activated the configuration. Clearing first keeps repeated
	// activations from accumulating state, and the rebuild always produces the same 20 entries,
	// one per constant. Two constants sharing a key would leave only the later one, because put
	// overwrites.
	@AfterConfigActivation
	void prepareConfig() {
		propertyMapper.clear();
		for (FederationProperty prop : FederationProperty.values()) {
			propertyMapper.put(prop.getFederationPropertiesKey(), prop);
		}
	}


	/**
	 * Returns the value for the given properties key.
	 * @param key properties key to lookup.
	 * @return value for the requested properties key, or null if the key is blank or unknown
	 */
	@Nullable
	public String getProperty(String key) {
		// Covers null, the empty string and whitespace-only keys, all answered with null before
		// any map is consulted.
		if (StringUtils.isBlank(key)) {
			return null;
		}

		// search static config (static entries take precedence over configured attributes)
		if (staticConfiguration.containsKey(key)) {
			// Static entries are returned as stored; for example "com.sun.identity.saml.checkcert"
			// always gives "on", whatever is configured.
			return staticConfiguration.get(key);
		}

		// lookup mapper
		if (propertyMapper.containsKey(key)) {
			// The value is computed on every call from the current fields, not cached. It can
			// still be null, for example for the SHA1 sentinel or for an empty OAEP parameter, and
			// it can throw, as RSA_OAEP_PARAMS does under RSA 1.5.
			return propertyMapper.get(key).getValue(this);
		}
		// Reached for unknown keys and for every configurable key before prepareConfig has filled
		// the map, so callers cannot tell these cases from a property whose value is null.
		return null;
	}

	/**
	 * Enumeration of all federation properties known and set by this plugin.
	 */
	public enum FederationProperty {

		/**
		 * Each constant pairs a library key with a function of the config instance; getProperty
		 * dispatches to it through propertyMapper, and the constant bodies read private fields
		 * directly because the enum is nested in this class.
		 */
		XMLSIG_KEYPROVIDER("com.sun.identity.saml.xmlsig.keyprovider.class") {
			@Override public String getValue(SamlFederationConfig config) {
				// Gives the fully qualified name of the provider's KeyProvider implementation
				// class, which the library uses to create its own key provider.
				return config.xmlSignatureKeystoreProvider.getImplementationClass().getName();
			}
		},
		XMLSIG_KEYSTORE("com.sun.identity.saml.xmlsig.keystore") {
			@Override public String getValue(SamlFederationConfig config) {
				// The keystore and both password entries are passed as file paths built from the
				// provider's File objects, not as file contents.
				return config.xmlSignatureKeystoreProvider.getKeystore().getPath();
			}
		},
		XMLSIG_KEYSTORETYPE("com.sun.identity.saml.xmlsig.storetype") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.xmlSignatureKeystoreProvider.getKeystoreType();
			}
		},
		XMLSIG_KEYSTOREPASS("com.sun.identity.saml.xmlsig.storepass") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.xmlSignatureKeystoreProvider.getKeystorePasswordFile().getPath();
			}
		},
		XMLSIG_KEYPASS("com.sun.identity.saml.xmlsig.keypass") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.xmlSignatureKeystoreProvider.getKeystorePrivateKeyPasswordFile().getPath();
			}
		},
		PASSWORD_DECODER("com.sun.identity.saml.xmlsig.passwordDecoder") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.passwordDecoder;
			}
		},
		ERRORPAGE_URL("com.sun.identity.saml.errorpage.url") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.errorpageUrl;
			}
		},
		DEBUG_PROVIDER("com.sun.identity.util.debug.provider") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.debugProvider;
			}
		},
		LOG_PROVIDER("com.sun.identity.plugin.log.class") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.logProvider;
			}
		},
		CONFIG_PROVIDER("com.sun.identity.plugin.configuration.class") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.configurationProvider;
			}
		},
		DATASTORE_PROVIDER("com.sun.identity.plugin.datastore.class.default") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.datastoreProvider;
			}
		},
		SESSION_PROVIDER("com.sun.identity.plugin.session.class") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.sessionProvider;
			}
		},
		XML_C14N_METHOD("com.sun.identity.saml.xmlsig.c14nMethod") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.xmlCanonicalizationAlgorithm;
			}
		},
		XML_SIGNATURE_ALGORITHM("com.sun.identity.saml.xmlsig.xmlSigAlgorithm") {
			@Override public String getValue(SamlFederationConfig config) {
				// The constant is the receiver of equals, so an unset algorithm does not throw and
				// instead falls through, returning null as well.
				if (SamlFederationConfig.SHA1_AUTOMATIC_RSA_DSA.equals(config.xmlSignatureAlgorithm)) {
					// "magic value"... when null is returned the library picks the algorithm from the key type
					return null;
				}
				return config.xmlSignatureAlgorithm;
			}
		},
		ALLOWED_XML_SIGNATURE_ALGORITHMS("allowedXmlAlgorithms") {
			@Override public String getValue(SamlFederationConfig config) {
				List<String> algorithms = config.getAllowedXmlSignatureAlgorithms();
				// The library receives the allowed algorithms as one combined string under this
				// short key, not as a list.
				return SignatureAlgorithm.convertAllowedAlgosListToString(algorithms);
			}
		},
		XML_DIGEST_METHOD("digestMethod") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.xmlSignatureDigestMethod;
			}
		},
		XML_TRANSFORMATION_ALGORITHM("com.sun.identity.saml.xmlsig.transformAlg") {
			@Override public String getValue(SamlFederationConfig config) {
				return config.xmlTransformationAlgorithm;
			}
		},
		KEY_TRANSPORT_ALGORITHM("keyTransportAlgorithm") {
			@Override public String getValue(SamlFederationConfig config) {
				// An instanceof test against null is false, so an unset key transport setting also
				// maps to RSA_15.
				if (config.keyTransportAlgorithm instanceof SamlRsaOaepKeyTransportAlgorithmConfig) {
					return SamlEncryptionProvider.KeyTransportAlgorithm.RSA_OAEP.getAlgorithm();
				}
				return SamlEncryptionProvider.KeyTransportAlgorithm.RSA_15.getAlgorithm();
			}
		},
		RSA_OAEP_PARAMS("rsaOaepParams") {
			@Override public String getValue(SamlFederationConfig config) {
				// Binds the OAEP config in the same test. An absent parameter Optional becomes
				// null, so the library receives no parameter rather than an empty string.
				if (config.keyTransportAlgorithm instanceof SamlRsaOaepKeyTransportAlgorithmConfig algorithm) {
					return algorithm.getOaepParams().orElse(null);
				}
				// Asking for rsaOaepParams under a non-OAEP setting fails loudly here, and the
				// exception propagates to the caller of getProperty.
				throw new IllegalStateException(
						String.format("Wrong key transport algorithm %s. Should be set to %s.",
								config.keyTransportAlgorithm.getClass().getSimpleName(),
								SamlRsaOaepKeyTransportAlgorithmConfig.class.getSimpleName())
				);
			}
		},
		MAX_CONTENT_LENGTH("com.sun.identity.saml.request.maxContentLength") {
			@Override public String getValue(SamlFederationConfig config) {
				// Example: a configured 0, which disables the check, is sent as "0".
				return Integer.toString(config.maxContentLength);
			}
		};

		/**
		 * Key under which the library requests this value; prepareConfig indexes the constants by
		 * it.
		 */
		private final String federationPropertiesKey;

		FederationProperty(String federationPropertiesKey) {
			this.federationPropertiesKey = federationPropertiesKey;
		}

		/**
		 * Return the key used within the federation property set.
		 * @return key used within the federation property set.
		 */
		public String getFederationPropertiesKey() {
			return federationPropertiesKey;
		}

		/**
		 * Returns the value which should be used for that federation property.
		 * @param config The SamlFederationConfig to read the value from.
		 * @return Current value of the federation property
		 */
		public abstract String getValue(SamlFederationConfig config);
	}

	// These getters are the only way to read the mapper and adapter class names, because those
	// fields have no FederationProperty constant.
	public String getSpAuthnContextMapper() {
		return spAuthnContextMapper;
	}

	public String getSpAdapter() {
		return spAdapter;
	}

	public String getIdpAttributeMapper() {
		return idpAttributeMapper;
	}

	public String getIdpAccountMapper() {
		return idpAccountMapper;
	}

	public String getIdpAuthnContextMapper() {
		return idpAuthnContextMapper;
	}

	// Everything the XMLSIG_* constants need from a keystore provider: the KeyProvider
	// implementation, the keystore file and its type, and the two password files.
	public interface ISamlKeystoreProvider {
		Class<? extends KeyProvider> getImplementationClass();
		File getKeystore();
		String getKeystoreType();
		File getKeystorePasswordFile();
		File getKeystorePrivateKeyPasswordFile();
	}

	// Runs as a configuration validator and only checks when validating for the current VM,
	// because Class.forName can only load classes on this JVM's class loader; for any other
	// environment it returns without checks.
	@ConfigurationValidator
	static void checkPluginClassesExistence(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		if (validationEnvironment != Environment.CURRENT_VM) {
			return;
		}

		// Checks the eleven class-name properties in this order; the first class that cannot be
		// loaded throws and the remaining ones are not checked.
		checkClassExistence(PASSWORD_DECODER_PROPERTY, config, env, context);
		checkClassExistence(DEBUG_PROVIDER_PROPERTY, config, env, context);
		checkClassExistence(LOG_PROVIDER_PROPERTY, config, env, context);
		checkClassExistence(CONFIGURATION_PROVIDER_PROPERTY, config, env, context);
		checkClassExistence(DATASTORE_PROVIDER_PROPERTY, config, env, context);
		checkClassExistence(SESSION_PROVIDER_PROPERTY, config, env, context);
		checkClassExistence(IDP_AUTHN_CONTEXT_MAPPER_PROPERTY, config, env, context);
		checkClassExistence(IDP_ACCOUNT_MAPPER_PROPERTY, config, env, context);
		checkClassExistence(IDP_ATTRIBUTE_MAPPER_PROPERTY, config, env, context);
		checkClassExistence(SP_ADAPTER_PROPERTY, config, env, context);
		checkClassExistence(SP_AUTHN_CONTEXT_MAPPER_PROPERTY, config, env, context);
	}

	// Reads the effective value of the named property; a null value skips the check. Otherwise it
	// loads the class through this class's loader with initialize set to false, so static
	// initialisers do not run during validation.
	private static void checkClassExistence(String propertyName, PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		String className;
		if (((className = StringPropertyValueReader.effectiveStringConfigValue(config, propertyName, env, context)) != null)) {
			try {
				Class.forName(className, false, SamlFederationConfig.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				// A missing class is reported against the property with the class name, so the
				// failing setting shows up as a constraint violation on that property.
				throw new PropertyConstraintViolationException(propertyName, config, env, context, "Cannot load class \"%s\"".formatted(className));
			} catch (LinkageError e) {
				// LinkageError also covers NoClassDefFoundError, for example when the class exists
				// but one of its dependencies does not; its message is appended to help find the
				// cause.
				throw new PropertyConstraintViolationException(propertyName, config, env, context, "Cannot load class \"%s\": %s".formatted(className, e.getMessage()));
			}
		}
	}

}
