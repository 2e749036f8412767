package com.taldezo.iam.core.misc.sso;

// @formatter:off
/**
 * Interface to be implemented for additions to the AirLock Core Gateway which
 * use the handler concept to receive a successful authentication ticket from a
 * REST endpoint and evaluate its content.
 * <p><p>
 * <strong>Description:</strong><p>
 * After the information is resolved, it can be used by the plugin for all kinds
 * of processing. This interface is the bases for several processing plugins and 
 * represents  a generic approach for evaluation of a ticket's content and 
 * consequent use of it (f.e. single sign on or collecting attributes which 
 * are in some way provided for use by the Gateway afterwards).
 * <p><p>
 * <strong>Recommendation:</strong><p>
 * Use <code>IdentityPropagator</code> interface as the fundament for such 
 * kind of plugin based implementations.
 * The same as the <code>JavaPlugin</code> interface, this interface 
 * is just a marker interface that serves to find the Java class in the 
 * classpath of the AirLock Core Gateway server. Implementation of plugins for
 * the Gateway should never directly implement this interface but only use the 
 * synonym <code>RestIdentityPropagator</code> in order to mark the interface as the one
 * processing gateway plugins.
 * <p><p>
 * <strong>Implementation:</strong><p>
 * AirLock Core Gateway implements this interface for several ways of authentication single 
 * sign on to different systems behind the gateway.
 * 
 * 
 */
//@formatter:on
public interface RestIdentityPropagator extends IdentityPropagator {
	// this is just a marker interface
}
