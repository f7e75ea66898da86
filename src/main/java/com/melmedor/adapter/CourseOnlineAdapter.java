/*
 * Shows a list of courses in a RecyclerView built on BaseRecyclerAdapter, which supplies each
 * row's item through getDataByPosition. Each bound row gets the course name, the first class time
 * formatted by TimeUtil, a logo loaded through the shared ImageLoader, and a marker image whose
 * visibility depends on the course status. A tap on the row is passed to an optional listener.
 */
package com.melmedor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmedor.base.BaseRecyclerAdapter;
import com.melmedor.factory.DisplayOptionsFactory;
import com.melmedor.listener.OnRecyclerItemClickListener;
import com.melmedor.model.CourseInfo;
import com.melmedor.melmedor.R;
import com.melmedor.util.TimeUtil;

import java.util.List;

/**
 * 功    能：在线课堂适配器
 */
public class CourseOnlineAdapter extends BaseRecyclerAdapter<CourseOnlineAdapter.MyViewHodler> {
    /**
     * The shared loader instance and one set of display options are both obtained once in the
     * constructor and reused for every row's logo.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    //列表项点击监听器
    private OnRecyclerItemClickListener onRecyclerItemClickListener;

    public CourseOnlineAdapter(Context context, List<CourseInfo> data, RecyclerView recyclerView) {
        super(context, data, recyclerView);
        imageLoader = ImageLoader.getInstance();
        options = DisplayOptionsFactory.createNormalImageOption();
    }

    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener onItemClickListener) {
        this.onRecyclerItemClickListener = onItemClickListener;
    }

    @Override
    public MyViewHodler myCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHodler(LayoutInflater.from(context).inflate(R.layout.list_item_online_course, parent, false));
    }

    @Override
    public MyViewHodler myCreateHeadViewHolder(View view) {
        return new MyViewHodler(view);
    }

    @Override
    public void myBindViewHolder(MyViewHodler holder, int position) {
        // The list passed to the constructor must hold only CourseInfo objects for this cast to
        // succeed.
        final CourseInfo courseInfo = (CourseInfo) getDataByPosition(position);
        // The listener is set again on every bind, replacing the one from the holder's previous
        // row. It reports the index from getDataPosition rather than the raw adapter position, and
        // does nothing when no listener was set.
        holder.rl_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRecyclerItemClickListener != null)
                    onRecyclerItemClickListener.onClick(getDataPosition(position), holder.rl_parent);
            }
        });

        holder.tv_course_title.setText(courseInfo.name);
        // class_info must be non-null here; TimeUtil formats its first_time value for the time
        // line.
        holder.tv_course_time.setText(TimeUtil.getMelmedorTime(courseInfo.class_info.first_time));

        // Status 0 hides the marker, while status 1 and every other value show it, so only 0
        // differs.
        if (courseInfo.status == 0) {
            holder.iv_choosed.setVisibility(View.GONE);
        } else if (courseInfo.status == 1) {
            holder.iv_choosed.setVisibility(View.VISIBLE);
        } else {
            holder.iv_choosed.setVisibility(View.VISIBLE);
        }

        imageLoader.displayImage(courseInfo.logo, holder.iv_course_avatar, options);
    }

    /**
     * Looks up the row's child views once per holder. The same class also wraps the header view
     * passed to myCreateHeadViewHolder, whose lookups run against that view.
     */
    class MyViewHodler extends RecyclerView.ViewHolder {
        public RelativeLayout rl_parent;
        public ImageView iv_course_avatar;
        public TextView tv_course_title;
        public TextView tv_course_time;
        public ImageView iv_choosed;

        public MyViewHodler(View itemView) {
            super(itemView);

            rl_parent = (RelativeLayout) itemView.findViewById(R.id.rl_parent);
            iv_course_avatar = (ImageView) itemView.findViewById(R.id.iv_course_avatar);
            tv_course_title = (TextView) itemView.findViewById(R.id.tv_course_title);
            tv_course_time = (TextView) itemView.findViewById(R.id.tv_course_time);
            iv_choosed = (ImageView) itemView.findViewById(R.id.iv_choosed);
        }
    }
}
