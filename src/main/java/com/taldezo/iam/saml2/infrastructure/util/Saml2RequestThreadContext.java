/*
 * Keeps the current HTTP request and response, wrapped as SAML2 types, together with a
 * configuration context, in a request-aware thread local. fillWith has to run before getRequest,
 * getResponse or setConfigurationContext, which otherwise throw NoSuchElementException from
 * orElseThrow. getConfigurationContext does not need that call first, because it falls back to the
 * default context.
 */
package com.taldezo.iam.saml2.infrastructure.util;

import com.taldezo.iam.core.misc.util.RequestAwareThreadLocal;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Request;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Response;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class Saml2RequestThreadContext {

	private static final RequestAwareThreadLocal<Saml2RequestThreadContext> THREAD_LOCAL = new RequestAwareThreadLocal<>();

	private final Saml2Request request;
	private final Saml2Response response;

	/**
	 * Left non-final so setConfigurationContext can replace it after the context object has been
	 * created.
	 */
	private ConfigurationContext context;

	public static void fillWith(
			HttpServletRequest request,
			HttpServletResponse response,
			ConfigurationContext context) {
		// Each argument is checked before anything is stored, so a null throws
		// NullPointerException and leaves any earlier context untouched.
		Preconditions.checkNotNull(request);
		Preconditions.checkNotNull(response);
		Preconditions.checkNotNull(context);
		THREAD_LOCAL.set(new Saml2RequestThreadContext(new Saml2Request(request), new Saml2Response(response), context));
	}

	/**
	 * Use this method, if a ConfigurationContext has previously been set to prevent resetting the ConfigurationContext
	 * to the default ConfigurationContext.
	 */
	public static void fillWith(HttpServletRequest request, HttpServletResponse response) {
		// Reads the current context before the new object replaces it, so a context set earlier
		// survives the refill; with nothing filled yet, the default context is used.
		fillWith(request, response, getConfigurationContext());
	}

	/**
	 * Changes the context only within the object already filled for this thread.
	 */
	public static void setConfigurationContext(ConfigurationContext context) {
		get().orElseThrow().context = context;
	}

	public static ConfigurationContext getConfigurationContext() {
		return get()
				.map(threadContext -> threadContext.context)
				.orElse(ConfigurationContext.defaultContext());
	}

	public static Saml2Request getRequest() {
		return get().orElseThrow().request;
	}

	public static Saml2Response getResponse() {
		return get().orElseThrow().response;
	}

	private static Optional<Saml2RequestThreadContext> get() {
		return Optional.ofNullable(THREAD_LOCAL.get());
	}

}
