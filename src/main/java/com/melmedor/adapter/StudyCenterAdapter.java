/*
 * Feeds a sticky-header sectioned list through SectioningAdapter. Each StudyCenterPartModel
 * becomes a section with a titled header, and each CourseInfo in its list becomes an item. Items
 * are sorted into three user types by comparing the course's first and last class times with the
 * current time in seconds. The type picks the item layout at creation and the time text at bind.
 * Headers share one layout and get a coloured indicator picked by section index, and item taps
 * report the section and item indexes to an optional listener.
 */
package com.melmedor.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmedor.model.ClassInfo;
import com.melmedor.model.CourseInfo;
import com.melmedor.model.StudyCenterPartModel;
import com.melmedor.melmedor.R;
import com.melmedor.util.TimeUtil;

import java.util.List;

import org.zakariya.stickyheaders.SectioningAdapter;

/**
 * 功    能：学习中心适配器
 */
public class StudyCenterAdapter extends SectioningAdapter {

    /**
     * The list is stored as given, not copied, and section and item counts are read from it on
     * every call, so changes to it show after the adapter is notified.
     */
    private Context context;
    private List<StudyCenterPartModel> studyCenterDatas;

    public interface OnSectionItemClickListener {
        void onSectionItemClick(int sectionIndex, int itemIndex);
    }

    private OnSectionItemClickListener onSectionItemClickListener;

    public void setOnSectionItemClickListener(OnSectionItemClickListener onSectionItemClickListener) {
        this.onSectionItemClickListener = onSectionItemClickListener;
    }

    public StudyCenterAdapter(Context context, List<StudyCenterPartModel> studyCenterDatas) {
        this.context = context;
        this.studyCenterDatas = studyCenterDatas;
    }

    @Override
    public int getNumberOfSections() {
        return studyCenterDatas.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        // Each part's list must be non-null.
        return studyCenterDatas.get(sectionIndex).list.size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every section gets a header, even one whose list is empty.
        return true;
    }

    //根据课程上课时间，判断它所属的栏目  TYPE_COURSE_ON   TYPE_COURSE_OUT
    private final int TYPE_COURSE_NORMAL = 100;
    /**
     * ON and OUT share the class-on layout and the countdown text. NORMAL and any other type use
     * the plain layout showing the first class time.
     */
    private final int TYPE_COURSE_ON = 101;
    private final int TYPE_COURSE_OUT = 102;

    @Override
    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        //判断课程状态，返回栏目类型
        StudyCenterPartModel part = studyCenterDatas.get(sectionIndex);
        CourseInfo courseInfo = part.getList().get(itemIndex);
        ClassInfo classInfo = courseInfo.class_info;

        // Times are compared in whole seconds since the epoch, so the class_info times must be in
        // seconds too.
        int currentTime = (int) (System.currentTimeMillis() / 1000);

        // For example, with now = 1000, first_time 1500 gives NORMAL; first_time 800 with
        // last_time 1200 gives ON; and last_time 900 gives OUT. A first_time equal to now falls
        // through to the last_time check, and a last_time equal to now counts as OUT.
        if (classInfo.first_time > currentTime) {//还未第一期上课时间
            return TYPE_COURSE_NORMAL;
        } else if (classInfo.last_time > currentTime) {//当前在课程刚开始，课程结束的区间内
            return TYPE_COURSE_ON;
        } else//已超过结束时间
            return TYPE_COURSE_OUT;
    }

    @Override
    public MyItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        MyItemViewHolder itemViewHolder;

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;

        switch (itemUserType) {
            case TYPE_COURSE_ON://正在学习中课程
            case TYPE_COURSE_OUT://已学完课程
                view = layoutInflater.inflate(R.layout.list_item_study_item_classon, parent, false);
                itemViewHolder = new MyItemViewHolder(view);
                break;
            default://普通栏目
                view = layoutInflater.inflate(R.layout.list_item_study_item, parent, false);
                itemViewHolder = new MyItemViewHolder(view);
        }

        return itemViewHolder;
    }

    @Override
    public int getSectionHeaderUserType(int sectionIndex) {
        // Returning the section index gives each section its own header type, yet
        // onCreateHeaderViewHolder ignores the type and inflates the same layout for all of them.
        return sectionIndex;
    }

    @Override
    public MyHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.view_study_center_part_head, parent, false);
        return new MyHeaderViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder viewHolder, final int sectionIndex, final int itemIndex, int itemUserType) {

        CourseInfo courseInfo = studyCenterDatas.get(sectionIndex).list.get(itemIndex);

        // Chooses the time text by the type computed earlier, which was based on the time at that
        // earlier call.
        switch (itemUserType) {
            case TYPE_COURSE_NORMAL:
                ((MyItemViewHolder) viewHolder).tv_time.setText(TimeUtil.getMelmedorTime(courseInfo.class_info.first_time));
                break;
            case TYPE_COURSE_ON:
            case TYPE_COURSE_OUT:
                TextView tv_time = ((MyItemViewHolder) viewHolder).tv_time;
                // The text is cleared first because the holder may be recycled and the lines below
                // use append, which would otherwise add to the old row's text.
                tv_time.setText("");

                // The time is read again here, so an item still typed ON whose last_time has just
                // passed shows the course-ended text instead of a countdown.
                int currentTime = (int) (System.currentTimeMillis() / 1000);

                if (currentTime > courseInfo.class_info.last_time) {
                    tv_time.append("课程已经结束");
                } else {
                    tv_time.append("距离课程结束还有");

                    String timeDes = TimeUtil.getTimeFromClassOn(courseInfo.class_info.last_time);
                    SpannableString spannableString = new SpannableString(timeDes);
                    // Only the remaining-time text from TimeUtil gets the radio_orange colour; the
                    // prefix appended before it keeps the default colour.
                    spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.radio_orange)), 0, timeDes.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv_time.append(spannableString);
                }
                break;
            default:
                ((MyItemViewHolder) viewHolder).tv_time.setText(TimeUtil.getMelmedorTime(courseInfo.class_info.first_time));
                break;
        }

        ((MyItemViewHolder) viewHolder).tv_title.setText(courseInfo.name);

        ((MyItemViewHolder) viewHolder).rl_parent.setOnClickListener(new View.OnClickListener() {
            // The listener is replaced on each bind and reports the section and item indexes
            // captured at that bind. Nothing happens when no listener is set.
            @Override
            public void onClick(View v) {
                if (onSectionItemClickListener != null)
                    onSectionItemClickListener.onSectionItemClick(sectionIndex, itemIndex);
            }
        });
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
        Drawable indicator_drawable;
        // Sections 0 to 3 get orange, yellow, green and gray indicators, and any later section
        // also gets gray.
        switch (sectionIndex) {
            case 0:
                indicator_drawable = context.getResources().getDrawable(R.drawable.shape_indicator_orange);
                break;
            case 1:
                indicator_drawable = context.getResources().getDrawable(R.drawable.shape_indicator_yellow);
                break;
            case 2:
                indicator_drawable = context.getResources().getDrawable(R.drawable.shape_indicator_green);
                break;
            case 3:
                indicator_drawable = context.getResources().getDrawable(R.drawable.shape_indicator_gray);
                break;
            default:
                indicator_drawable = context.getResources().getDrawable(R.drawable.shape_indicator_gray);
                break;
        }
        ((MyHeaderViewHolder) viewHolder).rl_part.setBackgroundDrawable(indicator_drawable);
        ((MyHeaderViewHolder) viewHolder).tv_title.setText(studyCenterDatas.get(sectionIndex).title);
    }

    /**
     * One holder class serves both item layouts, so both must contain the tv_course_title,
     * tv_course_time and rl_parent views used at bind.
     */
    class MyItemViewHolder extends SectioningAdapter.ItemViewHolder {
        public TextView tv_title;
        public TextView tv_time;
        public RelativeLayout rl_parent;

        public MyItemViewHolder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_course_title);
            tv_time = (TextView) itemView.findViewById(R.id.tv_course_time);
            rl_parent = (RelativeLayout) itemView.findViewById(R.id.rl_parent);
        }
    }

    class MyHeaderViewHolder extends SectioningAdapter.HeaderViewHolder {
        public RelativeLayout rl_part;
        public TextView tv_title;

        public MyHeaderViewHolder(View itemView) {
            super(itemView);
            rl_part = (RelativeLayout) itemView.findViewById(R.id.rl_part_indicator);
            tv_title = (TextView) itemView.findViewById(R.id.tv_part_title);
        }
    }
}
