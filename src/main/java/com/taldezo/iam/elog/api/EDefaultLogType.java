/*
 * Supplies the single fallback type, category GENERIC with code 0000, that ELogger uses for
 * messages logged without a type of their own.
 */
package com.taldezo.iam.elog.api;

/**
 * The log type of entries that name none of their own.
 */
public enum EDefaultLogType implements ELogType {

	GENERIC_LOG_TYPE;

	@Override
	public String getCategory() {
		return "GENERIC";
	}

	@Override
	public String getCode() {
		return "0000";
	}

	@Override
	public String getDescription() {
		return "Generic log entry";
	}
}
