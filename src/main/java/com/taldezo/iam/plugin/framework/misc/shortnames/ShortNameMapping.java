package com.taldezo.iam.plugin.framework.misc.shortnames;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.framework.misc.frompersistence.ClassNameNormalizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The predefined mapping between short names for plugin configs and their FQCNs.
 *
 * <p>The mapping described here is made of {@link ShortNameMappingRecord}s which are kept in CSV files.
 *
 * <p>The file names convention is {@code plugin-short-names-<VERSION>.csv} where {@code <VERSION>} is
 * {@code <major>.<minor>} of an IAM version. The file whose version matches the requested IAM version is used.
 */
public final class ShortNameMapping {

	private final Map<String, String> shortNameToType;

	private final Map<String, String> typeToShortName = new HashMap<>();

	public Optional<String> retrieveShortNameForType(String type) {
		// Only this lookup normalizes its argument. Keys are stored exactly as read from the CSV,
		// so an fqcn there that is not already in normalized form is never found.
		return Optional.ofNullable(typeToShortName.get(ClassNameNormalizer.normalizeClassName(type)));
	}

	public Optional<String> retrieveTypeForShortName(String shortName) {
		return Optional.ofNullable(shortNameToType.get(shortName));
	}

	public Set<String> getAllShortNames() {
		return shortNameToType.keySet();
	}

	/**
	 * An empty list gives an empty mapping. The first duplicate short name or type aborts
	 * construction with a FailureException.
	 */
	public ShortNameMapping(List<ShortNameMappingRecord> csvRecords) {
		this.shortNameToType = new HashMap<>();
		csvRecords.forEach(record -> addBiMappingEntry(record.fqcn(), record.shortName()));
	}

	/**
	 * Both directions are checked before either put. A duplicate therefore leaves both maps
	 * untouched, and the mapping stays one-to-one.
	 */
	private void addBiMappingEntry(String fqcn, String shortName) {
		if (shortNameToType.containsKey(shortName)) {
			throw new FailureException(String.format("Duplicate short name %s for types %s and %s", LogUtil.quote(shortName),
					LogUtil.quote(fqcn), LogUtil.quote(shortNameToType.get(shortName))));
		}
		if (typeToShortName.containsKey(fqcn)) {
			throw new FailureException(String.format("Duplicate type %s for short names %s and %s", LogUtil.quote(fqcn),
					LogUtil.quote(shortName), LogUtil.quote(typeToShortName.get(fqcn))));
		}
		shortNameToType.put(shortName, fqcn);
		typeToShortName.put(fqcn, shortName);
	}

}
