/*
 * Creates an Airlock 2FA account and an activation letter order whenever a user is inserted and
 * the inherited listener condition holds. The configuration injects the settings.
 * afterConfigActivation must run before any event arrives, because it builds the Futurae
 * enrollment client, the account service, the letter order service and the auto-order service that
 * combines them. Each AfterInsertUserEvent becomes a User, gets a display name from the configured
 * provider, and is passed to that auto-order service keyed by its user name.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.user.UserFactory;
import com.taldezo.iam.common.domain.model.user.UserFactoryImpl;
import com.taldezo.iam.common.infrastructure.contextdata.ContextDataFactoryImpl;
import com.taldezo.iam.core.infrastructure.IamSigningLogger;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.ConditionalUserChangeEventListener;
import com.taldezo.iam.core.misc.persistency.usereventbus.conditions.EventListenerCondition;
import com.taldezo.iam.factor.application.service.airlock2fa.Airlock2FAAutoOrderService;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderCreator;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterOrderServiceImpl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserAccountService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAdminApiEnrollmentService;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAActivationLetterOrderRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiApiUserAccountServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiEnrollmentRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiEnrollmentServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationDataFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A listener that reacts to the insertion of a new user in the IAM persistency layer by creating an Airlock 2FA account 
 * and creating a new order for an activation letter to register the first Airlock 2FA device.
 * 
 */
@Plugin(displayName = "Airlock 2FA Activation Letter Order User Event Listener",
		description = "A listener that reacts to the insertion of a new user in the persistency layer by creating automatically:"
		+ "<ul><li>an Airlock 2FA account;</li>"
		+ "<li>an order for an Airlock 2FA activation letter to register the first Airlock 2FA device. All opened orders will be "
		+ "batch processed by the \"Airlock 2FA Activation Letter Order Task\" in service container "
		+ "to create the necessary activation letters.</li></ul>")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
public final class Airlock2FAActivationLetterOrderUserEventListener extends ConditionalUserChangeEventListener {
	/**
	 * Built once from this class's simple name and shared by all instances. It is handed unchanged
	 * to every auto-order service this class builds.
	 */
	private static final Airlock2FAActivationLetterOrderCreator ORDER_CREATOR = Airlock2FAActivationLetterOrderCreator.orderCreator(Airlock2FAActivationLetterOrderUserEventListener.class.getSimpleName());
	
	/**
	 * Required reference to the global settings plugin. It is read during activation to build the
	 * services, and again on every event to look up the display name provider.
	 */
	@PluginProperty(displayName = "Airlock 2FA Settings", description = "Settings of Airlock 2FA.", optional = false,
			globalPluginReference = "globalAirlock2FASettings")
	private Airlock2FASettings airlock2faSettings;
	
	/**
	 * Stays null until afterConfigActivation assigns it, so the annotation silences the
	 * constructor-initialisation warning. The event handler dereferences it without a check.
	 */
	@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
	private Airlock2FAAutoOrderService logic;
	
	/**
	 * Creates a new instance of this listener.
	 * @param condition an {@link EventListenerCondition} which must be fulfilled for the listener to execute the 
	 * Airlock2FA service logic.
	 * @param airlock2faSettings Airlock 2FA settings
	 */
	@Builder
	public Airlock2FAActivationLetterOrderUserEventListener(EventListenerCondition condition, 
			Airlock2FASettings airlock2faSettings) {
		// Stores the condition that isConditionFulfilled evaluates for each incoming event.
		super(condition);
		this.airlock2faSettings = airlock2faSettings;
	}
	
	@AfterConfigActivation
	void afterConfigActivation() {
		// The enrollment client talks to the configured Futurae server's REST client. Its requests
		// are built by a request factory that holds admin authentication data and a real clock.
		Airlock2FAAdminApiEnrollmentService enrollmentService = new FuturaeAdminApiEnrollmentServiceImpl(
				airlock2faSettings.getFuturaeServer().getRestClient(), 
				new FuturaeAdminApiEnrollmentRequestFactory(
						new FuturaeRequestFactory(FuturaeAuthenticationDataFactory
								.createFuturaeAdminAuthenticationData(airlock2faSettings.getFuturaeServer()), 
								new RealTimeProvider())));
		
		
		// Account creation stores its data through a user repository on the settings' jOOQ
		// configuration and uses the enrollment client built above. Its own signing logger is
		// separate from the one given to the auto-order service.
		Airlock2FAAdminApiUserAccountService userCreateService = FuturaeAdminApiApiUserAccountServiceImpl.builder()
				.userRepository(new Airlock2FAUserRepositoryImpl(airlock2faSettings.getRepository().jooqConfig()))
				.enrollmentService(enrollmentService)
				.signingLogger(new IamSigningLogger())
				.build();
		
		// Both arguments are suppliers. Every call to the first one builds a fresh order
		// repository, and every call to the second builds a fresh RealTimeProvider.
		Airlock2FAActivationLetterOrderService letterOrderService = new Airlock2FAActivationLetterOrderServiceImpl(
				() -> new Airlock2FAActivationLetterOrderRepositoryImpl(airlock2faSettings.getRepository()
						.jooqConfig()), 
				RealTimeProvider::new);
		
		// Only the fully wired service is stored. The intermediate services are reachable through
		// it alone.
		logic = Airlock2FAAutoOrderService.builder()
				.userCreateService(userCreateService)
				.letterOrderService(letterOrderService)
				.orderCreator(ORDER_CREATOR)
				.signingLogger(new IamSigningLogger())
				.build();
	}
	
	/**
	 * Listens to {@link AfterInsertUserEvent}s when they are executed and triggers the creation of a new 
	 * Airlock 2FA activation letter order.
	 * 
	 *        
	 * @param event the event
	 */
	@Subscribe
	public void createAirlock2FAActivationLetterOrder(AfterInsertUserEvent event) {
		// Events that fail the condition are dropped silently, with no account and no order
		// created.
		if (!isConditionFulfilled(event)) {
			return;
		}
		
		// A new factory is created for each event and turns the event's user data into a User.
		UserFactory userFactory = new UserFactoryImpl(new ContextDataFactoryImpl());
		User user = userFactory.createUser(event.getUser());
		// The provider is fetched from the settings per event instead of being cached at
		// activation.
		Airlock2FAAccountDisplayNameProvider displayNameProvider = airlock2faSettings.getAccountDisplayNameProvider()
				.logic();
		
		// The IAM user name is the key for the Airlock 2FA account. The display name is derived
		// from the full User.
		logic.createOrderForNewUser(UserId.userId(user.getName()), displayNameProvider.accountDisplayName(user));
	}
}
