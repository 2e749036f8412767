/*
 * One RADIUS attribute as a combined long type and its value.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

public interface IamRadiusAttribute {

	long type();

	IamRadiusAttributeValue value();

}
