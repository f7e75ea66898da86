/*
 * Drives the login screen end to end through Robolectric against the test server. One test walks
 * through phone and password checks, a wrong password and a successful login. The other follows
 * the WeChat path, from a missing app through authorization to either sign-up or login. Both tests
 * reach login from the pager's user tab through openLogin, which keeps the pager in a field so the
 * user tab can be checked once login finishes. Asynchronous outcomes are awaited with waitUntil on
 * toasts, finishing state or drawables, and broadcasts are captured with listen before the action
 * that sends them.
 */
package com.melmedor;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedor.melmedor.LoginActivity;
import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.R;
import com.melmedor.melmedor.VerifyPhoneByMessageActivity;
import com.melmedor.melmedor.wxapi.WXEntryActivity;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestSupport {
    /**
     * Set by openLogin and read by both tests afterwards, so openLogin must run before the field
     * is used.
     */
    private MainPagerActivity pager;

    /** Starts the app and opens login from the user tab. */
    private LoginActivity openLogin() {
        pager = startPager();
        // The user tab is tapped first and then its login button; startedActivity turns the intent
        // the pager started into a running LoginActivity.
        pager.findViewById(R.id.rl_user).performClick();
        pager.findViewById(R.id.tv_login).performClick();
        return startedActivity(pager, LoginActivity.class);
    }

    @Test
    public void phoneLoginSavesTheTokenAndTheUserTabShowsTheUser() throws Exception {
        // signUp takes the phone followed by field name/value pairs; the avatar URL gives the
        // later login a picture to load into the user tab.
        signUp("13800000001", "avatar", "http://api.courses.example/img/teacher1.png");
        LoginActivity login = openLogin();
        ImageView avatar = (ImageView) pager.findViewById(R.id.iv_avatar);
        // The drawable shown before login is kept so the final wait can tell when the avatar has
        // been replaced.
        Drawable defaultAvatar = avatar.getDrawable();
        // Listening starts before any click, so the 'logged' broadcast sent on success is caught;
        // exactly one must arrive.
        List<Intent> logged = listen("logged");
        EditText phone = (EditText) login.findViewById(R.id.et_phone);
        EditText password = (EditText) login.findViewById(R.id.et_password);
        TextView button = (TextView) login.findViewById(R.id.tv_login);

        // Ten digits are rejected as an invalid phone, then an empty password is rejected; both
        // show only a toast.
        phone.setText("1380000000");
        button.performClick();
        assertEquals(login.getString(R.string.plz_input_correct_phone), ShadowToast.getTextOfLatestToast());
        phone.setText("13800000001");
        button.performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // A wrong password goes to the server; after the refusal the button must be enabled again
        // so the user can retry.
        password.setText("pass124");
        button.performClick();
        waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isEnabled());

        password.setText("pass123");
        button.performClick();
        waitUntil(login::isFinishing);
        assertEquals(1, logged.size());
        // Index 2 of the saved phone/password/token triple is the token, which must equal the
        // in-memory user's token.
        String token = SPUtil.getPhonePasswordToken(login).get(2);
        assertFalse(token.isEmpty());
        assertEquals(token, MelmedorUser.getInstance().userToken);
        assertEquals("张三", ((TextView) pager.findViewById(R.id.tv_username)).getText().toString());
        // The avatar loads asynchronously, so the test waits for the drawable object to change
        // instead of asserting it at once.
        waitUntil(() -> avatar.getDrawable() != defaultAvatar);
    }

    /** Plays WeChat's app answering the authorization with the given code. */
    private static void weChatAnswers(String code) {
        // Creating WXEntryActivity with errCode 0 and a code acts as WeChat's callback; the later
        // assertions expect code "stranger" to resolve to the id "wx_union_stranger".
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("errCode", 0)
                .putExtra("code", code)).create();
    }

    @Test
    public void weChatLoginNeedsTheAppThenLogsInOrGoesToSignUp() throws Exception {
        // The account is bound to "wx_union_known", so the answer with code "known" logs in while
        // "stranger" finds no account.
        signUp("13800000002", "open_id", "wx_union_known", "open_type", "1");
        LoginActivity login = openLogin();
        TextView username = (TextView) pager.findViewById(R.id.tv_username);
        login.findViewById(R.id.fl_wx).performClick();
        // With no WeChat package installed, the click only shows a toast asking the user to
        // install it.
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a package under WeChat's package name lets the app detect it; the test then
        // waits for the button to be enabled before clicking again.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        waitUntil(() -> login.findViewById(R.id.fl_wx).isEnabled());
        login.findViewById(R.id.fl_wx).performClick();
        // The authorization request is an intent addressed to WeChat's package, asking for the
        // user-info scope.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getPackage());
        assertEquals("snsapi_userinfo", request.getStringExtra("scope"));

        weChatAnswers("stranger");
        // An unknown id leads to phone verification, and the id travels along as the open_id
        // extra.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent signUp = shadowOf(login).getNextStartedActivity();
        assertEquals(VerifyPhoneByMessageActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals("wx_union_stranger", signUp.getStringExtra("open_id"));

        // A known id completes the login: the screen finishes, the phone is saved, and the user
        // tab shows the name.
        weChatAnswers("known");
        waitUntil(login::isFinishing);
        assertEquals("13800000002", SPUtil.getPhone(login));
        assertEquals("张三", username.getText().toString());
    }
}
