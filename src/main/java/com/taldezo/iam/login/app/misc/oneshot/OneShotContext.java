package com.taldezo.iam.login.app.misc.oneshot;

import com.taldezo.iam.common.api.domain.model.request.IpAddress;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.login.app.misc.session.UserIdentityInformation;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * The getters return the parameter maps themselves, so callers add entries directly. The maps are
 * never replaced.
 */
@Getter
public final class OneShotContext {

	private final ConfigurationContext context;

	private final Optional<String> sslSessionId;

	private final IpAddress clientIp;

	private final Locale displayLanguage;

	private final SessionId sessionId;

	/**
	 * will be assembled during authN and returned as HTTP header to the reverse proxy
	 * which forwards them to the app
	 */
	private final Map<String, Object> idPropagationParameterMap = new HashMap<>();

	/**
	 * Values like additional headers to set
	 */
	private final Map<String, KeyMultiValue> idPropagationAdditionalValues = new HashMap<>();


	/**
	 * These fields stay empty until the matching setter runs, and the setters only ever store
	 * present values.
	 */
	@NonNull
	private Optional<String> authPlugin = Optional.empty();

	@NonNull
	private Optional<Instant> authInstant = Optional.empty();

	@NonNull
	private Optional<UserIdentityInformation> userIdentityInformation = Optional.empty();

	@NonNull
	private Optional<Authentee> authentee = Optional.empty();

	public OneShotContext(
		@NonNull ConfigurationContext context,
		@NonNull Optional<String> sslSessionId,
		@NonNull IpAddress clientIp,
		@NonNull Locale displayLanguage,
		@NonNull SessionId sessionId) {
		this.context = context;
		this.sslSessionId = sslSessionId;
		this.clientIp = clientIp;
		this.displayLanguage = displayLanguage;
		this.sessionId = sessionId;
	}

	public void setUserIdentityInformation(@NonNull UserIdentityInformation info) {
		this.userIdentityInformation = Optional.of(info);
	}

	public void setAuthentee(@NonNull Authentee newAuthentee) {
		this.authentee = Optional.of(newAuthentee);
	}

	public void setAuthInstant(@NonNull Instant instant) {
		this.authInstant = Optional.of(instant);
	}

	public void setAuthPlugin(@NonNull String pluginName) {
		this.authPlugin = Optional.of(pluginName);
	}

	/**
	 * @param key the key, if {@code null} or empty, the entry will be ignored
	 * @param value the value, when null the entry with the given key will be removed
	 */
	public void addIdentityPropagationParameter(String key, @Nullable Object value) {
		// A null or empty key is dropped silently, so the map never holds an empty key.
		if (StringUtils.isEmpty(key)) {
			return;
		}

		if (value != null) {
			idPropagationParameterMap.put(key, value);
		} else {
			// Passing null removes an earlier value, so a parameter such as PASSWORD can be
			// withdrawn after it was added.
			idPropagationParameterMap.remove(key);
		}
	}

	/**
	 * Only the identity information is reset; authentee, auth instant and plugin stay as they
	 * were.
	 */
	public void clearUserIdentityInformation() {
		userIdentityInformation = Optional.empty();
	}

}
