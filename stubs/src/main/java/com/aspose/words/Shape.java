// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * A drawing placed in a document.
 */
public class Shape {

    private int wrapType;

    public void setWrapType(int wrapType) {
        this.wrapType = wrapType;
    }

    public int getWrapType() {
        return wrapType;
    }
}
