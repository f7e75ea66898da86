/*
 * Shows a paged list of courses. Each page is fetched on a new GetCourseThread, whose result
 * arrives as a message on MyHandler; the handler then replaces or appends entries in courseInfos
 * and notifies CourseOnlineAdapter. currentIndex is shared by the scroll listener, pull-to-refresh
 * and the handler, and holds the last page asked for. Scrolling past the last row moves it up by
 * one, refresh resets it to the first page, and a failed page moves it back. Local broadcasts
 * update one course's enrollment status or reload from page one.
 */
package com.melmedor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;
import com.melmedor.adapter.CourseOnlineAdapter;
import com.melmedor.base.BaseFragment;
import com.melmedor.base.BaseHandler;
import com.melmedor.listener.OnRecyclerItemClickListener;
import com.melmedor.model.CourseInfo;
import com.melmedor.model.KeyValue;
import com.melmedor.model.ResponseModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.melmedor.CourseDetailActivity;
import com.melmedor.melmedor.R;
import com.melmedor.util.Constant;
import com.melmedor.util.GsonUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CourseOnlineFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private List<CourseInfo> courseInfos;
    private CourseOnlineAdapter courseOnlineAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MyHandler mHandler;
    private View rootView;

    private View v_loading;

    private final int firstPage=1;
    private final int per_page=10;
    /**
     * Read when a thread is started, so each GetCourseThread keeps its own copy of the page.
     */
    private int currentIndex=firstPage;

    private static final String TAG="CourseOnline";




    /**
     * 广播 课程状态修改后刷新相应列表
     */
    public BroadcastReceiver mReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constant.BROAD_ENROLL)){
                // Missing extras default to cid -1 and status 1.
                int cid=intent.getIntExtra(Constant.K_COURSE_ID,-1);
                int status =intent.getIntExtra(Constant.K_ENROLL_STATUS, 1);
                updateCourseEnrollInfo(cid,status);
            }else if (intent.getAction().equals(Constant.BROAD_LOGGED)){  //登录成功  //重新请求数据
                onRefresh();
            }else if (intent.getAction().equals(Constant.BROAD_LOGGED_OUT)){
                onRefresh();
            }
        }
    };


    /**
     * 更新对应课程的报名状态
     * @param cid
     * @param status
     */
    private void updateCourseEnrollInfo(int cid,int status){
        // Linear scan by cid: only the first match is updated and redrawn, and a cid with no
        // course changes nothing. The list index is passed to the adapter as its position.
        for (int i=0;i<courseInfos.size();i++){
            CourseInfo courseInfo=courseInfos.get(i);
            if (courseInfo.cid==cid){
                courseInfo.status=status;
                courseOnlineAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    protected void onInitFragment() {
        courseInfos=new ArrayList<>();
        recyclerView= (RecyclerView) findViewById(R.id.rv_courses);
        swipeRefreshLayout= (SwipeRefreshLayout) findViewById(R.id.srf);
        // The handler is built before the first fetch, so the thread has mHandler to post to. It
        // also receives the refresh layout so BaseHandler can stop the spinner.
        mHandler=new MyHandler(getContext(),swipeRefreshLayout);
        configView();

        swipeRefreshLayout.setEnabled(true);
        // The spinner is turned on for the first load; BaseHandler turns it off on KEY_OK or any
        // of its error codes.
        swipeRefreshLayout.setRefreshing(true);
        new GetCourseThread(currentIndex,per_page).start();

        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(Constant.BROAD_ENROLL);
        intentFilter.addAction(Constant.BROAD_LOGGED);
        intentFilter.addAction(Constant.BROAD_LOGGED_OUT);
        // Local broadcasts only; the receiver is unregistered in onDestroy. A view made again
        // would register it twice.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver,intentFilter);

    }

    private void configView(){
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        //初始化加载更多view
        v_loading= LayoutInflater.from(getContext()).inflate(R.layout.view_loading_more, recyclerView,false);

        courseOnlineAdapter =new CourseOnlineAdapter(getContext(),courseInfos,recyclerView);
        courseOnlineAdapter.setOnRecyclerItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(int position, View view) {
                Intent intent=new Intent(getContext(), CourseDetailActivity.class);
                intent.putExtra(Constant.K_COURSE, courseInfos.get(position));
                startActivity(intent);
            }

            @Override
            public void onLongClick(int position, View view) {

            }
        });
        recyclerView.setAdapter(courseOnlineAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Once a short page or a no-more-data reply has cleared canLoadingMore, scrolling
                // starts no request until a full page sets it again.
                if (courseOnlineAdapter.canLoadingMore()) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisiblePosition = manager.findLastVisibleItemPosition();
                    int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    // dy > 0 limits this to downward scrolls, so layout passes with dy 0 do not
                    // fetch. Example: 10 courses plus the foot make 11 rows; when row 10 becomes
                    // visible, 10 >= 10 and page 2 is requested.
                    if (lastVisiblePosition >= totalItemCount - 1 && dy > 0) {
                        // 说明滑到了最下面
                        if (courseOnlineAdapter.isLoadingMore()) {
                            Log.d("isloadingmore", "ignore manually update!");
                        } else {
                            // The flag is set before the thread starts and cleared by the handler
                            // when a reply is processed, so further scrolls during the request are
                            // ignored.
                            courseOnlineAdapter.setIsLoadingMore(true);
                            currentIndex++;
                            new GetCourseThread(currentIndex, per_page).start();
                        }
                    }
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);

    }

    /**
     * Looks up inside rootView, so it finds views only after onCreateView has run.
     */
    private View findViewById(int id){
        return rootView.findViewById(id);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView=inflater.inflate(R.layout.fragment_course_online,container,false);
        return rootView;
    }



    /**
     * These fragment-only codes are not in BaseHandler's switch, so the base class does nothing
     * for them.
     */
    private final int KEY_NO_DATA=101;
    private final int KEY_NO_MORE_DATA=102;

    class MyHandler extends BaseHandler{

        public MyHandler(Context context, SwipeRefreshLayout swipeRefreshLayout) {
            super(context, swipeRefreshLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            // The base class runs first, stopping the spinner and showing any toast before the
            // list is changed below.
            super.handleMessage(msg);
            switch (msg.what){
                case KEY_OK:
                    // A page asked for before a refresh reset the index is dropped.
                    if (msg.arg1!=currentIndex)
                        break;
                    courseOnlineAdapter.setIsLoadingMore(false);
                    // A first-page reply replaces the whole list; later pages are appended after
                    // the current last item.
                    if (currentIndex==firstPage) {
                        courseInfos.clear();
                        // The clear is announced before the new items are added, so lastSize is 0
                        // and the insert covers rows 0 to cInfos.size()-1.
                        courseOnlineAdapter.notifyDataSetChanged();
                        int lastSize = courseInfos.size();
                        List<CourseInfo> cInfos = (List<CourseInfo>) msg.obj;
                        courseInfos.addAll(cInfos);
                        courseOnlineAdapter.notifyItemRangeInserted(lastSize, cInfos.size());
                        // A page shorter than per_page ends paging and drops the foot view, while
                        // a full page shows it. Example: pages of 10 and then 4 leave 14 courses
                        // and no foot.
                        if (cInfos.size() < per_page) //已经加载完毕
                            setCannotLoadMore();
                        else
                            setCanLoadingMore();
                    }else {
                        int lastSize = courseInfos.size();
                        List<CourseInfo> cInfos = (List<CourseInfo>) msg.obj;
                        courseInfos.addAll(cInfos);
                        courseOnlineAdapter.notifyItemRangeInserted(lastSize, cInfos.size());
                        if (cInfos.size() < per_page) //已经加载完毕
                            setCannotLoadMore();
                        else   //还可以加载
                            setCanLoadingMore();
                    }
                    break;
                // BaseHandler has already shown the message and stopped the spinner.
                case KEY_NO_RES:
                case KEY_PARSE_ERROR:
                case KEY_ERROR:
                    //移除foot
                    courseOnlineAdapter.setIsLoadingMore(false);
                    // With the foot gone and the flag cleared, scrolling can ask again. For
                    // example, if page 3 fails, the index drops to 2 and the next scroll requests
                    // 3. The index never goes below the first page.
                    courseOnlineAdapter.removeFootView();
                    // The failed page is asked for again on the next scroll.
                    if (currentIndex>firstPage)
                        currentIndex--;
                    break;
                // BaseHandler ignores KEY_NO_DATA, so the spinner is stopped here.
                case KEY_NO_DATA:
                    courseOnlineAdapter.setIsLoadingMore(false);
                    // Code 50001 from the server arrives here and empties the list.
                    courseInfos.clear();
                    courseOnlineAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                // Code 50003 only ends paging; the courses already shown stay.
                case KEY_NO_MORE_DATA:
                    courseOnlineAdapter.setIsLoadingMore(false);
                    setCannotLoadMore();
                    break;
            }
        }
    }

    /**
     * Each request runs on a fresh thread holding its own page number, so a later change to
     * currentIndex does not alter what it asks for.
     */
    class GetCourseThread extends Thread {
        private int page;
        private int count_per_page;
        public GetCourseThread(int page, int count_per_page) {
            this.page = page;
            this.count_per_page = count_per_page;
        }

        @Override
        public void run() {
            super.run();

            String responseData= RequestUtil.getWithQueryParameter(Url.URL_GET_COURSE_LIST, KeyValue.createKeyValueList("page", "" + page, "per_page", "" + count_per_page));
            // A null body from RequestUtil counts as no response, and a null from GsonUtil as a
            // parse failure; neither message carries the page number.
            if (responseData==null){
                mHandler.sendEmptyMessage(BaseHandler.KEY_NO_RES);
            }else {
                Type responseType=new TypeToken<ResponseModel<List<CourseInfo>>>(){}.getType();
                ResponseModel<List<CourseInfo>> responseModel= GsonUtil.getResponseModel(responseData,responseType);
                if (responseModel==null){
                    mHandler.sendEmptyMessage(BaseHandler.KEY_PARSE_ERROR);
                }else if (responseModel.isOK()){
                    Message message= Message.obtain();
                    message.what=BaseHandler.KEY_OK;
                    message.arg1=page;
                    message.obj=responseModel.data;
                    mHandler.sendMessage(message);
                }else if (responseModel.code==50001){
                    mHandler.sendEmptyMessage(KEY_NO_DATA);
                }else if (responseModel.code==50003){
                    mHandler.sendEmptyMessage(KEY_NO_MORE_DATA);
                }else {
                    Message message=Message.obtain();
                    message.what=BaseHandler.KEY_ERROR;
                    // The server's message becomes msg.obj, which BaseHandler shows as a toast for
                    // KEY_ERROR.
                    message.obj=responseModel.message;
                    mHandler.sendMessage(message);
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        // Wrapped so that a failure while unregistering is logged and super.onDestroy still runs.
        try{
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        }catch (Exception e){
            Log.e("CourseOnlineFrag",e.toString());
        }

        super.onDestroy();

    }

    @Override
    public void onRefresh() {
        // Resetting the index makes the next KEY_OK replace the list instead of appending, and
        // makes replies for older pages fail the arg1 check.
        currentIndex=firstPage;
        new GetCourseThread(currentIndex,per_page).start();
    }


    /**
     * The foot view is the loading row, so it is shown only while more pages may follow.
     */
    public void setCannotLoadMore() {
        courseOnlineAdapter.setCannotLoadingMore();
        courseOnlineAdapter.removeFootView();
    }

    public void setCanLoadingMore() {
        courseOnlineAdapter.setCanLoadingMore();
        // setFootView reports a change when a foot already exists, so calling this after every
        // full page does not add a second row.
        courseOnlineAdapter.setFootView(v_loading);
    }

}
