/*
 * Access-Reject reply view exposing its Reply-Message value as a String.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

public interface IamAccessReject extends HasIamRadiusAttributeByTypeId {


	String attrReplyMessageAttributeValue();

}
