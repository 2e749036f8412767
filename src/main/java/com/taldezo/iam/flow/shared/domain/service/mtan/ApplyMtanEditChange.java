/*
 * Applies an edit to an mTAN token the user already has, changing its phone number, its label, or
 * both. The new number is normalized first. If neither field changes, the method returns early
 * without loading anything. Otherwise the token is loaded by the current user's id and the
 * existing token id, and its current number and label are captured before the fields are
 * overwritten and stored. After the store, signing and helpdesk log entries are written, and a
 * number change also publishes an event. The returned map is always empty.
 */
package com.taldezo.iam.flow.shared.domain.service.mtan;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.domain.model.mtan.event.MtanTokenEventFactory;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyMtanEditChangeConfig;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokenChangeDescription;
import com.taldezo.iam.flow.shared.domain.model.step.apply.ApplyChangeHandler;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/** Changes an existing mTAN token. */
@LogicForConfig(ApplyMtanEditChangeConfig.class)
public final class ApplyMtanEditChange implements ApplyChangeHandler<MtanTokenChangeDescription> {

	private final Provider<UserPrincipal> userPrincipal;
	private final Provider<UserPrincipalService> userPrincipalService;
	private final Provider<CommonMtanTokenRepository> tokenRepository;
	private final Provider<PhoneNumberService> phoneNumberService;
	private final Provider<MtanTokenEventFactory> eventFactory;
	private final SigningLogger signingLogger;
	private final HelpdeskLogger helpdeskLogger;

	@Inject
	public ApplyMtanEditChange(
			Provider<UserPrincipal> userPrincipal,
			Provider<UserPrincipalService> userPrincipalService,
			Provider<CommonMtanTokenRepository> tokenRepository,
			Provider<PhoneNumberService> phoneNumberService,
			Provider<MtanTokenEventFactory> eventFactory,
			SigningLogger signingLogger,
			HelpdeskLogger helpdeskLogger) {
		this.userPrincipal = userPrincipal;
		this.userPrincipalService = userPrincipalService;
		this.tokenRepository = tokenRepository;
		this.phoneNumberService = phoneNumberService;
		this.eventFactory = eventFactory;
		this.signingLogger = signingLogger;
		this.helpdeskLogger = helpdeskLogger;
	}

	@Override
	public Map<String, Object> applyChange(MtanTokenChangeDescription change) {
		// An edit needs the token it changes; the registration handler rejects the opposite case,
		// a change that carries an existing token.
		if (change.getExistingToken().isEmpty()) {
			throw new FailureException("Cannot persist mTAN edit change without an existing item");
		}

		Optional<PhoneNumber> newPhoneNumber = change.getNewPhoneNumber().map(this::normalize);
		boolean numberChange = newPhoneNumber.isPresent();
		// hasValue can be true while value() is null. Further down, that combination is logged as
		// removing the label rather than changing it.
		boolean labelChange = change.getNewLabel().hasValue();
		// With nothing to change, the repository, logs and events are left untouched.
		if (!labelChange && !numberChange) {
			return Collections.emptyMap();
		}

		CommonMtanTokenRepository repository = tokenRepository.get();
		MtanItem item = repository.findUniqueMtanToken(userId(), change.getExistingToken().get().getTokenId());

		// The stored number is normalized with the same service as the new one, so the old and new
		// numbers in the event and logs have the same form.
		PhoneNumber currentPhoneNumber = normalize(PhoneNumber.phoneNumber(item.getMobilePhoneNumber()));
		// The masked current number and the label are read before the setters below run, because
		// afterwards the item holds only the new values.
		String currentPhoneNumberMasked = phoneNumberService.get().maskPhoneNumber(currentPhoneNumber.getValue());
		String currentLabel = item.getLabel();

		if (numberChange) {
			item.setMobilePhoneNumber(newPhoneNumber.get().getValue());
		}
		if (labelChange) {
			item.setLabel(change.getNewLabel().value());
		}
		// Storing happens before any logging or event. If the store throws, no success entries are
		// written.
		save(repository, item);

		if (labelChange) {
			if (change.getNewLabel().value() == null) {
				signingLogger.log(String.format("User %s successfully removed mTAN label for phone number %s",
						LogUtil.quote(userId()), LogUtil.quote(currentPhoneNumberMasked)));
				helpdeskLogger.log(userId(), String.format("Successfully removed mTAN label for phone number %s",
						LogUtil.quote(currentPhoneNumberMasked)));
			} else {
				// Example: changing label "Work" to "Private" logs both labels together with the
				// masked current number. The number is still the old one here even when it is
				// changed in the same request.
				signingLogger.log(String.format("User %s successfully changed mTAN label from %s to %s for phone number %s",
						LogUtil.quote(userId()), LogUtil.quote(currentLabel), LogUtil.quote(change.getNewLabel().value()), LogUtil.quote(currentPhoneNumberMasked)));
				helpdeskLogger.log(userId(), String.format("Successfully changed mTAN label from %s to %s for phone number %s",
						LogUtil.quote(currentLabel), LogUtil.quote(change.getNewLabel().value()), LogUtil.quote(currentPhoneNumberMasked)));
			}
		}

		if (numberChange) {
			String newPhoneNumberMasked = phoneNumberService.get().maskPhoneNumber(newPhoneNumber.get().getValue());
			// Only a number change publishes an event; a label-only edit produces log entries
			// alone.
			publishMtanTokenNumberChanged(userId(), item.getMtanNumberId(), currentPhoneNumber, newPhoneNumber.get());
			signingLogger.log(String.format("User %s successfully changed mTAN number from %s to %s",
					LogUtil.quote(userId()), LogUtil.quote(currentPhoneNumberMasked), LogUtil.quote(newPhoneNumberMasked)));
			helpdeskLogger.log(userId(), String.format("Successfully changed mTAN number from %s to %s",
					LogUtil.quote(currentPhoneNumberMasked), LogUtil.quote(newPhoneNumberMasked)));
		}

		return Collections.emptyMap();
	}

	private void publishMtanTokenNumberChanged(UserId userId, MtanNumberId mtanNumberId, PhoneNumber oldNumber,
											   PhoneNumber newNumber) {
		eventFactory.get().publishMtanNumberChangedEvent(userId, mtanNumberId, oldNumber, newNumber);
	}

	private PhoneNumber normalize(PhoneNumber number) {
		return phoneNumberService.get().normalizePhoneNumber(number);
	}

	private void save(CommonMtanTokenRepository repository, MtanItem item) {
		// When the repository reports that storing touches user-context data, the principal is
		// saved before the store and reloaded after it, so the in-memory principal matches what
		// was written.
		if (repository.isUserContextDataAffected()) {
			userPrincipalService.get().savePrincipal();
			repository.store(userId(), item);
			userPrincipalService.get().reloadPrincipal();
		} else {
			repository.store(userId(), item);
		}
	}

	private UserId userId() {
		// The id is read from the current principal on each call rather than cached.
		return userPrincipal.get().getId();
	}

	@Override
	public <S extends ChangeDescriptionFlowAttribute<S>> boolean handlesChangeOfType(Class<S> type) {
		// This is true when the requested type is MtanTokenChangeDescription or one of its
		// supertypes. The registration handler answers the same way, so the two handlers are told
		// apart only by whether the change has an existing token.
		return type.isAssignableFrom(MtanTokenChangeDescription.class);
	}
}
