/*
 * Marker restriction that DbRestriction's helpers drop, adding neither SQL nor values.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;

class IgnoreRestriction implements Restriction {


}
