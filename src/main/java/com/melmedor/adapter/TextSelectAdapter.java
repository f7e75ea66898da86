/*
 * Shows a vertical list of strings in which one row can be marked selected. The selection is
 * stored as an adapter position, so it includes the head row's offset when one exists, and the
 * public setter and getter convert it to and from a data index. Highlighting is drawn only when
 * showSelectEffect is on. A tap reports the data index to the listener and then moves the
 * highlight.
 */
package com.melmedor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmedor.base.BaseRecyclerAdapter;
import com.melmedor.listener.OnRecyclerItemClickListener;
import com.melmedor.melmedor.R;

import java.util.List;

/**
 * 功    能：竖直排布的文本单选列表
 */

public class TextSelectAdapter extends BaseRecyclerAdapter<TextSelectAdapter.MyViewHolder> {

    /**
     * Marks that no row is selected; notifyTextDataChange resets the selection to it.
     */
    private static final int un_selected = -1;

    private int selectedPosition = un_selected;

    private boolean showSelectEffect = false;

    public void setSelectedDataPosition(int selectedDataPosition) {
        // Converts a data index to an adapter position; with a head, data index 2 becomes position
        // 3. No notify is sent, so the highlight appears once the rows are bound again.
        this.selectedPosition = hasHead() ? selectedDataPosition + 1 : selectedDataPosition;
    }

    public int getSelectedDataPosition() {
        return getDataPosition(selectedPosition);
    }

    public void setShowSelectEffect(boolean showSelectEffect) {
        this.showSelectEffect = showSelectEffect;
    }

    private OnRecyclerItemClickListener onRecyclerItemClickListener;

    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener onItemClickListener) {
        this.onRecyclerItemClickListener = onItemClickListener;
    }

    public TextSelectAdapter(Context context, List<String> data, RecyclerView recyclerView) {

        super(context, data, recyclerView);

    }

    @Override
    public MyViewHolder myCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_text_select, parent, false));
    }

    @Override
    public MyViewHolder myCreateHeadViewHolder(View view) {
        return new MyViewHolder(view);
    }

    @Override
    public void myBindViewHolder(final MyViewHolder holder, final int position) {
        String text = (String) getDataByPosition(position);
        holder.tv_text.setText(text);
        if (showSelectEffect) {
            // Compares adapter positions, matching how selectedPosition is stored.
            if (position == selectedPosition)
                holder.tv_text.setBackgroundColor(context.getResources().getColor(R.color.white_pressed));
            else
                holder.tv_text.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_white_to_gray));
        }
        //item点击监听
        holder.tv_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the selection moves and receives the data index, not
                // the adapter position.
                if (onRecyclerItemClickListener != null)
                    onRecyclerItemClickListener.onClick(getDataPosition(position), v);

                if (showSelectEffect) {
                    // The old row is refreshed first so its highlight is removed, then the new row
                    // so it gains the highlight.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                    notifyItemChanged(selectedPosition);
                }
            }
        });

    }

    public void notifyTextDataChange() {
        // New data makes the old position meaningless, so the selection is cleared before every
        // row is rebound.
        this.selectedPosition = un_selected;
        notifyDataSetChanged();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_text;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_text = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }
}
