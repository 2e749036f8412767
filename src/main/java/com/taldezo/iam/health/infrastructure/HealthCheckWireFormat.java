/*
 * Turns a list of check responses into the health endpoint's JSON, and reads that JSON back. The
 * overall status is never stored: getStatus derives it from the checks each time it is called.
 * toJson and writeJson both serialize through toNode, which fromJson parses back into an instance.
 */
package com.taldezo.iam.health.infrastructure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.microprofile.health.HealthCheckResponse;

/**
 * The JSON of a health endpoint: the overall status, UP only when every check is UP, and the checks
 * with their names, statuses and data.
 */
public class HealthCheckWireFormat {

	/**
	 * One shared mapper, used for every read, write and conversion and never reconfigured here.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final List<HealthCheckResponse> checks;

	public HealthCheckWireFormat(List<HealthCheckResponse> checks) {
		// List.copyOf gives an unmodifiable copy, which getChecks returns as is; a null element
		// throws NullPointerException.
		this.checks = List.copyOf(checks);
	}

	public HealthCheckResponse.Status getStatus() {
		// allMatch is true for an empty stream, so no checks means UP. Example: checks UP and DOWN
		// give DOWN.
		return checks.stream().allMatch(check -> check.getStatus() == HealthCheckResponse.Status.UP)
				? HealthCheckResponse.Status.UP
				: HealthCheckResponse.Status.DOWN;
	}

	public List<HealthCheckResponse> getChecks() {
		return checks;
	}

	public String toJson() throws IOException {
		return MAPPER.writeValueAsString(toNode());
	}

	public void writeJson(OutputStream out) throws IOException {
		MAPPER.writeValue(out, toNode());
	}

	/**
	 * Reads what {@link #writeJson} writes; a document without a status gives empty.
	 */
	public static Optional<HealthCheckWireFormat> fromJson(InputStream in) throws IOException {
		JsonNode root = MAPPER.readTree(in);
		// Handles both a null tree and a root without "status". The stored status is only tested
		// for presence; the result's status is recomputed from the checks.
		if (root == null || !root.has("status")) {
			return Optional.empty();
		}
		List<HealthCheckResponse> checks = new ArrayList<>();
		// path() on a missing "checks" yields a node with no children, so the loop reads nothing
		// and the result reports UP.
		for (JsonNode check : root.path("checks")) {
			Map<String, Object> data = check.has("data")
					? MAPPER.convertValue(check.get("data"), LinkedHashMap.class)
					: null;
			// Status.valueOf throws IllegalArgumentException for any text other than an enum
			// constant name, such as a lowercase "up".
			checks.add(new HealthCheckResponse(check.path("name").asText(),
					HealthCheckResponse.Status.valueOf(check.path("status").asText()), Optional.ofNullable(data)));
		}
		return Optional.of(new HealthCheckWireFormat(checks));
	}

	private ObjectNode toNode() {
		ObjectNode root = MAPPER.createObjectNode();
		root.put("status", getStatus().name());
		ArrayNode array = root.putArray("checks");
		for (HealthCheckResponse check : checks) {
			ObjectNode node = array.addObject();
			node.put("name", check.getName());
			node.put("status", check.getStatus().name());
			// Checks without data get no "data" key, and fromJson then reads them back with empty
			// data.
			check.getData().ifPresent(data -> node.set("data", MAPPER.valueToTree(data)));
		}
		return root;
	}
}
