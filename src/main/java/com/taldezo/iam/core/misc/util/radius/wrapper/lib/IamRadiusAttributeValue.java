/*
 * Attribute value available only as its raw byte array.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

public interface IamRadiusAttributeValue {

	byte[] bytes();

}
