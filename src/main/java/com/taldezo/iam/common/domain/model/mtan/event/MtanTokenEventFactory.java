/*
 * Publishes mTAN token lifecycle events: registration, deletion and change of the phone number.
 */
package com.taldezo.iam.common.domain.model.mtan.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;

public interface MtanTokenEventFactory {

	void publishMtanTokenRegisteredEvent(UserId userId, MtanNumberId mtanNumberId, PhoneNumber newPhoneNumber);

	/**
	 * The old number is passed so that the event keeps the deleted value.
	 */
	void publishMtanTokenDeletedEvent(UserId userId, MtanNumberId mtanNumberId, PhoneNumber oldPhoneNumber);

	/**
	 * Takes both numbers so that the published event records the value before and after the
	 * change.
	 */
	void publishMtanNumberChangedEvent(UserId userId, MtanNumberId mtanNumberId, PhoneNumber oldPhoneNumber,
		PhoneNumber newPhoneNumber);
}
