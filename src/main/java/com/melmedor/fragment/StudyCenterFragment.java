/*
 * Shows the signed-in user's study list as sections of courses under sticky headers, inside a
 * swipe-to-refresh RecyclerView, or an empty panel when the user is signed out or has no courses.
 * onActivityCreated binds the views and then wires listeners and starts the first load. Each load
 * runs on a GetStudyListThread that fetches and parses the list and posts a result code to
 * MyHandler, which refills the list shared with the adapter and sets which panel is visible. Local
 * broadcasts for enrolling, signing in and signing out trigger a reload or switch to the
 * signed-out panel, and the panel's button either moves the ViewPager given by setViewPager to
 * page 1 or opens login.
 */
package com.melmedor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.melmedor.adapter.StudyCenterAdapter;
import com.melmedor.base.BaseHandler;
import com.melmedor.model.CourseInfo;
import com.melmedor.model.ResponseModel;
import com.melmedor.model.StudyCenterPartModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.melmedor.CourseDetailActivity;
import com.melmedor.melmedor.R;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.Constant;
import com.melmedor.util.GsonUtil;
import com.melmedor.util.IntentUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

public class StudyCenterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateView; the findViewById helper below reads it, so no view lookup can run
     * before the view is inflated.
     */
    private View rootView;
    private TextView tv_empty;
    private TextView tv_go_choose;
    private LinearLayout ll_empty;
    private ImageView iv_empty;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rv_study_list;

    /**
     * Built in onInitFragment with the refresh layout, so the base handler can reach the spinner
     * as well as the codes handled here.
     */
    private MyHandler mHandler;

    private View findViewById( int id ) {
        return rootView.findViewById( id );
    }

    private MelmedorUser melmedorUser = MelmedorUser.getInstance();

    /**
     * Stays null until setViewPager is called; the button's click handler checks for null and
     * shows a toast instead of switching pages.
     */
    private ViewPager viewPager;

    /**
     * This same list object is handed to the adapter, so the handler clears and refills it in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    private List<StudyCenterPartModel> studyCenterPartList;
    private StudyCenterAdapter studyCenterAdapter;


    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        super.onCreateView( inflater, container, savedInstanceState );
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate( R.layout.fragment_study_center, container, false );

        return rootView;
    }


    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {

        super.onActivityCreated( savedInstanceState );

        // Must run first: onConfigFragment sets listeners on the views and the adapter that
        // onInitFragment creates.
        onInitFragment();

        onConfigFragment();
    }

    private void onInitFragment() {

        ll_empty = ( LinearLayout ) findViewById( R.id.ll_empty );
        tv_empty = ( TextView ) findViewById( R.id.tv_empty_text );
        iv_empty = ( ImageView ) findViewById( R.id.iv_empty );

        tv_go_choose = ( TextView ) findViewById( R.id.tv_go_choose );

        swipeRefreshLayout = ( SwipeRefreshLayout ) findViewById( R.id.swipe_refresh_layout );

        rv_study_list = ( RecyclerView ) findViewById( R.id.rv_study_list );

        mHandler = new MyHandler( getContext(), swipeRefreshLayout );

        studyCenterPartList = new ArrayList<>();
        studyCenterAdapter = new StudyCenterAdapter( getContext(), studyCenterPartList );
        rv_study_list.setAdapter( studyCenterAdapter );

        // Gives the RecyclerView its layout, with section headers that stay pinned while their
        // items scroll.
        StickyHeaderLayoutManager studyLayoutManager = new StickyHeaderLayoutManager();
        rv_study_list.setLayoutManager( studyLayoutManager );

    }

    private void onConfigFragment() {

        // Signed in shows the list area; signed out shows only the empty panel, and no load is
        // started below.
        if ( MelmedorUser.getInstance().logged ) {

            ll_empty.setVisibility( View.GONE );
            swipeRefreshLayout.setVisibility( View.VISIBLE );

        } else {

            ll_empty.setVisibility( View.VISIBLE );
            swipeRefreshLayout.setVisibility( View.GONE );

        }

        // Fills the empty panel for its two meanings: no courses yet, with the choose-course
        // button, or not signed in, with the log-in button.
        if ( melmedorUser.logged ) {

            tv_empty.setText( getResources().getString( R.string.you_have_no_course ) );
            iv_empty.setImageDrawable( getResources().getDrawable( R.mipmap.have_no_class ) );
            ll_empty.setBackgroundColor( getResources().getColor( R.color.white ) );
            tv_go_choose.setText( "去选课" );

        } else {

            tv_empty.setText( getResources().getString( R.string.you_have_not_logged ) );
            iv_empty.setImageDrawable( getResources().getDrawable( R.mipmap.none ) );
            ll_empty.setBackgroundColor( getResources().getColor( R.color.gray_background ) );
            tv_go_choose.setText( "去登录" );

        }

        // 去选课，去登录，点击后的处理
        tv_go_choose.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                // The login state is read at click time, so the button follows sign-in and
                // sign-out changes made after setup.
                if ( melmedorUser.logged ) {

                    if ( viewPager != null ) {

                        // Moves straight to page 1 without the scroll animation.
                        viewPager.setCurrentItem( 1, false );

                    } else {

                        Toast.makeText( getContext(), "请稍后重试", Toast.LENGTH_SHORT ).show();

                    }

                } else {

                    IntentUtil.gotoLogin( getContext() );

                }
            }
        } );

        swipeRefreshLayout.setOnRefreshListener( this );

        studyCenterAdapter.setOnSectionItemClickListener(new StudyCenterAdapter.OnSectionItemClickListener() {
            @Override
            public void onSectionItemClick( int sectionPosition, int itemPosition ) {

                // sectionPosition indexes the part list and itemPosition the courses in that part;
                // for (1, 2) this opens the third course of the second part.
                CourseInfo course = studyCenterPartList.get( sectionPosition ).getList().get( itemPosition );

                Intent intent = new Intent( getContext(), CourseDetailActivity.class );
                intent.putExtra( Constant.K_COURSE, course );
                startActivity( intent );
            }
        });

        // 获得正在学习列表
        if ( MelmedorUser.getInstance().logged ) {

            // The spinner is switched on before the thread starts; each handler case turns it off
            // once a result arrives.
            swipeRefreshLayout.setRefreshing( true );
            new GetStudyListThread().start();

        }

        // Only these three actions reach mReceiver, and onReceive picks a handler by comparing the
        // action string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( Constant.BROAD_ENROLL );
        intentFilter.addAction( Constant.BROAD_LOGGED );
        intentFilter.addAction( Constant.BROAD_LOGGED_OUT );

        // The receiver is registered here and removed in onDestroy, so broadcasts reach it for as
        // long as the fragment exists. A view made again would register it twice.
        LocalBroadcastManager.getInstance( getContext() ).unregisterReceiver( mReceiver );
        LocalBroadcastManager.getInstance( getContext() ).registerReceiver( mReceiver, intentFilter );

    }

    @Override
    public void onDestroy() {

        // Unregistered before super.onDestroy so no broadcast reaches a fragment that is being
        // destroyed.
        LocalBroadcastManager.getInstance( getContext() ).unregisterReceiver( mReceiver );

        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if (intent.getAction().equals( Constant.BROAD_ENROLL ) ) {

                whenEnrollCourse();

            } else if ( intent.getAction().equals( Constant.BROAD_LOGGED_OUT ) ) {

                whenLoggedOut();

            } else if ( intent.getAction().equals( Constant.BROAD_LOGGED ) ) {

                whenLogged();

            }
        }
    };

    /**
     * An enrollment changes the list on the server, so a full reload shows the new course.
     */
    private void whenEnrollCourse() {

        onRefresh();

    }

    /**
     * Reloads and swaps the empty panel back to its no-course content; which panel is visible is
     * left to the handler once the load result arrives.
     */
    private void whenLogged() {

        onRefresh();
        tv_empty.setText( getResources().getString( R.string.you_have_no_course ) );
        iv_empty.setImageDrawable( getResources().getDrawable( R.mipmap.have_no_class ) );
        ll_empty.setBackgroundColor( getResources().getColor( R.color.white ) );
        tv_go_choose.setText( "去选课" );

    }

    /**
     * Switches to the signed-out panel at once, without a request.
     */
    private void whenLoggedOut() {
        // 切换到用户未登录的界面
        ll_empty.setVisibility( View.VISIBLE );
        swipeRefreshLayout.setVisibility( View.GONE );
        tv_go_choose.setText( "去登录" );
        ll_empty.setBackgroundColor( getResources().getColor( R.color.gray_background ) );
        tv_empty.setText( getResources().getString( R.string.you_have_not_logged ) );
        iv_empty.setImageDrawable( getResources().getDrawable( R.mipmap.none ) );

    }

    /**
     * Called by the owner of the pager; the button needs it only when a signed-in user has no
     * courses.
     */
    public void setViewPager( ViewPager viewPager ) {
        this.viewPager = viewPager;
    }

    @Override
    public void onRefresh() {

        new GetStudyListThread().start();

    }

    class GetStudyListThread extends Thread {

        @Override
        public void run() {

            super.run();

            // A null return is the only case treated as having no response at all.
            String requestResult = RequestUtil.getWithQueryParameter( Url.URL_GET_STUDY_LIST, null );

            if ( requestResult == null ) {
                // KEY_NO_RES (no response) and KEY_PARSE_ERROR (unparsable body) match no case in
                // MyHandler's switch, so only super.handleMessage sees them.
                mHandler.sendEmptyMessage( BaseHandler.KEY_NO_RES );
            } else {

                // The anonymous TypeToken subclass keeps the full generic type, which Gson needs
                // to build the nested list of parts.
                Type type = new TypeToken<ResponseModel<List<StudyCenterPartModel>>>(){}.getType();

                ResponseModel<List<StudyCenterPartModel>> studyListResponseModel = GsonUtil.getResponseModel( requestResult, type );

                if ( studyListResponseModel == null ) {
                    mHandler.sendEmptyMessage( BaseHandler.KEY_PARSE_ERROR );
                } else {

                    // OK hands the parsed data over; code 50001 is taken as an empty list; any
                    // other code sends the server's message for display.
                    if ( studyListResponseModel.isOK() ) {
                        // Message.obtain takes a message from the shared pool instead of
                        // allocating a new one.
                        Message message = Message.obtain();
                        message.what = KEY_GET_STUDY_LIST_SUC;
                        message.obj = studyListResponseModel.data;
                        mHandler.sendMessage( message );
                    } else if ( studyListResponseModel.code == 50001 ) {
                        mHandler.sendEmptyMessage( KEY_NO_DATA );
                    } else {
                        Message message = Message.obtain();
                        message.what = KEY_GET_STUDY_LIST_ERROR;
                        message.obj = studyListResponseModel.message;
                        mHandler.sendMessage( message );
                    }

                }

            }

        }

    }

    /**
     * Receives the thread's result codes and changes the views and the shared list, which the
     * background thread never touches directly.
     */
    class MyHandler extends BaseHandler {

        public MyHandler( Context context, SwipeRefreshLayout swipeRefreshLayout ) {
            super( context, swipeRefreshLayout );
        }

        @Override
        public void handleMessage( Message msg ) {

            // The base class sees every message first, including codes this switch does not
            // handle.
            super.handleMessage( msg );

            switch ( msg.what ) {

                case KEY_GET_STUDY_LIST_SUC:

                    swipeRefreshLayout.setRefreshing( false );
                    // obj carries the data list the thread got from the parsed response, so this
                    // cast matches what was sent.
                    List<StudyCenterPartModel> studyList = (List<StudyCenterPartModel>) msg.obj;
                    studyCenterPartList.clear();
                    // Refilling the shared list and then notifying all sections keeps the
                    // adapter's view of the data in step with it.
                    studyCenterPartList.addAll( studyList );
                    studyCenterAdapter.notifyAllSectionsDataSetChanged();

                    // An OK response with no parts still shows the empty panel, with whatever text
                    // it last received.
                    if ( studyCenterPartList.isEmpty() ) {
                        ll_empty.setVisibility( View.VISIBLE );
                        swipeRefreshLayout.setVisibility( View.GONE );
                    } else {
                        ll_empty.setVisibility( View.GONE );
                        swipeRefreshLayout.setVisibility( View.VISIBLE );
                    }

                    break;

                case KEY_GET_STUDY_LIST_ERROR:
                    swipeRefreshLayout.setRefreshing( false );
                    // obj is the server's message string set by the thread for this code.
                    Toast.makeText( getContext(), ( String ) msg.obj, Toast.LENGTH_SHORT ).show();
                    break;

                case KEY_NO_DATA:
                    swipeRefreshLayout.setRefreshing( false );
                    // The list is cleared before notifying, so any courses shown from an earlier
                    // load disappear and the empty panel is shown.
                    studyCenterPartList.clear();
                    studyCenterAdapter.notifyAllSectionsDataSetChanged();

                    if ( studyCenterPartList.isEmpty() ) {
                        ll_empty.setVisibility( View.VISIBLE );
                        swipeRefreshLayout.setVisibility( View.GONE );
                    } else {
                        ll_empty.setVisibility( View.GONE );
                        swipeRefreshLayout.setVisibility( View.VISIBLE );
                    }
                    break;

            }

        }
    }

    /**
     * Message codes shared by GetStudyListThread, which sets them, and MyHandler, which switches
     * on them.
     */
    private final int KEY_GET_STUDY_LIST_SUC = 100;
    private final int KEY_GET_STUDY_LIST_ERROR = 101;
    private final int KEY_NO_DATA = 102;

}
