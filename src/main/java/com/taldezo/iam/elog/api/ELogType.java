/*
 * Describes a log entry type by category, code and description, as implemented by EDefaultLogType
 * and by the types ELogTypeFactory creates.
 */
package com.taldezo.iam.elog.api;

/**
 * The type of a log entry: a category with a numbered code and a short description.
 */
public interface ELogType {

	String getCategory();

	String getCode();

	String getDescription();
}
