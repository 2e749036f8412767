// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * Decides for each match of a find-and-replace; returns a {@link ReplaceAction}.
 */
public interface IReplacingCallback {

    int replacing(ReplacingArgs args) throws Exception;
}
