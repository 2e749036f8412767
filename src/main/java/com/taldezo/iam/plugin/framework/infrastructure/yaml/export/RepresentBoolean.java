/*
 * Turns a Boolean into a YAML bool scalar through the shared representer; any value not equal to
 * Boolean.TRUE, including null, becomes "false".
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

final class RepresentBoolean extends AbstractIamNodeRepresenter {

  RepresentBoolean(final IamConfigurationRepresenter representer) {
    super(representer);
  }

  @Override
  public Node representData(final Object data) {
    return representer().representScalar(Tag.BOOL, Boolean.TRUE.equals(data) ? "true" : "false");
  }
}
