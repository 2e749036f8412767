/*
 * Access-Accept reply view, offering only attribute lookup by type id.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

public interface IamAccessAccept extends HasIamRadiusAttributeByTypeId {
}
