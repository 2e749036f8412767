/*
 * Base for list-style fields whose inner field may be a paged Table. It adds helpers that move the
 * visible page; for any other inner field they do nothing.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.vaadin.v7.ui.Table;

import java.lang.annotation.Annotation;

/**
 * Base class for list-like Medusa fields.
 */
public abstract class AbstractMedusaListField<PROPERTY extends Annotation, VALUE>
        extends MedusaField<PROPERTY, VALUE> {

    /**
     * Default max number of items shown per page in lists.
     */
    public static final int PAGE_SIZE = 50;

    /**
     * @param supportsDnd true to support drag-and-drop
     */
    public AbstractMedusaListField(PropertyAdapter<? extends PROPERTY> propertyAdapter, boolean supportsDnd) {
        super(propertyAdapter, supportsDnd);
    }

    protected void scrollToLastLine() {
        Object value = getInnerField();
        if (value instanceof Table) {
            Table table = (Table) value;
            // Scrolls only when paging is on and there are more rows than one page. With 120 rows
            // and a page length of 50, the first visible row becomes 70, so rows 70 to 119 fill
            // the last page.
            if (table.getPageLength() > 0 && table.size() > table.getPageLength()) {
                table.setCurrentPageFirstItemIndex(table.size() - table.getPageLength());
            }
        }
    }

    protected void scrollToLineWithIndex(int idx) {
        Object value = getInnerField();
        if (value instanceof Table) {
            Table table = (Table) value;
            if (table.getPageLength() > 0 && table.size() > table.getPageLength()) {
                // Uses the same guard as scrollToLastLine but passes idx through unchanged.
                table.setCurrentPageFirstItemIndex(idx);
            }
        }
    }
}
