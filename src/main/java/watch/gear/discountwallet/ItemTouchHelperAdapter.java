/*
 * Callbacks an adapter implements to apply drag moves and swipe removals to its list.
 */
package watch.gear.discountwallet;

interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
