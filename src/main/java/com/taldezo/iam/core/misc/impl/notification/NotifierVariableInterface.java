package com.taldezo.iam.core.misc.impl.notification;

/**
 * A variable that can be referenced by its key in a notification template.
 */
public interface NotifierVariableInterface {

  /**
   * Get the name of the key of this variable.
   * @return The name of the key.
   */
  public String getKey();

}
