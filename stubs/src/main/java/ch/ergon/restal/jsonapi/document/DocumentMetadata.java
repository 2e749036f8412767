// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document;

import ch.ergon.restal.jsonapi.Metadata;

/**
 * Top-level "meta" of a JSON:API document.
 */
public class DocumentMetadata extends Metadata {
}
