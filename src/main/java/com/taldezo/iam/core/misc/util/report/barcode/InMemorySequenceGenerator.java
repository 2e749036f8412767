/*
 * Holds the counter in a static AtomicLong, so all instances in the same class loader share one
 * value that starts at 0 again after restart. Each operation is atomic by itself.
 */
package com.taldezo.iam.core.misc.util.report.barcode;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.concurrent.atomic.AtomicLong;

@Plugin(displayName = "In-Memory Sequence Generator",
		description = "<p>Sequence generator without persistency."
		+ " The sequence number is held only in memory and <i>will therefore be reset upon server restart</i>."
		+ "</p><p>Note: All instances of this plugin share the same sequence number.</p>")
@Builder
@NoArgsConstructor
public class InMemorySequenceGenerator implements SequenceGenerator {

	private static AtomicLong sequenceNumber = new AtomicLong(0);

	@Override
	public void reset() {
		sequenceNumber.set(0);
	}

	@Override
	public void increment() {
		// No upper bound check: past Long.MAX_VALUE the value wraps to negative.
		sequenceNumber.incrementAndGet();
	}

	@Override
	public long getSequenceNumber() {
		return sequenceNumber.get();
	}

}
