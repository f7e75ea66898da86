/*
 * Lists teachers in a RecyclerView built on BaseRecyclerAdapter. Each row shows an avatar loaded
 * through ImageLoader, the name in fake bold, a short title, teaching and answer counts, and a
 * detail text taken from the "profile" field of the JSON in content. The detail sits in an
 * ExpandableLinearLayout that the arrow image toggles, and the layout's open and close callbacks
 * rotate the arrow through createRotateAnimator. Each bind resets the layout, the arrow and the
 * listener because holders are reused across rows.
 */
package com.melmedor.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmedor.base.BaseRecyclerAdapter;
import com.melmedor.factory.DisplayOptionsFactory;
import com.melmedor.model.TeacherInfo;
import com.melmedor.melmedor.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功    能：讲师团队栏目RecyclerView适配器
 */
public class TeacherAdapter extends BaseRecyclerAdapter<TeacherAdapter.MyViewHolder> {

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public TeacherAdapter(Context context, List data, RecyclerView recyclerView) {
        super(context, data, recyclerView);
        imageLoader = ImageLoader.getInstance();
        options = DisplayOptionsFactory.createNormalImageOption();
    }

    @Override
    public MyViewHolder myCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder = new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_teacher, parent, false));
        // Fake bold is set once, when the holder is created, since every row's name uses it and
        // binding never changes it.
        holder.tv_teacher_name.getPaint().setFakeBoldText(true);
        return holder;
    }

    @Override
    public MyViewHolder myCreateHeadViewHolder(View view) {
        return new MyViewHolder(view);
    }

    @Override
    public void myBindViewHolder(final MyViewHolder holder, int position) {
        // The list passed to the constructor must hold TeacherInfo objects for this cast to
        // succeed.
        TeacherInfo teacherInfo = (TeacherInfo) getDataByPosition(position);

        //加载显示讲师头像
        imageLoader.displayImage(teacherInfo.logo, holder.iv_teacher_avatar, options);

        //是否展开讲师介绍
        holder.iv_expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout toggles over 200 ms, the same duration createRotateAnimator gives the
                // arrow.
                holder.ell_detail.toggle(200, Utils.createInterpolator(0));
            }
        });

        holder.tv_teacher_name.setText(teacherInfo.name);
        holder.tv_teacher_intro_brief.setText(teacherInfo.title);

        // Null or empty content hides the detail text. Any other content shows it, even if it
        // later fails to parse.
        if (teacherInfo.content == null || teacherInfo.content.equals("")) {
            holder.tv_teacher_intro_detail.setVisibility(View.GONE);
        } else {
            holder.tv_teacher_intro_detail.setVisibility(View.VISIBLE);
        }

        // content is a JSON string and only its "profile" field is shown. If parsing or the lookup
        // throws, the text is emptied.
        if (teacherInfo.content != null) {
            try {
                JSONObject jsonObject = new JSONObject(teacherInfo.content);
                // getString throws when "profile" is absent, and the catch below handles that too.
                // For example, empty content is hidden above, then fails to parse here, leaving
                // the text empty.
                holder.tv_teacher_intro_detail.setText(jsonObject.getString("profile"));
            } catch (JSONException e) {
                e.printStackTrace();
                holder.tv_teacher_intro_detail.setText("");
            }
        }

        // Both counts follow their labels on one line, separated by two spaces; for example, 12
        // and 3 give the students label with 12, then the answers label with 3.
        holder.tv_teacher_data.setText("授课学员：" + teacherInfo.teach_count + "  回答问题：" + teacherInfo.answer_count);

        holder.ell_detail.setInterpolator(Utils.createInterpolator(0));
        // The layout is set up again on every bind, and the arrow is reset to 0 degrees on the
        // next line, so a recycled holder's arrow starts unrotated.
        holder.ell_detail.initLayout(true);
        holder.iv_expand.setRotation(0f);
        // The listener is replaced on each bind. Opening rotates the arrow from 0 to 180 degrees,
        // and closing turns it from 180 back to 0.
        holder.ell_detail.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                createRotateAnimator(holder.iv_expand, 0f, 180f).start();
            }

            @Override
            public void onPreClose() {
                createRotateAnimator(holder.iv_expand, 180f, 0f).start();
            }
        });
    }

    /**
     * Builds the animator without starting it, so callers call start(). Its 200 ms duration
     * matches the toggle in myBindViewHolder.
     */
    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(200);
        animator.setInterpolator(Utils.createInterpolator(8));
        return animator;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView iv_teacher_avatar;
        public ImageView iv_expand;
        public TextView tv_teacher_name;
        public TextView tv_teacher_intro_brief;
        public TextView tv_teacher_intro_detail;
        public TextView tv_teacher_data;
        public ExpandableLinearLayout ell_detail;

        public MyViewHolder(View itemView) {
            super(itemView);
            iv_teacher_avatar = (CircleImageView) itemView.findViewById(R.id.civ_teacher_avatar);
            iv_expand = (ImageView) itemView.findViewById(R.id.iv_expand);
            tv_teacher_name = (TextView) itemView.findViewById(R.id.tv_teacher_name);
            tv_teacher_intro_brief = (TextView) itemView.findViewById(R.id.tv_teacher_intro_brief);
            tv_teacher_intro_detail = (TextView) itemView.findViewById(R.id.tv_teacher_info_detail);
            tv_teacher_data = (TextView) itemView.findViewById(R.id.tv_teach_data);
            ell_detail = (ExpandableLinearLayout) itemView.findViewById(R.id.ell_detail);
        }
    }
}
