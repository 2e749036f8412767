package com.taldezo.iam.core.application.configuration.encoding;

/**
 * Abstraction that defines an encoding operation
 * of string input into a specific encoded representation.
 */
public interface StringEncoder {
	/**
	 * Encode the input using the encoding capable of this object.
	 * 
	 * @param input The input to be encoded. 
	 * @return The encoded result of the operation.
	 */
	public String encode(String input);
}
