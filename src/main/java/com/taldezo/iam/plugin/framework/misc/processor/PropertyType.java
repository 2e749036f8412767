/*
 * Kinds of plugin property that a PropertyProcessor can report handling.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

public enum PropertyType {
	BOOLEAN,
	DOUBLE,
	ENUM,
	FILE,
	INTEGER,
	LONG,
	PLUGIN,
	PLUGIN_LIST,
	PLUGIN_MAP,
	REGEX,
	REGEX_LIST,
	STRING,
	STRING_LIST;
}
