// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * Told of each warning while a document is rendered.
 */
public interface IWarningCallback {

    void warning(WarningInfo info);
}
