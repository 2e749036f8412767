package com.taldezo.iam.base.misc.json;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * JSON serialization / de-serialization
 * 
 * For JSON de-serialization into a POJO the given type must have a default constructor
 */
@SuppressWarnings("WeakerAccess")
public final class JsonCoding {

	private static final ELogger LOG = ELoggerFactory.getLogger(JsonCoding.class);

	/**
	 * Deserialize any JSON type into an instance of Map.
	 *
	 * @param json
	 * 		a JSON String, URL, File, all wrapped as a ContentReference; Or a an InputStream; Or a Reader
	 *
	 * @return the resulting Map
	 *
	 * @throws ViolationException
	 * 		with a wrapped IOException if JSON deserialization fails with a conversion exception
	 */
	public static Map<String, Object> fromJson(Object json) {
		try {
			// Parse and conversion errors arrive as IOException and are rethrown unchecked.
			return JSON.std.mapFrom(json);
		} catch (IOException e) {
			throw new ViolationException(e);
		}
	}

    /**
	 * Deserialize the specified JSON String into an equivalent representation as a Map.
	 *
	 * @param json
	 * 		JSON
	 *
	 * @return a new Map with the JSON data
	 *
	 * @throws ViolationException
	 * 		with a wrapped IOException if JSON deserialization fails with a conversion exception
	 */
	public static Map<String, Object> fromJson(String json) {
		// The cast selects the Object overload. Without it this method would call itself forever.
		return fromJson((Object) json);
	}

	/**
	 * De-serializes a JSON representation to POJO with type pojoClass.
	 *
	 * @param json
	 * 		json string
	 * @param pojoClass
	 * 		POJO class
	 *
	 * @return JSON which is deserialized to the given POJO class
	 * @throws ViolationException
	 * 		with a wrapped IOException if JSON deserialization fails with a conversion exception
	 */
	public static <T> T fromJsonTo(String json, Class<T> pojoClass) {
		try {
			return JSON.std.beanFrom(pojoClass, json);
		} catch (IOException e) {
			throw new ViolationException(e);
		}
	}

	/**
	 * De-serializes a JSON representation to POJO with type a given pojoClass.
	 *
	 * @param json
	 * 		json string
	 * @param pojoClass
	 * 		POJO class
	 *
	 * @return Optional with JSON which is deserialized to a pojo instance or empty()
	 */
	public static <T> Optional<T> tryFromJsonTo(String json, Class<T> pojoClass) {
		try {
			return Optional.of(JSON.std.beanFrom(pojoClass, json));
		} catch (IOException e) {
			// Only IOException becomes empty(). Any other runtime exception still propagates.
			return Optional.empty();
		}
	}

	/**
	 * De-serializes a JSON String to a List of POJOs with type pojoClass.
	 * The given type must have a default constructor
	 * 
	 * @param json
	 * 		json string
	 * @param pojoClass
	 * 		POJO class
	 * 
	 * @return POJO
	 */
	public static <T> List<T> fromJsonToListOf(String json, Class<T> pojoClass) {
		try {
			return JSON.std.listOfFrom(pojoClass, json);
		} catch (IOException e) {
			throw new ViolationException(e);
		}
	}

	/**
	 * De-serializes a JSON String to a Map with String keys and POJO values of type pojoClass.
	 * The given pojoClass type must have a default constructor
	 *
	 * @param json
	 * 		json string
	 * @param pojoClass
	 * 		POJO class
	 *
	 * @return POJO
	 */
	public static <T> Map<String, T> fromJsonToMapOf(String json, Class<T> pojoClass) {
		try {
			return JSON.std.mapOfFrom(pojoClass, json);
		} catch (IOException e) {
			throw new ViolationException(e);
		}
	}

	/**
	 * De-serializes a JSON String to a Map with String keys and POJO values of type pojoClass.
	 * The given type must have a default constructor
	 *
	 * @param json
	 * 		json string
	 * @param pojoClass
	 * 		POJO class
	 *
	 * @return Optional with a Map of POJOs
	 */
	public static <T> Optional<Map<String, T>> tryFromJsonToMapOf(String json, Class<T> pojoClass) {
		try {
			return Optional.of(JSON.std.mapOfFrom(pojoClass, json));
		} catch (IOException e) {
			return Optional.empty();
		}
	}

    /**
     * Maps JSON to a Map<String, Object>.
     *
     * @param jsonObject
     *      an object that may contain JSON data (e.g. a String, URL, File, etc.)
     *
     * @return Optional with JSON data or empty() if the input does not contain JSON data.
     */
	public static Optional<Map<String, Object>> tryMapFromJson(Object jsonObject) {
		try {
			return Optional.of(JSON.std.mapFrom(jsonObject));
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/**
	 * Maps general JSON
	 *
	 * @param source
	 * 		a JSON String, URL, File, etc.
	 *
	 * @return A Map, List, ... depending on source JSON
	 */
	public static Object fromJsonToObject(Object source) {
		try {
			return JSON.std.anyFrom(source);
		} catch (IOException e) {
			throw new ViolationException(e);
		}
	}

	/**
	 * Tries to map (general) JSON
	 *
	 * @param source
	 * 		a JSON String, URL, File, etc.
	 *
	 * @return Optional with value or empty() for invalid JSON
	 */
	public static Optional<Object> tryFromJsonToObject(Object source) {
		try {
			return Optional.of(JSON.std.anyFrom(source));
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/**
	 * Convert a source object to a String in JSON format (without including null values, not pretty printed)
	 *
	 * @param source
	 * 		a Map<String, T>, List<T> or any POJO object
	 *
	 * @return a String with the json representation (not pretty printed) of the POJO or map
	 */
	public static String toJson(Object source) {
		try {
			// The three-argument overload declares IOException, which is why it is wrapped here.
			return JsonCoding.toJson(source, false, false);
		} catch (IOException e) {
			throw new ViolationException(e);
		}
	}

	/**
	 * Tries to convert a source object to a String in JSON format
	 *
	 * @param source
	 * 		a Map<String, T>, List<T> or any POJO object for serialization
	 *
	 * @return Optional with a String in JSON format or empty()
	 */
	public static Optional<String> tryToJson(Object source) {
		try {
			// Same output as toJson(source): null properties skipped, single line.
			return Optional.of(JSON.std.asString(source));
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/**
	 * Convert a source object to a pretty printed String in JSON format. Null values are omitted.
	 *
	 * @param source
	 * 		a Map<String, T>, List<T> or any POJO object
	 *
	 * @return a String with the JSON data of the POJO or map
	 */
	public static String toPrettyJson(Object source) {
		try {
			return JsonCoding.toJson(source, false, true);
		} catch (IOException e) {
			throw new ViolationException(e);
		}
	}

	/**
	 * Convert a source object to a String in JSON format
	 *
	 * @param source
	 * 		a Map<String, T>, List<T> or any POJO object
	 * @param includeNull
	 * 		if true then null properties are written; otherwise they are skipped
	 * @param prettyPrint
	 * 		if true then JSON data is written with indentation; otherwise all JSON data is in one line
	 * @return a String with the JSON data of the POJO or map
	 */
	public static String toJson(Object source, boolean includeNull, boolean prettyPrint) throws IOException {
		// with() returns a new configured instance and leaves the shared JSON.std unchanged.
		var mapper = JSON.std;
		if (includeNull) {
			mapper = mapper.with(JSON.Feature.WRITE_NULL_PROPERTIES); // Default is skip null properties
		}
		if (prettyPrint) {
			mapper = mapper.with(JSON.Feature.PRETTY_PRINT_OUTPUT);
		}
		return mapper.asString(source);
	}

	/**
	 * Deep merges the source map into the target map.
	 *
	 * @param mergeInto
	 * 		Target
	 * @param source
	 * 		Source
	 * @return target (but mutated)
	 */
	public static Map<String, Object> deepMerge(Map<String, Object> mergeInto, Map<String, Object> source) {
		// An empty prefix makes top-level keys appear without a leading dot in warnings.
		return deepMerge(mergeInto, source, "");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> deepMerge(Map<String, Object> mergeInto, Map<String, Object> source,
			String resourceKeyPrefix) {
		// Maps are merged recursively and any other value from source replaces the target's. Types
		// are compared by Java class, so an Integer against a Long counts as a mismatch and is
		// skipped. Example: target {"a":{"x":1,"y":2},"b":[1]} merged with source
		// {"a":{"y":3},"b":[2]} gives {"a":{"x":1,"y":3},"b":[2]}.
		source.forEach((key, value) -> {
			var keyPath = appendKey(resourceKeyPrefix, key);
			if (value != null && mergeInto.get(key) != null && value.getClass() != mergeInto.get(key).getClass()) {
				LOG.warn(LogTypes.CONFIGURATION_ERROR, "Error while merging JSON structures: key \"" + keyPath + "\" " +
						"is not of the same JSON type in source and target; ignoring.");
			} else if (isJsonObject(value)) {
				deepMergeJsonObject(mergeInto, key, value, keyPath);
			} else {
				// Source wins. Lists are replaced as a whole, not concatenated.
				mergeInto.put(key, value);
			}
		});
		return mergeInto;
	}

	@SuppressWarnings("unchecked")
	private static void deepMergeJsonObject(Map<String, Object> mergeInto, String key, Object value, String keyPath) {
		// This is the target's nested map, mutated in place. When it is present, the class check
		// in the caller has already ensured it is the same map class as value.
		var newSource = mergeInto.get(key);
		if (newSource != null) {
			// recursively merge the nested maps
			deepMerge((Map<String, Object>) newSource, (Map<String, Object>) value, keyPath);
		} else {
			// The source map is inserted by reference, so later merges into this key also change
			// that map inside source.
			mergeInto.put(key, value);
		}
	}

	private static boolean isJsonObject(Object value) {
		return value instanceof Map;
	}

	private static String appendKey(String resourceKeyPrefix, String key) {
		// Prefix "a.b" with key "c" gives "a.b.c". The result is used only in warning messages.
		return resourceKeyPrefix.isEmpty() ? key : resourceKeyPrefix + "." + key;
	}

	private JsonCoding() {
		// Throwing also blocks creating an instance through reflection.
		throw new java.lang.AssertionError();
	}

}
