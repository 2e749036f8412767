/*
 * Looks up a reply attribute by its combined vendor and attribute type id.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

import java.util.Optional;

public interface HasIamRadiusAttributeByTypeId {

	Optional<IamRadiusAttribute> findAttributeByTypeId(Long attrTypeId);

}
