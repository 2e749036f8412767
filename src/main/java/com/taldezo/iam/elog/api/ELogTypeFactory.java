/*
 * Builds anonymous ELogType instances that share one category; the numeric id of each is turned
 * into a code of fixed width.
 */
package com.taldezo.iam.elog.api;

/**
 * Creates the log types of one category; the codes are zero-padded to the code length.
 */
public class ELogTypeFactory {

	private final String category;
	private final int codeLength;

	public ELogTypeFactory(String category, int codeLength) {
		this.category = category;
		this.codeLength = codeLength;
	}

	public ELogType create(long id, String description) {
		// Pads with zeros to codeLength digits, so id 42 with length 4 gives 0042. An id with more
		// digits is printed in full, and a negative id keeps its sign within the width, so -42
		// gives -042.
		String code = String.format("%0" + codeLength + "d", id);
		return new ELogType() {
			@Override
			public String getCategory() {
				return category;
			}

			@Override
			public String getCode() {
				return code;
			}

			@Override
			public String getDescription() {
				return description;
			}

			@Override
			public String toString() {
				// This is the text ELogger puts in brackets, for example [AUTH-0042].
				return category + "-" + code;
			}
		};
	}
}
