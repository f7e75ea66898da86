package com.melmedor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meiqia.meiqiasdk.activity.ChatStandInActivity;
import com.melmedor.melmedor.BindAccountActivity;
import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.R;
import com.melmedor.melmedor.RegisterActivity;
import com.melmedor.melmedor.wxapi.WXEntryActivity;
import com.melmedor.model.KeyValue;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.util.FileUtil;
import com.melmedor.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserCenterTest extends AppTestSupport {

    private static final String PHONE = "13800000010";

    /** Starts the app as a user does and opens the user tab. */
    private static MainPagerActivity openUserTab() {
        // Clicking rl_user is how a user reaches the tab; later lookups all go through the
        // returned pager.
        MainPagerActivity pager = startPager();
        pager.findViewById(R.id.rl_user).performClick();
        return pager;
    }

    /** Taps the button with this text in the dialog shown last. */
    private static void tapInDialog(String text) {
        // Only the dialog Robolectric saw last is searched, so the click that opens it must come
        // just before; a missing button fails with its text instead of a NullPointerException.
        View found = find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertTrue("no button " + text, found != null);
        found.performClick();
    }

    /**
     * Depth-first search in child order that returns the first Button whose text equals the given
     * text exactly, or null when none matches; a view that is neither a Button nor a ViewGroup
     * ends its branch.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The cast to TextView also covers EditText fields, since EditText extends TextView; an id not
     * in the layout gives a null view and a NullPointerException here.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void userTabShowsTheUserAndEditsTheProfileFromThePrefilledForm() throws Exception {
        logIn(PHONE);
        // The profile is put on the server before the tab opens, so both the tab and the edit form
        // read these values; work_year 2 is what the form later shows as 3-5年.
        RequestUtil.postWithParameters(Url.URL_UPDATE_USER_INFO, new KeyValue.KVListBuilder().add("name", "张三")
                .add("avatar", "http://api.courses.example/img/course1.png").add("company", "清华大学")
                .add("job", "工程师").add("work_year", 2).add("province", "广东省").add("city", "深圳市").build());
        MainPagerActivity pager = openUserTab();
        ImageView avatar = (ImageView) pager.findViewById(R.id.iv_avatar);
        ImageView cover = (ImageView) pager.findViewById(R.id.iv_zoom);
        assertEquals(View.VISIBLE, pager.findViewById(R.id.ll_logged).getVisibility());
        assertEquals(View.GONE, pager.findViewById(R.id.ll_unlogin).getVisibility());
        assertEquals("张三", text(pager, R.id.tv_username));
        // the avatar from the server (120x80, red ground) and the cover blurred from it
        waitUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);
        assertEquals(0xffd86161, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(1, 1));

        pager.findViewById(R.id.rl_update_user_info).performClick();
        RegisterActivity form = startedActivity(pager, RegisterActivity.class);
        // The form fills its fields asynchronously; once the location reads 广东省 - 深圳市, the other
        // fields are read without further waiting.
        waitUntil(() -> text(form, R.id.tv_current_location).equals("广东省 - 深圳市"));
        assertEquals("张三", text(form, R.id.et_username));
        assertEquals("清华大学", text(form, R.id.et_company_or_school));
        assertEquals("工程师", text(form, R.id.tv_job));
        assertEquals("3-5年", text(form, R.id.tv_year));

        ((EditText) form.findViewById(R.id.et_username)).setText("李四");
        // The form finishes asynchronously; waiting for isFinishing makes its result code final
        // before it is read.
        form.findViewById(R.id.tv_register).performClick();
        waitUntil(form::isFinishing);
        // Robolectric does not pass a finished activity's result back on its own, so the form's
        // result code is handed to the pager by hand; the form's starting Intent tells the shadow
        // which request it answers, and the tab must then show the new name.
        shadowOf(pager).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), null);
        assertEquals("李四", text(pager, R.id.tv_username));
        String info = RequestUtil.getWithQueryParameter(Url.URL_GET_USER_INFO, null);
        // The whole JSON is the assertion message, so a failure shows what the server holds; it
        // must have the new name and still the company from the first update.
        assertTrue(info, info.contains("\"name\":\"李四\"") && info.contains("\"company\":\"清华大学\""));
    }

    @Test
    public void cacheIsClearedFeedbackGetsTheUserAndLogoutSwitchesThePanels() throws Exception {
        // 1536 * 1024 = 1,572,864 bytes, which is exactly 1.5 × 1,048,576, so the tab must show
        // 1.50M; mkdirs covers a cache folder that does not exist yet.
        File cached = new File(FileUtil.getSanjieImageCachePath(), "cached.png");
        cached.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(cached, "rw")) {
            file.setLength(1536 * 1024);
        }
        logIn(PHONE);
        MainPagerActivity pager = openUserTab();
        assertEquals("1.50M", text(pager, R.id.tv_cache_size));
        pager.findViewById(R.id.rl_clear_cache).performClick();
        assertEquals("0.00M", text(pager, R.id.tv_cache_size));

        pager.findViewById(R.id.rl_opinon).performClick();
        // The chat screen is the Meiqia stub's ChatStandInActivity, which MQIntentBuilder starts
        // with the client info map in EXTRA_CLIENT_INFO.
        Intent chat = shadowOf(pager).getNextStartedActivity();
        assertEquals(ChatStandInActivity.class.getName(), chat.getComponent().getClassName());
        Map<?, ?> client = (Map<?, ?>) chat.getSerializableExtra(ChatStandInActivity.EXTRA_CLIENT_INFO);
        assertEquals("张三", client.get("name"));
        assertEquals(PHONE, client.get("tel"));

        // Set up before the logout tap so that whatever the logout sends can be caught; the wait
        // below ends once the list holds an Intent.
        List<Intent> loggedOut = listen("logged_out");
        pager.findViewById(R.id.tv_logout).performClick();
        tapInDialog("退出");
        waitUntil(() -> !loggedOut.isEmpty());
        assertEquals(View.GONE, pager.findViewById(R.id.ll_logged).getVisibility());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.ll_unlogin).getVisibility());
        // The third entry of what SPUtil keeps for the pager must be empty after logout.
        assertEquals("", SPUtil.getPhonePasswordToken(pager).get(2));
    }

    @Test
    public void weChatIsBoundThroughItsAnswerAndUnboundAfterTheDialog() throws Exception {
        logIn(PHONE);
        MainPagerActivity pager = openUserTab();
        pager.findViewById(R.id.rl_bind_account).performClick();
        BindAccountActivity bind = startedActivity(pager, BindAccountActivity.class);
        assertEquals(bind.getString(R.string.unBind), text(bind, R.id.tv_bind));

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The WXAPIFactory stub counts WeChat as installed when PackageManager knows
        // com.tencent.mm, so without this package the bind row would not send a request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        bind.findViewById(R.id.rl_bind).performClick();
        // Read from the application because the stub api starts WeChat through the application
        // context it was created with.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getPackage());
        assertEquals("snsapi_userinfo", request.getStringExtra("scope"));

        // WeChat's app answers the request with a code
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("errCode", 0).putExtra("code", "c42");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        waitUntil(() -> text(bind, R.id.tv_bind).equals(bind.getString(R.string.binded)));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(RequestUtil.getWithQueryParameter(Url.URL_GET_USER_INFO, null).contains("wx_union_c42"));

        bind.findViewById(R.id.rl_bind).performClick();
        // Once the account is bound, a click on the same row opens a dialog, and unbinding runs
        // only after 解绑 is tapped in it.
        tapInDialog("解绑");
        waitUntil(() -> text(bind, R.id.tv_bind).equals(bind.getString(R.string.unBind)));
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
    }
}
