package com.taldezo.iam.plugin.framework.misc.config.modification.connect;

import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;

/** Common interface of modification items of type connect. */
public interface ConfigConnectModificationItem extends ConfigModificationItem {

    /**
     * Identifier of the element to connect to the target named by targetId.
     */
    String sourceId();

    void setSourceId(String newSourceId);

}
