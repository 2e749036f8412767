/*
 * Loads and caches, per IAM version, the short name mapping read from a version-named CSV file in
 * the directory given by a system property. getMapping memoizes loadMapping, which resolves the
 * directory, picks the file via selectMappingByVersion, parses rows with retrieveCsvRecords and
 * builds the mapping in newShortNameMapping. An empty result is cached too, so a missing property
 * or file is not looked up again until clearCache; an exception thrown while loading leaves no
 * entry, so the next call tries again.
 */
package com.taldezo.iam.plugin.framework.misc.shortnames;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.taldezo.iam.system.version.CurrentVersion;
import com.taldezo.iam.system.version.IamVersion;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.StandardLineSeparator;

/**
 * This class is responsible for loading the correct short name mapping file matching the iam version.
 *
 * @see ShortNameMapping
 */
public enum ShortNameMappingFactory {
	INSTANCE;

	private static final ELogger LOG = ELoggerFactory.getLogger(ShortNameMappingFactory.class);
	private static final String SHORTNAME_FILE_PREFIX = "plugin-short-names-";
	private static final String SHORTNAME_FILE_SUFFIX = ".csv";

	/**
	 * Maps an IAM version to its optional {@link ShortNameMapping}.
	 * Entries are lazy-loaded by {@link #loadMapping(IamVersion)}.
	 */
	private final Map<IamVersion, Optional<ShortNameMapping>> mappings = new HashMap<>();

	public Optional<ShortNameMapping> getMapping(IamVersion iamVersion) {
		return mappings.computeIfAbsent(iamVersion, this::loadMapping);
	}

	public ShortNameMapping getCurrentMapping() {
		// Throws NoSuchElementException when no current version is known or no mapping file exists
		// for it.
		return CurrentVersion.get()
				.flatMap(this::getMapping)
				.orElseThrow();
	}

	@VisibleForTesting
	public void clearCache() {
		mappings.clear();
	}

	private Optional<ShortNameMapping> loadMapping(IamVersion iamVersion) {
		Optional<Path> shortnameMappingsDir = IamSystemProperties.getShortnameMappingsDir();
		// A missing property is not an error: callers get an empty Optional and short names are
		// simply unavailable.
		if (shortnameMappingsDir.isEmpty()) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
					"Required internal property 'iam.internal.config.shortname.mappings.dir' is not defined. " +
							"Short names will not be available.");
			return Optional.empty();
		}
		if (!Files.isDirectory(shortnameMappingsDir.get())) {
			// A configured path that does not exist or is a plain file fails hard, unlike a
			// missing property.
			throw new FailureException("Short name mapping base path " + LogUtil.quote(shortnameMappingsDir.get()) + " is not a directory.");
		}
		Optional<ShortNameMapping> mapping = selectMappingByVersion(shortnameMappingsDir.get(), iamVersion)
				.map(mappingFile -> newShortNameMapping(mappingFile, retrieveCsvRecords(mappingFile)));
		if (mapping.isEmpty()) {
			LOG.debug("No short name mapping found for IAM version: " + iamVersion);
		}
		return mapping;
	}

	/**
	 * Match the version to the file named {@link ShortNameMappingFactory#SHORTNAME_FILE_PREFIX} followed by the
	 * major and minor version and {@link ShortNameMappingFactory#SHORTNAME_FILE_SUFFIX}, if that file exists.
	 */
	private static Optional<Path> selectMappingByVersion(Path baseDir, IamVersion iamVersion) {
		// If toMajorMinor returns 7.3, the file looked for is plugin-short-names-7.3.csv in the
		// base directory.
		String targetName = SHORTNAME_FILE_PREFIX + iamVersion.toMajorMinor() + SHORTNAME_FILE_SUFFIX;
		Path mappingFile = baseDir.resolve(targetName);
		return Optional.ofNullable(Files.exists(mappingFile) ? mappingFile : null);
	}

	private static ShortNameMapping newShortNameMapping(Path mappingFile, List<ShortNameMappingRecord> csvRecords) {
		try {
			return new ShortNameMapping(csvRecords);
		} catch (FailureException e) {
			// Duplicate short name or duplicate type errors are rethrown with the file path, so
			// the faulty file can be located.
			throw new FailureException("There are errors in the short name mapping file at " + LogUtil.quote(mappingFile) + ": " + e.getMessage(), e);
		}
	}

	private static List<ShortNameMappingRecord> retrieveCsvRecords(Path mappingFile) {
		// Columns are read by the fqcn and shortName header names set in mappingFormat, so each
		// row must hold both values in that order.
		try (var parser = CSVParser.parse(mappingFile, StandardCharsets.UTF_8, mappingFormat())) {
			return parser.getRecords().stream()
					.map(record -> new ShortNameMappingRecord(record.get(ShortNameMappingRecord.TYPE_HEADER),
							record.get(ShortNameMappingRecord.SHORT_NAME_HEADER)))
					.toList();
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
			// A row with too few columns fails the header lookup and is reported here as a
			// structural error.
			throw new FailureException("The short name mapping file at " + LogUtil.quote(mappingFile)
					+ " does not have the expected CSV structure: " + e.getMessage());
		} catch (IOException e) {
			throw new FailureException("Failed to load short name mapping file at " + LogUtil.quote(mappingFile) + ": " + e.getMessage(), e);
		}
	}

	private static CSVFormat mappingFormat() {
		return CSVFormat.DEFAULT.builder()
				.setHeader(ShortNameMappingRecord.TYPE_HEADER, ShortNameMappingRecord.SHORT_NAME_HEADER)
				.setRecordSeparator(StandardLineSeparator.LF.getString())
				.get();
	}

}
