/*
 * Objects that convert themselves to MapifiedValues; the two constants hold method names as plain
 * strings.
 */
package com.taldezo.iam.base.api.domain.model.mapification;

public interface Mapifiable {

	public static final String MAPIFY_METHOD_NAME = "mapify";
	public static final String DEMAPIFY_METHOD_NAME = "demapify";

	MapifiedValues mapify();
}
