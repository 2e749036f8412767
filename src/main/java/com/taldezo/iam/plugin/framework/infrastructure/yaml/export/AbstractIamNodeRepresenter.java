package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import org.snakeyaml.engine.v2.api.RepresentToNode;

/**
 * Base class for all representers of IAM configuration nodes. Stores the configuration representer per instance, so that derived
 * classes can refer to it without having to pass it around frequently.
 */
public abstract class AbstractIamNodeRepresenter implements RepresentToNode {

  /**
   * Fixed at construction. It gives derived representers access to the plugin indexes, the visited
   * set and the node-building methods.
   */
  private final IamConfigurationRepresenter representer;

  protected AbstractIamNodeRepresenter(IamConfigurationRepresenter representer) {
    this.representer = representer;
  }

  protected IamConfigurationRepresenter representer() {
    return representer;
  }
}
