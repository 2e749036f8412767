/*
 * Shared mutable state and comparison logic for configuration modification items. A target is
 * named by id, type and property, with an optional context, environment, fail-on-error flag and
 * comment. Subclasses pass all seven values to the protected constructor and add their own fields.
 * The getters and setters implement the ConfigModificationItem contract. hasSameParametersAs
 * compares the concrete class and every field, giving a value comparison without overriding
 * equals.
 */
package com.taldezo.iam.plugin.framework.misc.config.modification;

import java.util.Optional;

/** Common base class for modification items. */
public abstract class AbstractConfigModificationItem implements ConfigModificationItem {

	private String targetId;

	private String targetType;

	private String targetProperty;

	/**
	 * The constructor stores these Optionals exactly as passed, so callers must supply
	 * Optional.empty() rather than null, since hasSameParametersAs calls equals on each of them.
	 */
	private Optional<String> targetContext;

	private Optional<String> targetEnv;

	private Optional<Boolean> failOnError;

	private Optional<String> comment;

	protected AbstractConfigModificationItem(
			String targetId,
			String targetType,
			String targetProperty,
			Optional<String> targetContext,
			Optional<String> targetEnv,
			Optional<Boolean> failOnError,
			Optional<String> comment) {

		this.targetId = targetId;
		this.targetType = targetType;
		this.targetProperty = targetProperty;
		this.targetContext = targetContext;
		this.targetEnv = targetEnv;
		this.failOnError = failOnError;
		this.comment = comment;
	}

	@Override
	public String targetId() {
		return targetId;
	}

	@Override
	public void setTargetId(String newTargetId) {
		this.targetId = newTargetId;
	}

	@Override
	public String targetType() {
		return targetType;
	}

	@Override
	public void setTargetType(String newTargetType) {
		this.targetType = newTargetType;
	}

	@Override
	public String targetProperty() {
		return targetProperty;
	}

	@Override
	public void setTargetProperty(String newTargetProperty) {
		this.targetProperty = newTargetProperty;
	}

	@Override
	public Optional<String> targetContext() {
		return targetContext;
	}

	/**
	 * Each optional setter wraps a null argument into an empty Optional, while the three required
	 * target setters store their argument unchanged.
	 */
	@Override
	public void setTargetContext(String newTargetContext) {
		this.targetContext = Optional.ofNullable(newTargetContext);
	}

	@Override
	public Optional<String> targetEnv() {
		return targetEnv;
	}

	@Override
	public void setTargetEnv(String newTargetEnv) {
		this.targetEnv = Optional.ofNullable(newTargetEnv);
	}

	@Override
	public Optional<Boolean> failOnError() {
		return failOnError;
	}

	@Override
	public void setFailOnError(Boolean newFailOnError) {
		this.failOnError = Optional.ofNullable(newFailOnError);
	}

	@Override
	public Optional<String> comment() {
		return comment;
	}

	@Override
	public void setComment(String newComment) {
		this.comment = Optional.ofNullable(newComment);
	}

	@Override
	public boolean hasSameParametersAs(ConfigModificationItem other) {
		// The class check comes first, so items of different kinds never match even when their
		// targets are equal. The required fields are dereferenced on this side and must not be
		// null. For example, two otherwise equal items compare false when one has failOnError
		// Optional.of(true) and the other Optional.empty().
		return getClass().equals(other.getClass())
				&& targetId.equals(other.targetId())
				&& targetType.equals(other.targetType())
				&& targetProperty.equals(other.targetProperty())
				&& targetContext.equals(other.targetContext())
				&& targetEnv.equals(other.targetEnv())
				&& failOnError.equals(other.failOnError())
				&& comment.equals(other.comment());

	}

}
