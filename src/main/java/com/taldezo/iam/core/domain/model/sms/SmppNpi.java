/*
 * Lists numbering plan indicator choices, each pairing a human-readable label with its protocol
 * byte code, and renders both together as display text.
 */
package com.taldezo.iam.core.domain.model.sms;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

public enum SmppNpi implements EnumPropertyTranslator {
	UNKNOWN("Unknown", (byte)0),
	ISDN_TELEPHONE_NUMBERING_PLAN("ISDN/telephone numbering plan (E163/E164)",(byte)1),
	DATA_NUMBERING_PLAN("Data numbering plan (X.121)", (byte)3),
	TELEX_NUMBERONG_PLAN("Telex numbering plan (F.69)", (byte)4),
	LAND_MOBILE("Land Mobile (E.212)", (byte)6),
	NATIONAL_NUMBERING_PLAN("National numbering plan", (byte)8),
	PRIVATE_NUMBERING_PLAN("Private numbering plan", (byte)9),
	ERMES_NUMBERING_PLAN("ERMES numbering plan (ETSI DE/PS 3 01-3)", (byte)10),
	INTERNET("Internet (IP)", (byte)13),
	WAP("WAP Client Id (to be defined by WAP Forum)", (byte)18);

	private final String displayName;
	/**
	 * The protocol byte; codes skip numbers such as 2 and 5, so ordinal() cannot stand in for it.
	 */
	private final byte value;

	SmppNpi(String displayName,byte value){
		this.displayName = displayName;
		this.value = value;
	}

	/**
	 * Formats the label plus the code as two uppercase hex digits; for example, INTERNET gives
	 * "Internet (IP) (0x0D)".
	 */
	public String getDisplayValue() {
		return String.format("%1$s (0x%2$02X)", displayName, value);
	}

	public byte getValue() {
		return value;
	}
}
