/*
 * Lists type-of-number choices, each pairing a label with its protocol byte code, and renders both
 * as display text.
 */
package com.taldezo.iam.core.domain.model.sms;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

public enum SmppTon implements EnumPropertyTranslator {
	UNKNOWN("Unknown", (byte)0),
	INTERNATIONAL("International", (byte)1),
	NATIONAL("National",(byte)2),
	NETWORK_SPECIFIC("Network Specific", (byte)3),
	SUBSCRIBER_NUMBER("Subscriber Number", (byte)4),
	ALPHANUMERIC("Alphanumeric", (byte)5),
	ABBREVIATED("Abbreviated", (byte)6);
	
	private final String displayName;
	private final byte value;

	SmppTon(String displayName,byte value){
		this.displayName = displayName;
		this.value = value;
	}
	
	/**
	 * Label plus code as two uppercase hex digits; for example, ALPHANUMERIC shows as
	 * "Alphanumeric (0x05)".
	 */
	public String getDisplayValue() {
		return String.format("%1$s (0x%2$02X)", displayName, value);
	}

	public byte getValue() {
		return value;
	}
}
