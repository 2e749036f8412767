package com.taldezo.iam.core.misc.impl.authen.mtan;

/**
 * Marker interface for MTAN handlers supporting IAK orders.
 */
public interface MtanHandlerForIakOrder {
}
