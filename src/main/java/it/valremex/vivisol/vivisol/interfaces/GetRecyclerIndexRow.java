/*
 * Callbacks receiving a row index, or on long click an index with an id.
 */
package it.valremex.vivisol.vivisol.interfaces;

public interface GetRecyclerIndexRow {
    void indexRow(int index);
    void indexRowOnLongClick(int index, int id);
}
