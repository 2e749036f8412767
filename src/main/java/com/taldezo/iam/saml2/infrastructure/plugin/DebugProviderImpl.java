package com.taldezo.iam.saml2.infrastructure.plugin;

import com.sun.identity.shared.debug.IDebug;
import com.sun.identity.shared.debug.IDebugProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements {@link IDebugProvider} to provide our custom {@link IDebug} for the OpenSSO library.
 */
public class DebugProviderImpl implements IDebugProvider {

  /**
   * Holds one DebugImpl per name for the provider's lifetime. Access is guarded by the
   * synchronized getInstance.
   */
  private final Map<String, IDebug> debugInstancesMap = new HashMap<>();

  /**
   * Provides {@link IDebug}. As our {@link IDebug} only depends on the debug object name, we do not create
   * per-request instances.
   *
   * @param debugObjName the debug object name being requested
   */
  @Override
  public synchronized IDebug getInstance(String debugObjName) {
    // Repeated requests for the same name return the same instance. A null name is cached like any
    // other key.
    IDebug debugObjInstance = debugInstancesMap.get(debugObjName);
    if (debugObjInstance==null) {
      debugObjInstance = new DebugImpl(debugObjName);
      debugInstancesMap.put(debugObjName, debugObjInstance);
    }
    return debugObjInstance;
  }

}
