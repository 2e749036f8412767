/*
 * A Predicate over String values under its own type name, with no added members.
 */
package com.taldezo.iam.common.domain.service.gateway;

import java.util.function.Predicate;

public interface GatewaySessionTerminatorSessionFilter extends Predicate<String> {
}
