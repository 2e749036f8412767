/*
 * Wraps the OAuth 2.0 state value and compares it by string content. A State is created either as
 * a fresh random string through random() or from a received value through state(...).
 */
package com.taldezo.iam.oauth2.domain.model;

import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;
import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Objects;

/**
 * The OAuth 2.0 state parameter.
 */
@EqualsAndHashCode
public final class State {

	/**
	 * Length of the alphanumeric string produced by random().
	 */
	private static final int RANDOM_CHARS = 30;

	@Getter
	private final String state;

	public static State random() {
		return new State();
	}

	public static State state(String state) {
		// A null value is refused with IllegalArgumentException, so state(...) never stores null.
		Preconditions.checkArgument(state != null, "Invalid state: null");
		return new State(state);
	}

	private State() {
		this.state = AlphanumericRandomStringGenerator.generateAlphanumericRandomString(RANDOM_CHARS);
	}

	private State(String state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return state;
	}

	/**
	 * Matches only when both objects hold equal strings, the same test the generated equals
	 * applies.
	 */
	public boolean isValid(State other) {
		return Objects.equals(state, other.state);
	}

}
