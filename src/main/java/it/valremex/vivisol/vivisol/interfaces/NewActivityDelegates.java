/*
 * Callbacks to open an activity for a barcode and pass a list of item strings.
 */
package it.valremex.vivisol.vivisol.interfaces;

import java.util.ArrayList;

public interface NewActivityDelegates {
    void startNewActivity(String barcode);
    void setItemList(ArrayList<String> itemList);
}
