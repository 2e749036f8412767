/*
 * Domain event recording that a phone number was registered for a user's mTAN token. It holds the
 * number id and the new number, and reports the MTAN authentication method with the description
 * "Phone Number Registered". Lombok generates the fluent accessors mtanNumberId() and
 * newPhoneNumber(). It also generates null checks for the two annotated constructor parameters.
 */
package com.taldezo.iam.common.domain.model.mtan.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenRegistered;
import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.domain.model.event.AbstractAuthenticationDeviceEvent;
import com.taldezo.iam.common.domain.model.event.CommonEventTypes;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public final class MtanTokenRegisteredImpl extends AbstractAuthenticationDeviceEvent
	implements MtanTokenRegistered {

	@NonNull
	private final MtanNumberId mtanNumberId;

	@NonNull
	private final PhoneNumber newPhoneNumber;

	/**
	 * Only the number id and the new number are null-checked; creation data and user id reach the
	 * superclass unchecked by this class.
	 */
	public MtanTokenRegisteredImpl(EventCreationData eventCreationData, UserId userId,
			@NonNull MtanNumberId mtanNumberId, @NonNull PhoneNumber newPhoneNumber) {
		super(eventCreationData, "Phone Number Registered", userId, KnownAuthenticationMethods.MTAN);
		this.mtanNumberId = mtanNumberId;
		this.newPhoneNumber = newPhoneNumber;
	}

	@Override
	public EventType type() {
		return CommonEventTypes.MTAN_TOKEN_REGISTERED;
	}
}
