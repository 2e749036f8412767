/*
 * Collects arbitrary JSON properties as user context data. On reading, Jackson hands each unknown
 * top-level property to addValue, and on writing, getValues flattens the map back into top-level
 * properties.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@JsonTypeName(UserContextDataRequest.CONTEXT_DATA_TYPE)
@Schema(ref = "#/components/schemas/UserContextDataRequestOverride")
public class UserContextDataRequest {
	public final static String CONTEXT_DATA_TYPE = "user.context-data";

	/**
	 * The map is final and keeps insertion order. setValues replaces its contents in place rather
	 * than swapping the reference.
	 */
	private final Map<String, Object> values = new LinkedHashMap<>();

	@JsonAnyGetter
	public Map<String, Object> getValues() {
		return values;
	}

	@JsonAnySetter
	public void addValue(String name, Object value) {
		values.put(name, value);
	}

	/**
	 * The map is cleared first, so old entries never survive a replacement.
	 */
	public void setValues(Map<String, Object> values) {
		this.values.clear();
		this.values.putAll(values);
	}
}
