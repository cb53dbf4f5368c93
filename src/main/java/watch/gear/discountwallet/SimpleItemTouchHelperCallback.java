package watch.gear.discountwallet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link ItemTouchHelper.Callback} that forwards drag moves and swipes to an
 * {@link ItemTouchHelperAdapter}. Dragging is allowed only while {@code mDraggable} is set;
 * long-press drag and swiping are disabled.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter mAdapter;
    /**
     * Cleared to stop dragging while leaving the helper attached.
     */
    boolean mDraggable = true;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = mDraggable ? ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END : 0;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Called by the {@link ItemTouchHelper} when user is dragging the items to reorder the list.
     *
     * @param recyclerView {@link RecyclerView}
     * @param source       {@link RecyclerView.ViewHolder}
     * @param target       {@link RecyclerView.ViewHolder}
     * @return return true if the return ViewHolder moved to another location, false o.w.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        //swap the items in the list
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Always reports the move as done, because the adapter has already moved the item.
        return true;
    }

    /**
     * Never reached, because swiping is disabled and the swipe flags are 0.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        //remove the list item
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
    }

}
