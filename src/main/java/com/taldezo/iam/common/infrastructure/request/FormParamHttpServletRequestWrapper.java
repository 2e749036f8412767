/*
 * Wraps a servlet request so that every parameter lookup answers from a supplied map of names to
 * value lists instead of from the underlying request. The map is kept by reference, not copied.
 */
package com.taldezo.iam.common.infrastructure.request;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormParamHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, List<String>> formParams;

	public FormParamHttpServletRequestWrapper(HttpServletRequest request, Map<String, List<String>> formParams) {
		super(request);
		this.formParams = formParams;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A new array map is built on each call, so callers who change it do not affect
		// formParams.
		Map<String, String[]> map = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : formParams.entrySet()) {
			map.put(entry.getKey(), entry.getValue().toArray(String[]::new));
		}
		return map;
	}

	@Override
    public String getParameter(String name) {
		// getFirst requires each stored list to be non-empty. A name that is missing gives null,
		// as the servlet API expects.
		return formParams.containsKey(name) ? formParams.get(name).getFirst() : null;
	}

	@Override
	@SuppressFBWarnings(value = "PZLA_PREFER_ZERO_LENGTH_ARRAYS",
			justification = "API mandates returning null")
	public String[] getParameterValues(String name) {
		return formParams.containsKey(name) ? formParams.get(name).toArray(String[]::new) : null;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(formParams.keySet());
	}
}
