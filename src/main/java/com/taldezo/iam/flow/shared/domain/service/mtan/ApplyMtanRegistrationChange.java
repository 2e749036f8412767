/*
 * Registers a new mTAN token from a change that has a phone number but no existing token. The
 * number is normalized and written into a fresh item together with the optional label. The item is
 * stored, its device info is optionally placed in the flow session, a registration event is
 * published, and signing and helpdesk entries are written, in that order. The user id always comes
 * from the known identity in PrincipalInfo.
 */
package com.taldezo.iam.flow.shared.domain.service.mtan;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.domain.model.mtan.event.MtanTokenEventFactory;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.core.misc.impl.authen.MtanUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyMtanRegistrationChangeConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokenChangeDescription;
import com.taldezo.iam.flow.shared.domain.model.step.apply.ApplyChangeHandler;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/** Registers a new mTAN token. */
@LogicForConfig(ApplyMtanRegistrationChangeConfig.class)
public final class ApplyMtanRegistrationChange implements ApplyChangeHandler<MtanTokenChangeDescription> {

	private final Provider<PrincipalInfo> principalInfo;
	private final Provider<Optional<UserPrincipalService>> userPrincipalService;
	private final Provider<PhoneNumberService> phoneNumberService;
	private final Provider<CommonMtanTokenRepository> repository;
	private final SigningLogger signingLogger;
	private final HelpdeskLogger helpdeskLogger;
	private final Provider<MtanTokenEventFactory> eventFactory;
	private final Provider<FlowAttributeRepository> attributeRepository;
	private final Provider<MtanRegistrationSettings> settings;

	@Inject
	public ApplyMtanRegistrationChange(
			Provider<PrincipalInfo> principalInfo,
			Provider<Optional<UserPrincipalService>> userPrincipalService,
			Provider<CommonMtanTokenRepository> repository,
			Provider<PhoneNumberService> phoneNumberService,
			SigningLogger signingLogger,
			HelpdeskLogger helpdeskLogger,
			Provider<MtanTokenEventFactory> eventFactory,
			Provider<FlowAttributeRepository> attributeRepository,
			Provider<MtanRegistrationSettings> settings) {
		this.principalInfo = principalInfo;
		this.userPrincipalService = userPrincipalService;
		this.repository = repository;
		this.phoneNumberService = phoneNumberService;
		this.signingLogger = signingLogger;
		this.helpdeskLogger = helpdeskLogger;
		this.eventFactory = eventFactory;
		this.attributeRepository = attributeRepository;
		this.settings = settings;
	}

	@Override
	public Map<String, Object> applyChange(MtanTokenChangeDescription change) {
		// A registration must not target an existing token; edits of existing tokens go through
		// the edit handler.
		if (change.getExistingToken().isPresent()) {
			throw new FailureException("Cannot persist mTAN registration change for an existing item");
		}

		// Without a number there is nothing to register, so the change is rejected before any item
		// is created.
		if (change.getNewPhoneNumber().isEmpty()) {
			throw new FailureException("Cannot persist mTAN registration change without a number");
		}

		PhoneNumber newPhoneNumber = phoneNumberService.get().normalizePhoneNumber(change.getNewPhoneNumber().get());

		// The auth token id and the event both read data from the item, so the item is stored
		// before either of them.
		MtanItem item = createMtanItem(change.getNewLabel(), newPhoneNumber);
		persist(item);
		saveAuthTokenId(item);
		publishMtanTokenRegistered(item.getMtanNumberId(), newPhoneNumber);
		logChange(item);
		return Collections.emptyMap();
	}

	private MtanItem createMtanItem(OptionalString label, PhoneNumber newPhoneNumber) {
		// Both arguments are derived from the current known identity; userId() is resolved twice
		// here.
		MtanItem item = repository.get().createMtanItem(
				userId(), userId().getValue());
		item.setMobilePhoneNumber(newPhoneNumber.getValue());
		// The label is set only when present; otherwise the item keeps whatever label the
		// repository gave it.
		label.ifPresent(item::setLabel);
		return item;
	}

	private void persist(MtanItem item) {
		// The principal service is optional in this handler. When it is not bound, the item is
		// stored directly even if user-context data is affected; otherwise the principal is saved
		// before the store and reloaded after it.
		if (userPrincipalService.get().isPresent() &&
				repository.get().isUserContextDataAffected()) {
			userPrincipalService.get().orElseThrow().savePrincipal();
			repository.get().store(userId(), item);
			userPrincipalService.get().orElseThrow().reloadPrincipal();
		} else {
			repository.get().store(userId(), item);
		}
	}

	private void saveAuthTokenId(MtanItem item) {
		// Only when the registration settings enable it, the item's device info is converted to a
		// string and merged into the flow session as the auth token id attribute.
		if (settings.get().saveAuthTokenId()) {
			AuthTokenIdFlowSessionAttribute authTokenId =
					AuthTokenIdFlowSessionAttribute.authTokenIdFlowSessionAttribute(
							MtanUsedDeviceInfo.of(item).toString());
			attributeRepository.get().putOrMergeAttribute(authTokenId);
		}
	}

	private void publishMtanTokenRegistered(MtanNumberId mtanNumberId, PhoneNumber newPhoneNumber) {
		eventFactory.get().publishMtanTokenRegisteredEvent(userId(), mtanNumberId, newPhoneNumber);
	}

	private void logChange(MtanItem item) {
		// The number is read back from the item, so the log shows the masked form of the
		// normalized value that was stored.
		String maskedPhoneNumber = phoneNumberService.get().maskPhoneNumber(item.getMobilePhoneNumber());
		signingLogger.log(String.format("User %s successfully registered mTAN number %s",
				LogUtil.quote(userId()), LogUtil.quote(maskedPhoneNumber)));
		helpdeskLogger.log(userId(), String.format("Successfully registered mTAN number %s", LogUtil.quote(maskedPhoneNumber)));
	}

	private UserId userId() {
		// This requires a known identity; if there is none, orElseThrow throws
		// NoSuchElementException from whichever step calls it first.
		return principalInfo.get().getKnownIdentity().orElseThrow().id();
	}

	@Override
	public <S extends ChangeDescriptionFlowAttribute<S>> boolean handlesChangeOfType(Class<S> type) {
		// This matches the same types as the edit handler; the existing-token preconditions keep
		// the two handlers apart.
		return type.isAssignableFrom(MtanTokenChangeDescription.class);
	}
}
