package com.taldezo.iam.plugin.framework.misc.processor;

import lombok.experimental.UtilityClass;

/**
 * Lombok makes these fields static and the class non-instantiable.
 */
@UtilityClass
public final class AnnotationUtils {

	// IMPORTANT NOTE: not all values of these constants are used in annotations, for example for
	// string property (integer maxSize, long bigMaxSize) null values are wanted values
	// TIP: use the one that suits your purpose

	/** Default of {@link com.taldezo.iam.plugin.api.annotation.property.StringProperty StringProperty.minSize()} */
	public final int MIN_STRING_LENGTH_DEFAULT = 0;
	/** Default of {@link com.taldezo.iam.plugin.api.annotation.property.StringProperty StringProperty.maxSize()} */
	public final int MAX_STRING_LENGTH_DEFAULT = Integer.MAX_VALUE;
	/**
	 * One below the maximum (9223372036854775806 and 2147483646), so these values never equal the
	 * MAX_VALUE used by the maximum-size defaults.
	 */
	public final long NULL_LONG = Long.MAX_VALUE - 1;
	public final int NULL_INT = Integer.MAX_VALUE - 1; // DO NOT USE, use one of the available defaults instead

	/** Default of {@link com.taldezo.iam.plugin.api.annotation.property.ListProperty ListProperty.minSize()} */
	public final int MIN_LIST_LENGTH_DEFAULT = 0;
	/** Default of {@link com.taldezo.iam.plugin.api.annotation.property.ListProperty ListProperty.maxSize()} */
	public final int MAX_LIST_LENGTH_DEFAULT = Integer.MAX_VALUE;

}
