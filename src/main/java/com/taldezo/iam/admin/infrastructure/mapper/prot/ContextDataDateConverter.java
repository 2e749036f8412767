/*
 * Rewrites, in place, the values of a context-data map whose keys belong to profile items of DATE
 * type, parsing date strings with Dates.toLocalDate. Keys without a profile item, or whose item
 * has another type, keep their values.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemDetails;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class ContextDataDateConverter {

	private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataDateConverter.class);

	private final UserProfileItems profileItems;

	public void transformDates(Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Optional<UserProfileItemDetails> profileItem = profileItems.forContextData(e.getKey());
			if (profileItem.isPresent() && (profileItem.get().getType() == UserProfileItemConfig.ProfileItemType.DATE)) {
				Object dateValue = parseDate(e.getValue());
				// Only the value of an existing key is replaced, so the map keeps its size while
				// the loop runs over it.
				values.put(e.getKey(), dateValue);
			}
		}
	}

	/**
	 * Non-strings come back unchanged and blank strings become null. A string that fails to parse
	 * is logged at debug and returned as is, so "not-a-date" stays a string.
	 */
	private Object parseDate(Object value) {
		if (!(value instanceof String)) {
			return value;
		}

		if (StringUtils.isBlank((String) value)) {
			return null;
		}

		try {
			return Dates.toLocalDate((String) value);
		} catch (DateTimeParseException e) {
			LOG.debug("Failed to parse date: " + value); // NOSONAR
			return value;
		}
	}

}
