/*
 * Callback that receives the list position of a tapped device row.
 */
package app.transfer;

public interface OnDeviceClickListener {
    void onItemClick(int index);
}
