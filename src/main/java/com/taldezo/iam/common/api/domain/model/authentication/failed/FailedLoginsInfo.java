/*
 * Immutable value pairing a failed-attempt count with an optional time of the latest attempt. The
 * two constructors keep one rule: a recorded time requires a count of at least one, while a count
 * alone may be zero. Invalid arguments throw IllegalArgumentException through Guava Preconditions.
 */
package com.taldezo.iam.common.api.domain.model.authentication.failed;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.Optional;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Holds the failed login attempts counter and the latest login attempt if set.
 */
public final class FailedLoginsInfo {

	/**
	 * Shared instance with count zero and no latest time, usable as the default when a method has
	 * no recorded failures.
	 */
	public static final FailedLoginsInfo NONE = new FailedLoginsInfo(0);

	private final int count;

	private final Optional<Instant> latest;

	public FailedLoginsInfo(int count) {
		Preconditions.checkArgument(count >= 0, "The number of attempts must be zero or positive.");
		this.count = count;
		this.latest = Optional.empty();
	}

	public FailedLoginsInfo(int count, Instant latestAttempt) {
		Preconditions.checkArgument(latestAttempt != null);
		// Zero is rejected here, so any instance carrying a time has a count of one or more.
		Preconditions.checkArgument(count > 0, "Number of attempts must be positive if there is a latest attempt.");
		this.count = count;
		this.latest = Optional.of(latestAttempt);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("count", count)
				.append("latest", latest.map(Instant::toString).orElse("<none>"))
				.toString();
	}

	@SuppressFBWarnings(justification = "generated code")
	public int getCount() {
		return count;
	}

	@SuppressFBWarnings(justification = "generated code")
	public Optional<Instant> getLatest() {
		return latest;
	}

}
