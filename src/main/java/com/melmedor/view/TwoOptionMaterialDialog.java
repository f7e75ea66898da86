/*
 * Dialog whose content is a vertical RecyclerView that lists the given strings through
 * TextSelectAdapter, with an optional highlight on a preselected row. A row click passes the row's
 * position to the listener set with setOnOptionChooseListener, while long clicks do nothing.
 * Touching outside the dialog closes it.
 */
package com.melmedor.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melmedor.adapter.TextSelectAdapter;
import com.melmedor.listener.OnRecyclerItemClickListener;

import java.util.Arrays;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * 内容为选项列表的对话框
 */
public class TwoOptionMaterialDialog extends MaterialDialog {

    public interface OnOptionChooseListener {
        void onOptionChoose(int position);
    }

    /**
     * Read at click time, so the listener may be set after construction; while it is null, clicks
     * are dropped.
     */
    private OnOptionChooseListener onOptionChooseListener;

    public TwoOptionMaterialDialog(Context context, String[] options, boolean showSelectEffect, int selectedPosition) {
        super(context);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Arrays.asList wraps the caller's array instead of copying it, so later writes to options
        // show through the list.
        TextSelectAdapter adapter = new TextSelectAdapter(context, Arrays.asList(options), recyclerView);
        adapter.setShowSelectEffect(showSelectEffect);
        adapter.setSelectedDataPosition(selectedPosition);
        adapter.setOnRecyclerItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(int position, View v) {
                if (onOptionChooseListener != null)
                    onOptionChooseListener.onOptionChoose(position);
            }

            @Override
            public void onLongClick(int position, View v) {
            }
        });
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
        setCanceledOnTouchOutside(true);
    }

    public void setOnOptionChooseListener(OnOptionChooseListener onOptionChooseListener) {
        this.onOptionChooseListener = onOptionChooseListener;
    }
}
