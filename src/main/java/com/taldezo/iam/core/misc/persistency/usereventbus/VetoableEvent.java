/*
 * Events start unvetoed; one veto() call sticks, with no reset.
 */
package com.taldezo.iam.core.misc.persistency.usereventbus;

public abstract class VetoableEvent {
  private boolean vetoed;

  public void veto() {
    vetoed = true;
  }

  public boolean isVetoed() {
    return vetoed;
  }
}
