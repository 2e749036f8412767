/*
 * Holds one process-wide JWKS service and hands it out only to configuration contexts switched on
 * through setEnabled. Registries added via register all feed that one service. Because the
 * constructor subscribes the instance to configuration activation, every activation rebuilds the
 * key set, but only while at least one context is enabled.
 */
package com.taldezo.iam.common.infrastructure.service;

import com.taldezo.iam.common.application.service.JwksService;
import com.taldezo.iam.common.domain.service.JwksPublicKeyRegistry;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.event.ConfigurationActivationNotifier;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class JwksProvider implements ConfigurationActivationNotifier.ActivationCallback {

	private static final JwksProvider INSTANCE = new JwksProvider();

	private final JwksService service;
	private final Set<ConfigurationContext> contextEnabled;

	private JwksProvider() {
		this.service = new JwksServiceImpl();
		// Backed by a ConcurrentHashMap, so adds, removes and lookups need no outer lock.
		this.contextEnabled = Collections.newSetFromMap(new ConcurrentHashMap<>());
		ConfigurationActivationNotifier.registerCallback(this);
	}

	/**
	 * Returns empty for a context that was never enabled or was disabled again, even though the
	 * service itself exists.
	 */
	public static Optional<JwksService> getInstance(ConfigurationContext context) {
		return INSTANCE.contextEnabled.contains(context)
				? Optional.of(INSTANCE.service)
				: Optional.empty();
	}

	public static void register(JwksPublicKeyRegistry registry) {
		INSTANCE.service.register(registry);
	}

	public static void deregister(JwksPublicKeyRegistry registry) {
		INSTANCE.service.deregister(registry);
	}

	public static void setEnabled(ConfigurationContext context, boolean enable) {
		if (enable) {
			INSTANCE.contextEnabled.add(context);
		} else {
			INSTANCE.contextEnabled.remove(context);
		}
	}

	@Override
	public void configurationActivated() {
		if (!INSTANCE.contextEnabled.isEmpty()) {
			INSTANCE.service.reload();
		}
	}

}
