/*
 * Callback pair for tap and long-press on a positioned item view.
 */
package com.melmedor.listener;

import android.view.View;

public interface OnRecyclerItemClickListener {
	void onClick(int position,View v);
	void onLongClick(int position,View v);
}
