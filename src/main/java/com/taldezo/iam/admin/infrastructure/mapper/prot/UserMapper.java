/*
 * Builds the response view of a user's validity: whether it holds at the current moment, whether
 * the user is enabled, and its begin and end dates when the period is bound.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserValidityData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserValidityPeriodData;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidity;

import java.util.Date;

public class UserMapper {

	public UserValidityData mapUserValidity(UserValidity userValidity) {
		UserValidityData data = new UserValidityData();
		data.setValidNow(userValidity.isValidAt(new Date()));
		data.setEnabled(userValidity.isUserEnabled());

		// An unbound period leaves the response's period unset.
		if (userValidity.getUserValidityPeriod().isBound()) {
			data.setPeriod(new UserValidityPeriodData(
					userValidity.getUserValidityPeriod().getBeginDate(),
					userValidity.getUserValidityPeriod().getEndDate()));
		}

		return data;
	}
}
