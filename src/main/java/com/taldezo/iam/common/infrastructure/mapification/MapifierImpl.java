/*
 * Converts objects to MapifiedValues and back. mapify tags each value with a "class" entry and
 * puts the content under "values". The tag is a fixed name for null, Integer/Long/String/Boolean,
 * lists, maps, instants, dates, local dates and URIs, and the runtime class name for Mapifiable
 * objects and enums; lists and maps recurse. Any other object is stored as an attribute of the
 * current HTTP session, and only a "ref" entry is returned. demapify reads these tags in reverse
 * and loads named classes by reflection after applying DemapificationClassNameChanges. A ref can
 * be restored only once.
 */
package com.taldezo.iam.common.infrastructure.mapification;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.system.property.IamSystemProperties;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public final class MapifierImpl implements Mapifier {
	private static final ELogger LOG= ELoggerFactory.getLogger(MapifierImpl.class);
	/**
	 * Shared by all instances and threads. Its increment keeps session reference names distinct
	 * within the running JVM.
	 */
	private static final AtomicLong COUNTER = new AtomicLong();
	private static final String CLASSNAME_KEY = "class";
	private static final String NULL_TYPE = "null";
	private static final String INSTANT_TYPE = "instant";
	private static final String DATE_TYPE = "date";
	private static final String LOCAL_DATE_TYPE = "localDate";
	private static final String URI_TYPE = "uri";
	private static final String PRIMITIVE_TYPE = "primitive";
	private static final String LIST_TYPE = "list";
	private static final String MAP_TYPE = "map";
	private static final String VALUES_KEY = "values";
	private static final String REF_KEY = "ref";
	private static final String REF_PREFIX = "ref-";
	private static final String ENUM_NAME = "name";
	/**
	 * Classes already warned about, shared by all instances, so each class is warned about once.
	 */
	private static final Set<Class<?>> NON_MAPIFABLE_CLASSES = new HashSet<>();
	/**
	 * Resolved on each use, so the session of the current request is read and written.
	 */
	private final Provider<HttpSession> httpSession;

	@Inject
	public MapifierImpl(Provider<HttpSession> httpSession) {
		this.httpSession = httpSession;
	}

	@Override
	public MapifiedValues mapify(Object object) {
		if (object == null) {
			// Null is encoded by its class tag alone, with no values entry.
			return MapifiedValuesBuilder.mapifiedValues().put(CLASSNAME_KEY, NULL_TYPE).build();
		}
		// Only these four types count. A Double or Short, for example, falls through to session
		// caching.
		if (isPrimitive(object)) {
			return MapifiedValuesBuilder.mapifiedValues().put(CLASSNAME_KEY, PRIMITIVE_TYPE).put(VALUES_KEY, object).build();
		}
		// Checked before Mapifiable, so a List that also implements Mapifiable is encoded as a
		// list. Each element is stored as its own mapified plain map.
		if (object instanceof List<?> list) {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(CLASSNAME_KEY, LIST_TYPE)
					.put(VALUES_KEY, list.stream().map(v -> mapify(v).asMap()).toList())
					.build();
		}
		// The cast is unchecked, so the keys are not verified to be strings here.
		if (object instanceof Map<?, ?> map) {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(CLASSNAME_KEY, MAP_TYPE)
					.put(VALUES_KEY, MapificationUtils.mapifyMap((Map<String, Object>) map, this::mapify))
					.build();
		}
		if (object instanceof Instant instant) {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(CLASSNAME_KEY, INSTANT_TYPE)
					.put(VALUES_KEY, MapificationUtils.mapifyInstant(instant))
					.build();
		}
		if (object instanceof Date date) {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(CLASSNAME_KEY, DATE_TYPE)
					.put(VALUES_KEY, MapificationUtils.mapifyDate(date))
					.build();
		}
		if (object instanceof LocalDate localDate) {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(CLASSNAME_KEY, LOCAL_DATE_TYPE)
					.put(VALUES_KEY, MapificationUtils.mapifyLocalDate(localDate))
					.build();
		}
		if (object instanceof URI uri) {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(CLASSNAME_KEY, URI_TYPE)
					.put(VALUES_KEY, uri.toASCIIString())
					.build();
		}
		// The runtime class name is stored, so on demapify that class must still load and offer a
		// public static demapify(MapifiedValues).
		if (object instanceof Mapifiable mapifiable) {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(CLASSNAME_KEY, object.getClass().getName())
					.put(VALUES_KEY, mapifiable.mapify())
					.build();
		}
		// Enums are stored by constant name and restored through valueOf, so renaming a constant
		// stops stored values from being read.
		if (object instanceof Enum<?> enumObject) {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(CLASSNAME_KEY, object.getClass().getName())
					.put(VALUES_KEY, Map.of(ENUM_NAME, enumObject.name()))
					.build();
		}
		return cacheInHttpSession(object);
	}

	private static boolean isPrimitive(Object object) {
		return object instanceof Integer || object instanceof Long || object instanceof String || object instanceof Boolean;
	}

	@Override
	public <T> T demapify(MapifiedValues values) {
		// Checked first because a cached entry carries only a ref and no class tag.
		if (values.containsKey(REF_KEY)) {
			return (T) restoreFromHttpSession(values.get(REF_KEY));
		}
		if (values.get(CLASSNAME_KEY).equals(NULL_TYPE)) {
			return null;
		}
		if (values.get(CLASSNAME_KEY).equals(INSTANT_TYPE)) {
			return (T) MapificationUtils.demapifyInstant(values.getValues(VALUES_KEY));
		}
		if (values.get(CLASSNAME_KEY).equals(DATE_TYPE)) {
			return (T) MapificationUtils.demapifyDate(values.getValues(VALUES_KEY));
		}
		if (values.get(CLASSNAME_KEY).equals(LOCAL_DATE_TYPE)) {
			return (T) MapificationUtils.demapifyLocalDate(values.getValues(VALUES_KEY));
		}
		if (values.get(CLASSNAME_KEY).equals(URI_TYPE)) {
			return (T) URI.create((String) values.get(VALUES_KEY));
		}
		if (values.get(CLASSNAME_KEY).equals(PRIMITIVE_TYPE)) {
			return (T) values.get(VALUES_KEY);
		}
		if (values.get(CLASSNAME_KEY).equals(LIST_TYPE)) {
			return (T) values.demapifyList(VALUES_KEY, this::demapify);
		}
		if (values.get(CLASSNAME_KEY).equals(MAP_TYPE)) {
			return (T) MapificationUtils.demapifyMap(values.get(VALUES_KEY), this::demapify);
		}
		// Any tag not matched above is treated as a class name.
		Function<MapifiedValues, Object> demapifier = demapifier(values.get(CLASSNAME_KEY));
		return (T) demapifier.apply(values.getValues(VALUES_KEY));
	}

	private static Function<MapifiedValues, Object> demapifier(String className) {
		// The rename is applied recursively, so chained entries resolve to the final name.
		if (DemapificationClassNameChanges.CLASS_NAME_CHANGES.containsKey(className)) {
			var newClassName = DemapificationClassNameChanges.CLASS_NAME_CHANGES.get(className);
			LOG.debug("Migrating class " + className + " to " + newClassName);
			return demapifier(newClassName);
		}
		try {
			Class<?> clazz = Class.forName(className);
			// Mapifiable classes go through their static demapify and enums are restored by name.
			// Any other loaded class fails.
			if (Mapifiable.class.isAssignableFrom(clazz)) {
				return demapifyMethod(clazz);
			} else if (clazz.isEnum()) {
				return (MapifiedValues v) -> enumValue(clazz, v.get(ENUM_NAME));
			} else {
				throw new FailureException("Cannot demapify class of type " + clazz.getName());
			}
		} catch (ClassNotFoundException e) {
			throw new FailureException("Class not found for demapification: " + className + ". Class rename?");
		}
	}

	private static Function<MapifiedValues, Object> demapifyMethod(Class<?> clazz) {
		// The demapify method is looked up each time the returned function runs, not when it is
		// built.
		return values -> {
			try {
				Method demapifier = clazz.getMethod("demapify", MapifiedValues.class);
				return demapifier.invoke(null, values);
			} catch (InvocationTargetException demapifyException) {
				return tryFallbackToLegacyDeserialize(clazz, values).orElseThrow(() -> new FailureException(demapifyException.getCause()));
			} catch (IllegalAccessException | NoSuchMethodException demapifyException) {
				throw new FailureException(demapifyException);
			}
		};
	}

	private static Optional<Object> tryFallbackToLegacyDeserialize(Class<?> clazz, MapifiedValues values) {
		try {
			Method deserialize = clazz.getMethod("deserializeSessionAttribute", Map.class);
			LOG.debug("Falling back to demapification using legacy deserializeSessionAttribute method.");
			return Optional.of(deserialize.invoke(null, values.asMap()));
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			return Optional.empty();
		}
	}

	private Object restoreFromHttpSession(String ref) {
		Object restored = httpSession.get().getAttribute(ref);
		if (restored == null) {
			// isNew separates a session created for this request from one that lacks the
			// attribute, and picks the more specific message.
			if (httpSession.get().isNew()) {
				throw new FailureException("Cached object was not found in newly created HTTP Session (probable reason: JSESSIONID cookie not present): " + ref);
			}
			throw new FailureException("Expected cached object in HTTP session but it was not found: " + ref);
		}
		// Removed after reading, so a second demapify of the same ref fails with the not-found
		// error.
		httpSession.get().removeAttribute(ref);
		return restored;
	}

	private MapifiedValues cacheInHttpSession(Object object) {
		logWarningOnceForUnsupportedType(object.getClass());
		// The suffix is the global counter, not a per-class count. A Foo cached after seven
		// earlier objects gets "ref-Foo7".
		String ref = REF_PREFIX + object.getClass().getSimpleName() + COUNTER.getAndIncrement();
		httpSession.get().setAttribute(ref, object);
		return new MapifiedValues(Map.of(REF_KEY, ref));
	}

	private static void logWarningOnceForUnsupportedType(Class<?> clazz) {
		// In strict mode this throws before anything is stored in the session.
		if (IamSystemProperties.isStrictMode()) {
			throw new FailureException("We don't want to cache objects in HTTP session: " + clazz.getSimpleName());
		}
		// add returns true only the first time a class is seen, which limits the warning to once
		// per class.
		if (NON_MAPIFABLE_CLASSES.add(clazz)) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Type " + clazz.getName() + " does not implement Mapifiable and thus is not usable in setups with externally managed state (Redis). Updating of custom code is strongly advised as this could lead to loss of sessions and data.");
		}
	}

	private static <T> T enumValue(Class<?> clazz, String value) {
		try {
			// An unknown name makes valueOf throw, which arrives as InvocationTargetException and
			// is rethrown as FailureException.
			Method valueOf = clazz.getMethod("valueOf", String.class);
			return (T) valueOf.invoke(null, value);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			throw new FailureException(e);
		}
	}
}
