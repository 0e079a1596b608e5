/*
 * Entity wrapping a list of knowledge records, tagged with the empty ItemListMarker interface.
 */
package org.belrenex.android.model;

import java.util.List;

public class ItemList extends BaseEntity implements ItemListMarker {

    private List<KnowledgeRecord> items;

    public List<KnowledgeRecord> getItems() {
        return items;
    }

    public void setItems(List<KnowledgeRecord> items) {
        this.items = items;
    }
}
