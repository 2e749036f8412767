/*
 * Domain event recording that the phone number of a user's mTAN token changed. It holds the number
 * id together with the old and the new number, and reports the MTAN authentication method with the
 * description "Phone Number Changed". Lombok generates fluent accessors named after the fields. It
 * also adds null checks for the annotated constructor parameters, which throw NullPointerException
 * before the fields are set.
 */
package com.taldezo.iam.common.domain.model.mtan.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenPhoneNumberChanged;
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
public final class MtanTokenPhoneNumberChangedImpl extends AbstractAuthenticationDeviceEvent
	implements MtanTokenPhoneNumberChanged {

	@NonNull
	private final MtanNumberId mtanNumberId;

	@NonNull
	private final PhoneNumber oldPhoneNumber;

	@NonNull
	private final PhoneNumber newPhoneNumber;

	public MtanTokenPhoneNumberChangedImpl(EventCreationData eventCreationData, UserId userId,
			@NonNull MtanNumberId mtanNumberId, @NonNull PhoneNumber oldPhoneNumber,
			@NonNull PhoneNumber newPhoneNumber) {
		super(eventCreationData, "Phone Number Changed", userId, KnownAuthenticationMethods.MTAN);
		this.mtanNumberId = mtanNumberId;
		this.oldPhoneNumber = oldPhoneNumber;
		this.newPhoneNumber = newPhoneNumber;
	}

	@Override
	public EventType type() {
		return CommonEventTypes.MTAN_TOKEN_PHONE_NUMBER_CHANGED;
	}
}
