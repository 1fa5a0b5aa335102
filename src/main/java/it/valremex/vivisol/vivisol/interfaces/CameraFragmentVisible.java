/*
 * Callbacks to open an activity for a barcode and request an item list.
 */
package it.valremex.vivisol.vivisol.interfaces;

public interface CameraFragmentVisible {
    void startNewActivity(String barcode);
    void getItemList(int position, String listType);
}
