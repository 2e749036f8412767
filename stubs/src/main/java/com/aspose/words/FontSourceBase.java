// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * A place fonts are taken from.
 */
public abstract class FontSourceBase {
}
