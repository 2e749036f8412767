/*
 * An immutable row/column pair naming a cell of a challenge matrix, compared by value on both
 * identifiers. A static helper turns a zero-based index into spreadsheet-style letter labels for
 * rows or columns.
 */
package com.taldezo.iam.core.misc.authen.result;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Value class representing the coordinates of a matrix challenge value.
 */
public class MatrixChallengeCoordinate implements Serializable {

    private static final long serialVersionUID = -2115992962538868243L;

    /**
     * The alphabet used by getStandardLetterIdentifier; its length of 26 sets both the
     * single-letter range and the base for two-letter labels.
     */
    private static final char[] ABC = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z'};
    private final String rowId;
    private final String colId;

    public MatrixChallengeCoordinate(String rowIdentifier, String columnIdentifier) {
        if (rowIdentifier == null) {
            throw new IllegalArgumentException("row identifier null");
        }
        if (columnIdentifier == null) {
            throw new IllegalArgumentException("columns identifier null");
        }
        this.rowId = rowIdentifier;
        this.colId = columnIdentifier;
    }

    public String getRowIdentifier() {
        return rowId;
    }

    public String getColumnIdentifier() {
        return colId;
    }

    @Override
    public String toString() {
        // No separator is inserted, so row "B" and column "3" print as "B3".
        return rowId + colId;
    }

    /**
     * Returns a row or column identifier as used in letter matrices.
     *
     * @param index starts at 0
     * @return standard identifier, like "A", "B", ..., "Z", "AA", "AB", ...
     */
    public static String getStandardLetterIdentifier(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("illegal negative index");
        }
        // The highest valid index is 26*27-1 = 701, the last of the 702 labels, which is "ZZ".
        if (index > ABC.length * (ABC.length + 1) - 1) { // 26+26*26=702 identifiers
            throw new IllegalArgumentException("index too large: " + index);
        }

        // Indices 0..25 map to one letter; beyond that the first letter is ABC[index/26-1] and the
        // second ABC[index%26], e.g. 27 gives ABC[0]+ABC[1] = "AB" and 701 gives ABC[25]+ABC[25] =
        // "ZZ".
        if (index < ABC.length) { // "A", "B", ..., "Z"
            return String.valueOf(ABC[index]);
        }
        // "AA", "AB", "AC", ..., "BA", "BB", ..., "ZZ"
        return "" + ABC[index / ABC.length - 1] + ABC[index % ABC.length];
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof MatrixChallengeCoordinate c) {
            return rowId.equals(c.getRowIdentifier()) && colId.equals(c.getColumnIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal coordinates share a hash code.
        return new HashCodeBuilder().append(rowId).append(colId).hashCode();
    }

}
