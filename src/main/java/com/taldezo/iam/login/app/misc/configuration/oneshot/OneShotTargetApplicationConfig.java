/*
 * Assembles a one-shot target application's authentication workflow from its configured parts: a
 * credential extractor factory, an authenticator, an error mapper factory, an identity propagator
 * and a user trail flag, alongside the URL, username and role settings inherited from
 * GenericTargetApplicationBase. The fields are either set through the builder constructor or left
 * at their defaults by the no-argument constructor and filled as plugin properties. createWorkflow
 * creates the error mapper and credential extractor anew for the given gateway configuration. It
 * passes the authenticator through unchanged and wraps this object in authorization, identity
 * propagation and meta-information adapters, so the inherited settings drive those steps.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot;

import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.login.app.misc.configuration.oneshot.impl.TargetApplicationBasedAirlockAuthorizator;
import com.taldezo.iam.login.app.misc.configuration.oneshot.impl.TargetApplicationBasedAirlockMetaInformation;
import com.taldezo.iam.login.app.misc.configuration.oneshot.impl.TargetApplicationBasedIdentityPropagator;
import com.taldezo.iam.login.app.misc.configuration.targetapps.GenericTargetApplicationBase;
import com.taldezo.iam.login.app.misc.configuration.targetapps.RoleTransformationRule;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotAuthenticationWorkflow;
import com.taldezo.iam.login.app.misc.oneshot.ErrorMapper;
import com.taldezo.iam.login.app.misc.oneshot.impl.AirlockOneShotAuthenticationWorkflowImpl;
import com.taldezo.iam.login.app.misc.session.UserSpecificRoleTimeoutCalculator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.security.util.crypto.StringCipher;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import lombok.Builder;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The description lists the per-request steps in the order the workflow is meant to apply them.
 * Every field in this class is placed in "Basic Settings", one of the two groups listed as open.
 */
@Plugin(
	typeShortName = "AuthenticatorBasedOneShotTargetApplication",
	displayName = "Authenticator-based One-Shot Target Application",
	description = "<p>Defines how to authenticate HTTP requests based on the original HTTP request sent by the client (provided to IAM in various Airlock Gateway environment cookies).</p>"
			+"<p>The following actions are applied for each request:<ol>"
			+" <li>Credential Extraction: Extract credential from the HTTP request (e.g. a bearer token or a cookie).</li>"
			+" <li>Authentication: Call specified authenticator with credential (e.g. verify JWT ticket).</li>"
			+" <li>Error handling: If authentication failes, the specified error mapper defines how to respond (e.g. send 401 to client).</li>"
			+" <li>Authorization: Assure roles required to access application/services are given after authentication.</li>"
			+" <li>ID-Propagation: provide information about authenticated user to target application/service.</li>"
			+" <li>Set Airlock Gateway (WAF) roles: provide credentials/roles to Airlock Gateway to allow request to pass to target application/service.</li>"
			+"</ol></p>")
@Groups(groupSequence = {
		"Basic Settings", "URL Settings", "Portal Settings", "Federation Settings",
		"Roles Processing", "Identity Propagation and Authorization"},
		openGroups= {"Basic Settings", "URL Settings"})
public class OneShotTargetApplicationConfig extends GenericTargetApplicationBase implements OneShotTargetApplication {

	// Holds a factory rather than an extractor, so each createWorkflow call gets an extractor
	// built for that call's gateway configuration.
	@PluginProperty(
		description = "Extracts credential (e.g. basic auth, bearer token, cookie) from the request received from the Airlock Gateway (one-shot flow). "
				+ "The credential serves as input for the authenticator.",
		optional = false,
		displayName = "Credential Extractor"
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private CredentialExtractorFactory credentialExtractorFactory;

	// Passed unchanged into every workflow, so all workflows built from this configuration share
	// this one instance.
	@PluginProperty(
		description = "<p>Validates the credential from the credential extractor in order to authenticate the HTTP request.</p>"
				+ "<p><b>Note</b>:"
				+ "<ul>"
				+ " <li>Only non-interactive authentication steps (there is no way to interact with the HTTP client at this point - use the REST authentication API to do so if desired) may be configured.</li>"
				+ " <li>The authenticator must know how to handle the credential type provided by the credential extractor.</li>"
				+ "</ul></p>"
				+ "<p>A common use-case is to verify JWT tokens issued by an upfront authentication process (as \"Authorization Bearer\" header): "
				+ "<ul>"
				+ " <li>Extract bearer token from HTTP header (using the \"HTTP Header Token Extractor (as SSO Credential)\").</li>"
				+ " <li>Authenticate the request using the \"Lookup and Accept Authenticator\" or the \"SSO Credential Authenticator\".</li>"
				+ "</ul></p>",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private Authenticator authenticator;

	// Declared optional with ConfigurableErrorMapperFactory as its default. createWorkflow calls
	// it without a null check, so it must be set before a workflow is created.
	@PluginProperty(
		description = "Defines how to respond if authentication fails (for wrong credentials and other errors).",
		defaultValue = ConfigurableErrorMapperFactory.class,
		optional = true
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private ErrorMapperFactory failureResponses;

	// Never handed to the workflow directly; createWorkflow wraps it in
	// TargetApplicationBasedIdentityPropagator together with this configuration.
	@PluginProperty(
		description = "Defines how to transport information about the authenticated user to the target application/service.",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private IdentityPropagator identityPropagator;


	// The property default is true. A builder-created instance gets false unless the flag is set
	// explicitly, because the builder leaves an unset primitive boolean at false.
	@BooleanProperty(
		description = "<p>If enabled, a message is logged to the user trail log for every successful or unsuccessful authentication.</p>" +
				"<p><b>Caution:</b> If the Airlock Gateway (WAF) is used in stateless mode, every single request may have to be authenticated by IAM due to missing roles. " +
				"Hence, every request may generate a message in the user trail log depending on the Airlock Gateway configuration.</p>",
		defaultValue = "true",
		optional = true
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean enableUserTrailLog;

	// Each call returns a new workflow. Only the authenticator, the identity propagator and the
	// timeout calculator are shared between workflows built from the same configuration.
	@Override
	public AirlockOneShotAuthenticationWorkflow createWorkflow(AirlockGatewayConfig wafConfig,
			ConfigurationContext configurationContext,
			UserSpecificRoleTimeoutCalculator userSpecificRoleTimeouts
	) {
		// The error mapper and extractor are built from wafConfig here. The authorizator, identity
		// propagator and meta-information adapters receive this object, so they work from its
		// required roles, gateway roles and transformation rules.
		return new AirlockOneShotAuthenticationWorkflowImpl(
				failureResponses.newErrorMapper(wafConfig),
				credentialExtractorFactory.newExtractor(wafConfig),
				authenticator,
				new TargetApplicationBasedAirlockAuthorizator(this),
				new TargetApplicationBasedIdentityPropagator(this, identityPropagator),
				new TargetApplicationBasedAirlockMetaInformation(this, wafConfig),
				userSpecificRoleTimeouts);
	}

	public boolean isEnableUserTrailLog() {
		return enableUserTrailLog;
	}

	// Deferring creation to createWorkflow lets the extractor be built with the
	// AirlockGatewayConfig of that call.
	public interface CredentialExtractorFactory {
		CredentialExtractor newExtractor(AirlockGatewayConfig wafConfig);
	}

	// Like CredentialExtractorFactory, this produces an ErrorMapper bound to the
	// AirlockGatewayConfig passed to createWorkflow.
	public interface ErrorMapperFactory {
		ErrorMapper newErrorMapper(AirlockGatewayConfig wafConfig);
	}

	// Lombok generates a static oneShotTargetApplicationBuilder() method from this package-private
	// constructor. The first twelve parameters belong to the superclass and the last five to this
	// class.
	@Builder(builderMethodName = "oneShotTargetApplicationBuilder")
	OneShotTargetApplicationConfig(
			// from GenericTargetApplicationBase
			Pattern urlPattern,
			String useDifferentUsername,
			List<UsernameTransformer> usernameTransformation,
			String useDifferentPassword,
			StringCipher passwordEncryptionMethod,
			List<String> requiredRoles,
			List<String> airlockGatewayRoles,
			List<RoleTransformationRule> roleTransformationRules,
			List<Pattern> propagatedRolesToDelete,
			List<Pattern> propagatedRolesToKeep,
			List<RoleTransformationRule> propagatedRolesTransformationRules,
			List<String> propagatedRolesToAdd,
			// from OneShotTargetApplicationConfig
			CredentialExtractorFactory credentialExtractorFactory,
			Authenticator authenticator,
			ErrorMapperFactory failureResponses,
			IdentityPropagator identityPropagator,
			boolean enableUserTrailLog
	) {
		// Arguments go to the superclass in its parameter order. Several neighbouring parameters
		// share a type, such as the two role-rule lists or the String username and password, so
		// swapping them would still compile but misassign settings.
		super(urlPattern,
				useDifferentUsername,
				usernameTransformation,
				useDifferentPassword,
				passwordEncryptionMethod,
				requiredRoles,
				airlockGatewayRoles,
				roleTransformationRules,
				propagatedRolesToDelete,
				propagatedRolesToKeep,
				propagatedRolesTransformationRules,
				propagatedRolesToAdd);
		// These five assignments are the only place besides the no-argument path where this
		// class's own fields get values.
		this.credentialExtractorFactory = credentialExtractorFactory;
		this.authenticator = authenticator;
		this.failureResponses = failureResponses;
		this.identityPropagator = identityPropagator;
		this.enableUserTrailLog = enableUserTrailLog;
	}

	// Leaves the credential extractor factory, authenticator, error mapper factory and identity
	// propagator null, and the trail flag false, until they are populated. createWorkflow needs
	// the first four set first.
	@SuppressFBWarnings(justification = "generated code")
	public OneShotTargetApplicationConfig() {
		super();
	}

}
