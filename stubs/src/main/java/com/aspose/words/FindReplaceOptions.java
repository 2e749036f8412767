// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * Options of a find-and-replace.
 */
public class FindReplaceOptions {

    private IReplacingCallback replacingCallback;

    public IReplacingCallback getReplacingCallback() {
        return replacingCallback;
    }

    public void setReplacingCallback(IReplacingCallback replacingCallback) {
        this.replacingCallback = replacingCallback;
    }
}
