/*
 * Shows a list of DataModel cards, each with its image, a favourite mark and a selection
 * highlight. Clicks, long presses and touches are passed to an ItemListener together with the
 * bound item. As an ItemTouchHelperAdapter it reorders or removes entries in the list given to the
 * constructor. The adapter keeps that list reference, so the caller sees every change.
 */
package watch.gear.discountwallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ListCardsAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    public interface ItemListener {
        void onItemClick(DataModel item);
        void onItemLongClick(DataModel item);
        void onItemTouch(RecyclerView.ViewHolder holder, DataModel item);
    }

    ArrayList mValues;
    Context mContext;
    protected ItemListener mListener;

    public ListCardsAdapter(Context context, ArrayList values, ItemListener itemListener) {
        mValues = values;
        mContext = context;
        mListener = itemListener;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        Log.d("GDWFileTransfer", "move: " + ((DataModel) mValues.get(fromPosition)).ID + " - " + fromPosition + " / " + toPosition);
        // Removing and then inserting moves one item and shifts the ones between. For example,
        // [A,B,C] moving 0 to 2 becomes [B,C] and then [B,C,A]. notifyItemMoved lets the view
        // animate the move without rebinding everything.
        Object model = mValues.remove(fromPosition);
        mValues.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * One holder listens for click, long click and touch on the whole row and reports the item
     * last set by setData, which changes as holders are recycled.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        public TextView textView;
        public CheckBox isfav;
        public ImageView imageView;
        public RelativeLayout relativeLayout;
        DataModel item;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);
            isfav = itemView.findViewById(R.id.isfav);
            textView = itemView.findViewById(R.id.textView);
            imageView = itemView.findViewById(R.id.imageView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
        }

        public void setData(DataModel item) {
            this.item = item;
            try {
                // The image is decoded from its file path on every bind. An exception here is
                // logged and skips the favourite-mark update for that bind.
                Bitmap myBitmap = BitmapFactory.decodeFile(item.image);
                imageView.setImageBitmap(myBitmap);
                isfav.setVisibility(item.isfav ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both branches set a colour, because a recycled row may still show the previous
            // item's highlight.
            if (item.selected)
                relativeLayout.setBackgroundColor(Color.parseColor("#7ac3ff"));
            else
                relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (mListener != null) {
                mListener.onItemLongClick(item);
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (mListener != null) {
                mListener.onItemTouch(this,item);
            }
            // Returning false lets normal click handling go on. The listener is called for every
            // touch event of a gesture, not once per gesture.
            return false;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_card_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ListCardsAdapter.ViewHolder vh = (ListCardsAdapter.ViewHolder)viewHolder;
        vh.setData((DataModel)mValues.get(i));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
}
