/*
 * Configuration object that produces a SaveAction for its output format.
 */
package com.taldezo.iam.core.misc.renderer.saveaction;

public interface SaveActionConfig {
    SaveAction getSaveAction();
}
