package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;

import java.util.List;
import java.util.Map;

/**
 * Interface to abstract access to values of assertion attributes to be used in a SAML assertion.
 * <p/>
 * As assertion attributes can be multivalued, the interface allows for an array of Strings as values. Implementing
 * classes with single-valued assertions can just return an array with a single element.
 */
public interface AssertionAttributeSpec {

	/**
	 * The (non-null) name of this AssertionAttributeSpec which is used as the attribute's name when creating a new
	 * assertion.
	 *
	 * @return the name of the assertion attribute
	 */
	String getName();

	/**
	 * Returns the value(s) of the attribute based on information from the passed Authentee.
	 *
	 * @param authentee
	 * 		authentee
	 * @param userName
	 * 		name of the user the assertion is issued for
	 * @param additionalInformationToPropagate
	 * 		additional key-value pairs passed to propagateIdentity
	 * @param parameter
	 * 		additional parameters passed to propagateIdentity
	 * @return String[] with as value(s) of the attribute, an empty list or a list with a single null value is returned
	 * 		if no value is available
	 */
	String[] getAttributeValue(Authentee authentee, String userName, List<KeyMultiValue> additionalInformationToPropagate,
			Map<String, Object> parameter);

}
