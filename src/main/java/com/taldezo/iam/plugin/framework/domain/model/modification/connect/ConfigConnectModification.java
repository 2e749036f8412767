/*
 * Adds four required strings (source, destination, destination type and property) on top of the
 * shared optional settings.
 */
package com.taldezo.iam.plugin.framework.domain.model.modification.connect;

import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;

public interface ConfigConnectModification extends ConfigModification {
    String source();

    String destination();

    String destinationType();

    String property();
}
