package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

public interface IamRadiusResponse {


	/**
	 * The values responseTypeAsString returns for the three known response codes.
	 */
	String ACCESS_ACCEPT_TYPE = "Access-Accept";
	String ACCESS_REJECT_TYPE = "Access-Reject";
	String ACCESS_CHALLENGE_TYPE = "Access-Challenge";


	int code();


	String responseTypeAsString();


	List<IamRadiusAttribute> attributes();


	IamAccessAccept toAccessAccept();


	IamAccessReject toAccessReject();


	IamAccessChallenge toAccessChallenge();


	/**
	 * Allows getting attribute values independent from the particular RADIUS library used.
	 * The type of the attribute is obtained by combining VendorID and AttributeID into one long value.
	 */
	void forEachAttributeAsStringAndType(BiConsumer<String, Long> consumer);


	Optional<byte[]> stateAttribute();


	Optional<String> getReplyMessage();


	/**
	 * These checks compare the string from responseTypeAsString, so an unknown code makes all
	 * three false.
	 */
	default boolean isAccessAccept() {
		return ACCESS_ACCEPT_TYPE.equals(responseTypeAsString());
	}


	default boolean isAccessChallenge() {
		return ACCESS_CHALLENGE_TYPE.equals(responseTypeAsString());
	}


	default boolean isAccessReject() {
		return ACCESS_REJECT_TYPE.equals(responseTypeAsString());
	}

}
