/*
 * Holds an mTAN device ID and converts it to and from a string of the form "MTAN-<id>": toString
 * builds that string and parse reads it back. For example, parse("MTAN-42") gives deviceId "42",
 * while "EMAIL-42", "MTAN-" or a blank string give an empty Optional.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Optional;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Helper class parsing/formatting mTAN used device information
 */
@Value
public class MtanUsedDeviceInfo {

	/**
	 * Neither of method checks the ID, so of("") formats as "MTAN-", which parse then rejects.
	 */
	private final String deviceId;
	private static final String METHOD_PREFIX = "MTAN-";
	private static final ELogger LOG = ELoggerFactory.getLogger(MtanUsedDeviceInfo.class);

	public static MtanUsedDeviceInfo of(final String deviceId) {
		return new MtanUsedDeviceInfo(deviceId);
	}

	public static MtanUsedDeviceInfo of(final MtanItem item) {
		return new MtanUsedDeviceInfo(item.getId());
	}

	@Override
	public String toString() {
		return METHOD_PREFIX + deviceId;
	}

	public static Optional<MtanUsedDeviceInfo> parse(final String infoString) {
		// isBlank is also true for null and for whitespace-only input.
		if (StringUtils.isBlank(infoString)) {
			LOG.debug("Invalid mTAN device info (blank string)");
			return Optional.empty();
		} else if (!infoString.startsWith(METHOD_PREFIX)) {
			LOG.debug("Invalid mTAN device info (invalid method): " + infoString);
			return Optional.empty();
		} else {
			// The prefix is matched case-sensitively here and in startsWith above, so "mtan-42" is
			// rejected.
			final String id = Strings.CS.removeStart(infoString, METHOD_PREFIX);
			if (id.isEmpty()) {
				LOG.debug("Invalid mTAN device info (empty device ID): " + infoString);
				return Optional.empty();
			}
			return Optional.of(new MtanUsedDeviceInfo(id));
		}
	}

}
