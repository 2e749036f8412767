package com.taldezo.iam.core.misc.impl.token.cronto.vascocronto;

import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;

import org.apache.commons.lang3.Strings;

/**
 * Reserved VASCO token of a crypto application.
 */
public class VascoReserveToken extends AbstractToken {

	public VascoReserveToken(final TokenBean delegate) {
		super(delegate);

		// A null type adopts VASCO_RESERVE. Any other type throws IllegalStateException, and the
		// comparison is case-sensitive.
		if (delegate.getType() == null) {
			delegate.setType(KnownTokenTypes.VASCO_RESERVE.getId());
		} else if (!Strings.CS.equals(delegate.getType(), KnownTokenTypes.VASCO_RESERVE.getId())) {
			throw new IllegalStateException("Delegate is of type "
					+ delegate.getType() + " (expected: " + KnownTokenTypes.VASCO_RESERVE + ")");
		}
	}

	/**
	 * Defines which CVE application owns this reserve token.
	 * 
	 * @param applName
	 *            Name of the CVE application.
	 */
	public void setApplicationName(final String applName) {
		setGenericDataElement1(applName);
	}

	/**
	 * Defines the crypto application index within the CVE application.
	 * 
	 * @param index
	 *            Crypto application index
	 */
	public void setApplicationIndex(final int index) {
		// The index is stored as a decimal string in generic data element 2.
		setGenericDataElement2(Integer.toString(index));
	}
}
