// Stand-in for the vendor list-view framework (a host feature that is not rebuilt): what a cell
// renderer sees for one cell. A plain holder; the values are set by whoever renders the list.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class TransformerContext {

    private final ViewContext viewContext;
    private String propertyName;
    private final HashMap renderedAttributes = new HashMap();
    private final Map<String, Object> associatedPropertyValues = new HashMap<>();
    private DataObject columnConfiguration;
    private Row columnConfigRow;

    public TransformerContext(ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HttpServletRequest getRequest() {
        return viewContext == null ? null : viewContext.getRequest();
    }

    /** The column alias of the cell, or null when it comes from the column configuration. */
    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /** The cell's attributes; "VALUE" holds the rendered text. */
    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    /** Another column's value in the same list row. */
    public Object getAssociatedPropertyValue(String name) {
        return associatedPropertyValues.get(name);
    }

    public void setAssociatedPropertyValue(String name, Object value) {
        associatedPropertyValues.put(name, value);
    }

    /** The column configuration (table ACColumnConfiguration). */
    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    public void setColumnConfiguration(DataObject columnConfiguration) {
        this.columnConfiguration = columnConfiguration;
    }

    public Row getColumnConfigRow() {
        return columnConfigRow;
    }

    public void setColumnConfigRow(Row columnConfigRow) {
        this.columnConfigRow = columnConfigRow;
    }
}
