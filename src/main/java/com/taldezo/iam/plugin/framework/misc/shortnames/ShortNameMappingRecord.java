package com.taldezo.iam.plugin.framework.misc.shortnames;

/**
 * One CSV row. The column order is fixed by the format in ShortNameMappingFactory, not by these
 * constants.
 */
public record ShortNameMappingRecord(String fqcn, String shortName) {

	/**
	 * Header to use for the fully qualified class name
	 */
	public static final String TYPE_HEADER = "fqcn";

	/**
	 * Header to use for the short name
	 */
	public static final String SHORT_NAME_HEADER = "shortName";

}
