/*
 * Domain event recording that a user's mTAN phone number was deleted. It carries the number id and
 * the former number, and reports the MTAN authentication method with the description "Phone Number
 * Deleted". Lombok generates the fluent accessors mtanNumberId() and oldNumber().
 */
package com.taldezo.iam.common.domain.model.mtan.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.MtanTokenDeleted;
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
public final class MtanTokenDeletedImpl extends AbstractAuthenticationDeviceEvent implements MtanTokenDeleted {

	private final MtanNumberId mtanNumberId;

	/**
	 * Unlike the other constructor arguments, this one is not null-checked, so a deleted event may
	 * carry no old number.
	 */
	private final PhoneNumber oldNumber;

	public MtanTokenDeletedImpl(@NonNull EventCreationData creationData, @NonNull UserId userId,
			@NonNull MtanNumberId mtanNumberId, PhoneNumber oldNumber) {
		super(creationData, "Phone Number Deleted", userId, KnownAuthenticationMethods.MTAN);
		this.mtanNumberId = mtanNumberId;
		this.oldNumber = oldNumber;
	}

	@Override
	public PhoneNumber oldPhoneNumber() {
		return oldNumber;
	}

	@Override
	public EventType type() {
		return CommonEventTypes.MTAN_TOKEN_DELETED;
	}
}
