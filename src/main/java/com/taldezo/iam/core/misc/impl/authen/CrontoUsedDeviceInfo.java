package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult.CrontoMethod;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineDeviceId;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoDeviceId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Information about the Cronto device used for Cronto verification and the method used. Instances can be converted to a String
 * and parsed back from such a String.
 *
 * <pre>
 *   [method]-VC-[VascoDeviceId]
 *   [method]-CE-[CrontoEngineDeviceId]
 * </pre>
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public final class CrontoUsedDeviceInfo {

	private final CrontoDeviceId deviceId;

	private final CrontoMethod method;

	/**
	 * The dashes around each marker separate the method name from the device ID in the string
	 * form.
	 */
	private static final String CRONTO_ENGINE_TYPE = "-CE-";
	private static final String VASCO_CRONTO_TYPE = "-VC-";

	private static final ELogger LOG = ELoggerFactory.getLogger(CrontoUsedDeviceInfo.class);

	/**
	 * Factory to create {@link CrontoUsedDeviceInfo} instances.
	 *
	 * @param deviceId used deviceId
	 * @param method used method
	 * @return the corresponding info
	 */
	public static CrontoUsedDeviceInfo of(CrontoDeviceId deviceId, CrontoMethod method) {
		return new CrontoUsedDeviceInfo(deviceId, method);
	}

	/**
	 * {@return a persisted string representation for this info from which this info can be parsed again using the {@link #parse}
	 * method}
	 */
	@Override
	public String toString() {
		// The result is the method name, the type marker and the internal ID. A method M with a
		// Vasco device ID 42 gives "M-VC-42".
		return method.name() + crontoType(deviceId) + deviceId.getInternalId();
	}

	private static String crontoType(CrontoDeviceId deviceId) {
		if (deviceId instanceof VascoCrontoDeviceId) {
			return VASCO_CRONTO_TYPE;
		}
		if (deviceId instanceof CrontoEngineDeviceId) {
			return CRONTO_ENGINE_TYPE;
		}
		// Only the two known device ID types can be written, so toString throws for any other
		// type.
		throw new IllegalArgumentException("Unknown CrontoDeviceId type: " + deviceId.getClass());
	}

	/**
	 * Parses a CrontoUsedDeviceInfo instance from the given String representation.
	 *
	 * @param infoString Cronto device info to parse
	 * @return  the device info or {@link Optional#empty()} if the given string is null or blank, if the method prefix
	 *          cannot be read or no device ID could be parsed.
	 */
	@SuppressWarnings("squid:S3776") // complexity
	public static Optional<CrontoUsedDeviceInfo> parse(String infoString) {
		// Null, empty and whitespace-only strings all yield an empty result.
		if (StringUtils.isBlank(infoString)) {
			LOG.info("Invalid cronto device info (blank string)");
			return Optional.empty();
		}

		final Optional<CrontoMethod> method = extractMethod(infoString);
		if (method.isEmpty()) {
			LOG.info("Invalid Cronto device info (invalid method): " + infoString);
			return Optional.empty();
		}

		// the rest after the method name holds the device type marker and the device ID
		final Optional<? extends CrontoDeviceId> devId = extractDeviceId(Strings.CS.removeStart(infoString, method.get().name()));

		if (devId.isEmpty()) {
			LOG.info("Invalid Cronto device info (invalid device ID): " + infoString);
			return Optional.empty();
		}

		return Optional.of(new CrontoUsedDeviceInfo(devId.get(), method.get()));
	}

	private static Optional<CrontoMethod> extractMethod(String infoString) {
		// The first constant in declaration order whose name is a prefix wins. If one method name
		// is a prefix of another, that order decides.
		for (final var meth : CrontoMethod.values()) {
			if (infoString.startsWith(meth.name())) {
				return Optional.of(meth);
			}
		}
		return Optional.empty();
	}

	private static Optional<? extends CrontoDeviceId> extractDeviceId(String infoString) {
		// Marker comparison is case-sensitive. A Vasco ID is taken as the remainder without
		// further checks.
		if (infoString.startsWith(VASCO_CRONTO_TYPE)) {
			final String id = Strings.CS.removeStart(infoString, VASCO_CRONTO_TYPE);
			return Optional.of(new VascoCrontoDeviceId(id));
		}
		if (infoString.startsWith(CRONTO_ENGINE_TYPE)) {
			final String id = Strings.CS.removeStart(infoString, CRONTO_ENGINE_TYPE);
			// A Cronto engine ID must parse, otherwise the whole info is rejected.
			return CrontoEngineDeviceId.tryParseFromString(id);
		}
		return Optional.empty();
	}

}
