package com.taldezo.iam.admin.api.domain.model.token.generic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

/**
 * Instances of this class represent tokens of a single user.
 */
@Getter
@SuppressWarnings("checkstyle:HiddenField")
public final class GenericToken {

	private final String tokenId;
	private final List<String> nextTokenIds;
	private final Optional<String> previousTokenId;
	private final Optional<String> currentUserName;

	private final Map<String, Object> mappedAttributes;

	/**
	 * The key of the mapped attribute that holds the raw token data.
	 */
	@NonNull
	@Getter(AccessLevel.NONE)
	private final String tokenDataKey;

	/**
	 * Gets the mappedAttributes that have a value (are not null).
	 *
	 * @return the attributes mapped.
	 */
	public Map<String, Object> getMappedAttributes() {
		// Nulls are dropped because Collectors.toMap throws on null values. The result is a new
		// map, so edits to it do not reach the token.
		return mappedAttributes.entrySet()
				.stream()
				.filter(e -> e.getValue() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Unchecked cast: a wrong T fails with a ClassCastException at the caller. Returns null if the
	 * key is absent.
	 */
	public <T> T getTokenData() {
		return getAttribute(tokenDataKey);
	}

	public void putAttribute(String key, Object value) {
		mappedAttributes.put(key, value);
	}

	public void putAllAttributes(Map<String, Object> attributes) {
		mappedAttributes.putAll(attributes);
	}

	public <T> T getAttribute(String key) {
		return (T) mappedAttributes.get(key);
	}

	public <T> T getAttributeOrDefault(String key, T defaultValue) {
		// The default applies only to absent keys; a key mapped to null still yields null.
		return (T) mappedAttributes.getOrDefault(key, defaultValue);
	}

	/**
	 * Only the attribute map is duplicated; the attribute values are shared with the original.
	 */
	public GenericToken copy() {
		return toBuilder()
				.mappedAttributes(new HashMap<>(mappedAttributes))
				.build();
	}

	// missing optionals and attributes are replaced by empty ones
	@Builder(toBuilder = true)
	public GenericToken(String tokenId, @Singular List<String> nextTokenIds, Optional<String> previousTokenId,
			Optional<String> currentUserName, Map<String, Object> mappedAttributes, @NonNull String tokenDataKey) {
		this.tokenId = tokenId;
		this.nextTokenIds = nextTokenIds;
		this.previousTokenId = previousTokenId != null ? previousTokenId : Optional.empty();
		this.currentUserName = currentUserName != null ? currentUserName : Optional.empty();
		// A given map is kept, not copied, so the caller and the token share it.
		this.mappedAttributes = mappedAttributes != null ? mappedAttributes : new HashMap<>();
		this.tokenDataKey = tokenDataKey;
	}

}
