/*
 * Wraps a plain data list with an optional head view at position 0 and an optional foot view at
 * the last position, maps adapter positions to data indices, and tells RecyclerView when those
 * extra rows are inserted, changed or removed. Subclasses create and bind the data rows. Head and
 * foot rows get a holder made around the stored view and are never bound. Two flags for paged
 * loading are kept here for the owner to read and set.
 */
package com.melmedor.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>{
    private List data;
    protected Context context;
    protected RecyclerView recyclerView;
    private RelativeLayout rl_loading;
    private RelativeLayout rl_loaded;
    public View headView;
    public View footView;
    /**
     * These are negative so they differ from the default type 0 that getItemViewType returns for
     * data rows.
     */
    protected static final int TYPE_HEAD=-1;
    protected static final int TYPE_FOOT=-2;
    private View loadingMoreView;

    private boolean isLoadingMore=false;  //避免重复滑动引起的重复加载
    private boolean canLoadingMore=true;


    public BaseRecyclerAdapter(Context context, List data, RecyclerView recyclerView) {
        this.context=context;
        this.recyclerView=recyclerView;

        this.data=data;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=getHeadOrFootViewByType(viewType);
        if (view==null)
            return myCreateViewHolder(parent,viewType);
        else
            return myCreateHeadViewHolder(view);
    }

    public abstract VH myCreateHeadViewHolder(View view);
    public abstract VH myCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // myBindViewHolder receives the adapter position, not the data index; getDataPosition
        // converts it.
        if (!isHeadViewOrFootView(position))
            myBindViewHolder(holder,position);
    }

    public abstract void myBindViewHolder(VH holder, int position);

    @Override
    public int getItemViewType(int position) {
        // The head check comes first, so position 0 is the head when both exist. Example: 10 items
        // with head and foot give 12 rows, with 0 the head, 11 the foot and 1 to 10 the data.
        if (headView!=null&&position==0)
            return TYPE_HEAD;
        if (footView!=null&&position==getItemCount()-1)
            return TYPE_FOOT;
        else return super.getItemViewType(position);
    }

    /**
     * Subtracts one when a head exists, so with a head, position 3 reads data index 2; passing the
     * head or foot position gives an index outside the list.
     */
    public Object getDataByPosition(int position){
        int current_position=position;
        if (headView!=null){   //有头布局
            current_position=position-1;
        }
        return data.get(current_position);
    }



    @Override
    public int getItemCount() {
        int head=0;
        int foot=0;
        if (headView!=null)
            head=1;
        if (footView!=null)
            foot=1;
        return data.size()+head+foot;
    }

    public int getDataPosition(int position){
        if (hasHead())
            return position-1;
        else return position;
    }

    public boolean hasHead(){
        if (headView!=null)
            return true;
        else return false;
    }
    public boolean hasFoot(){
        if (footView!=null)
            return true;
        else return false;
    }

    public void setHeadView(View view) {
        // hasHead is read before the field changes, so an existing head is reported as changed and
        // a new one as inserted.
        boolean hasHead=hasHead();
        headView = view;
        if (hasHead)
            notifyItemChanged(0);
        else
            notifyItemInserted(0);
    }

    public void setFootView(View view){
        boolean hasFoot=hasFoot();
        footView=view;
        // footView is already set here, so getItemCount counts it and getItemCount()-1 is the
        // foot's own position.
        if (hasFoot)
            notifyItemChanged(getItemCount()-1);
        else
            notifyItemInserted(getItemCount()-1);
    }

    public View getHeadOrFootViewByType(int type){
        if (TYPE_FOOT==type) {
            return footView;
        }
        if (TYPE_HEAD==type){
            return headView;
        }
        return null;
    }

    public void removeHeadView(){
        if (hasHead()){
            headView=null;
            notifyItemRemoved(0);
        }
    }

    public void removeFootView(){
        if (hasFoot()){
            // This is notified before footView is cleared, while getItemCount still counts the
            // foot, so the removed index is the foot's row.
            notifyItemRemoved(getItemCount()-1);
            footView=null;
        }
    }



    public boolean isHeadViewOrFootView(int position){
        int type=getItemViewType(position);
        if (type==TYPE_FOOT||type==TYPE_HEAD)
            return true;
        else return false;
    }

    public void setIsLoadingMore(boolean isLoadingMore) {
        this.isLoadingMore = isLoadingMore;
    }

    public void setCannotLoadingMore() {
        this.canLoadingMore=false;
    }
    public void setCanLoadingMore() {
        this.canLoadingMore=true;
    }

    public boolean canLoadingMore(){
        return this.canLoadingMore;
    }
    public boolean isLoadingMore(){
        return this.isLoadingMore;
    }
}
