/*
 * Finds the String fields of a testlet that carry TestletInput and writes values into them by
 * reflection. Call findInputFields first, then setInputValues with a map keyed by those fields,
 * because the setter relies on the type check already done there.
 */
package com.taldezo.iam.plugin.framework.misc.properties;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.TestletInput;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("nls")
public final class TestletInputHelper {
	private static final ELogger LOG = ELoggerFactory.getLogger(TestletInputHelper.class);

	private TestletInputHelper() {
	}

	/**
	 * Fields come back in the order the cache yields them; the first annotated non-String field
	 * aborts the whole call, so no partial list is returned.
	 */
	public static List<Field> findInputFields(Testlet testlet) throws IllegalArgumentException {
		List<Field> fields = new ArrayList<>();
		try {
			for (Field field : PluginClassCache.collectAllAnnotatedFields(testlet.getClass(), TestletInput.class)) {
				if (field.getAnnotation(TestletInput.class) != null) {
					// String is final, so only fields declared exactly as String pass; a field
					// typed Object or CharSequence is rejected.
					if (String.class.isAssignableFrom(field.getType())) {
						fields.add(field);
					} else {
						throw new IllegalArgumentException(
								"Fields in a testlet must be of type String. This is not the case with " + field.getName());
					}
				}
			}
		} catch (PluginClassLoadingException e) {
			// At this point, we know the class exists, since we have a Class at hand.
			throw new IllegalStateException(e);
		}
		return fields;
	}

	/**
	 * A field that fails is logged and skipped, so the remaining entries are still set; a null map
	 * value writes null into its field.
	 */
	public static void setInputValues(Testlet testlet, Map<Field, String> valueMap) {
		for (Map.Entry<Field, String> entry : valueMap.entrySet()) {
			Field field = entry.getKey();
			try {
				field.setAccessible(true);
				field.set(testlet, entry.getValue());
			} catch (IllegalArgumentException | IllegalAccessException e) {
				/*
				The field types have already been checked in findInputFields
				 */
				LOG.error(LogTypes.CONFIGURATION_ERROR, e);
			}
		}
	}
}
