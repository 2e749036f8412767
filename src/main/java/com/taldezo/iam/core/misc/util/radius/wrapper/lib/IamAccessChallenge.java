/*
 * Access-Challenge reply view exposing its Reply-Message value as an untyped Object.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

public interface IamAccessChallenge extends HasIamRadiusAttributeByTypeId {


	Object attrReplyMessageAttributeValue();

}
