/*
 * Exercises sign-up. The first test goes from login through SMS verification and its voice-code
 * link to the profile form, including the pickers and an avatar from both gallery and camera.
 * Results are then passed back up to login. Two more tests drive the checks on the verify screen
 * and the profile form one by one, along with the form's behaviour when the server refuses or does
 * not answer. Helpers reach widgets the tests cannot click by id: the span inside the info text,
 * recycler rows bound later, and dialog entries found by their text.
 */
package com.melmedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melmedor.melmedor.LoginActivity;
import com.melmedor.melmedor.R;
import com.melmedor.melmedor.RegisterActivity;
import com.melmedor.melmedor.VerifyPhoneByMessageActivity;
import com.melmedor.stubserver.StandInServer;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.FileUtil;
import com.melmedor.view.ButtonSpan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestSupport {

    /**
     * The voice link is a ButtonSpan inside the info text rather than a view, so the first such
     * span's onClick is called directly.
     */
    private static void clickVoiceLink(Activity verify) {
        TextView info = (TextView) verify.findViewById(R.id.tv_verify_info);
        ((Spanned) info.getText()).getSpans(0, info.length(), ButtonSpan.class)[0].onClick(info);
    }

    /** Opens a picker panel (row 0: already open) and taps the row at the position. */
    private static void pick(Activity register, int row, int list, int position) throws InterruptedException {
        if (row != 0)
            register.findViewById(row).performClick();
        RecyclerView rv = (RecyclerView) register.findViewById(list);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null; dialog entries are found this way.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void signUpFromLoginRegistersTheProfileAndReturnsThePhone() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The intent that starts verification is kept, because the verify screen's result is later
        // handed back under it.
        login.findViewById(R.id.tv_go_register).performClick();
        Intent toVerify = shadowOf(login).getNextStartedActivity();
        VerifyPhoneByMessageActivity verify = Robolectric.buildActivity(VerifyPhoneByMessageActivity.class, toVerify).setup().get();

        TextView send = (TextView) verify.findViewById(R.id.tv_send);
        ((EditText) verify.findViewById(R.id.et_phone)).setText("13900000001");
        send.performClick();
        // Once a code has been sent, the voice link only shows a toast saying the SMS is on its
        // way.
        waitUntil(() -> "重发(60)".equals(send.getText().toString()));
        clickVoiceLink(verify);
        assertEquals("短信验证码发送中，若未收到，请稍后使用语音验证", ShadowToast.getTextOfLatestToast());
        ((EditText) verify.findViewById(R.id.et_code)).setText(server.smsCode("13900000001"));
        ((EditText) verify.findViewById(R.id.et_password)).setText("pass123");
        verify.findViewById(R.id.tv_next).performClick();
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        Intent toRegister = shadowOf(verify).getNextStartedActivity();
        // The intent the verify screen started carries the phone, password and code on to
        // RegisterActivity.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();

        ((EditText) register.findViewById(R.id.et_username)).setText("王五");
        ((EditText) register.findViewById(R.id.et_company_or_school)).setText("清华大学");
        // Rows picked are job 1, year 2, province 2 and then city 1; the city list is tapped
        // without opening a panel, and the result must read "广东省 - 深圳市".
        pick(register, R.id.rl_2, R.id.rv_job, 1);
        pick(register, R.id.rl_3, R.id.rv_year, 2);
        pick(register, R.id.rl_4, R.id.rv_location_big, 2);
        pick(register, 0, R.id.rv_location_small, 1);
        assertEquals("广东省 - 深圳市", ((TextView) register.findViewById(R.id.tv_current_location)).getText().toString());

        // Gallery path: the picked Uri must reach the crop request unchanged, and the crop answers
        // with a 400×400 bitmap in the "data" extra.
        register.findViewById(R.id.iv_avatar).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitUntil(() -> withText(dialog, "相册") != null);
        withText(dialog, "相册").performClick();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        Intent crop = shadowOf(register).getNextStartedActivity();
        assertEquals(picked, crop.getData());
        shadowOf(register).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        // the camera writes into a new file under the upload folder, which is then cropped
        register.findViewById(R.id.iv_avatar).performClick();
        withText(dialog, "拍照").performClick();
        // The camera answers with no data intent, so the crop request must point at a file under
        // FileUtil.getMelmedorUploadPath().
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(shadowOf(register).getNextStartedActivity().getData().getPath().startsWith(FileUtil.getMelmedorUploadPath()));

        // After registering, results go back in order (register to verify, then verify to login),
        // each keyed by the intent that started that screen.
        register.findViewById(R.id.tv_register).performClick();
        waitUntil(register::isFinishing);
        shadowOf(verify).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertTrue(verify.isFinishing());
        shadowOf(login).receiveResult(toVerify, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        assertEquals("13900000001", ((EditText) login.findViewById(R.id.et_phone)).getText().toString());

        MelmedorUser user = MelmedorUser.getInstance();
        // Every profile field stored on the user is checked; picker rows 1 and 2 must come out as
        // job 工程师 and work_year 2.
        assertEquals("王五 清华大学 工程师 2 广东省 深圳市", user.userName + " " + user.profile.company + " "
                + user.profile.job + " " + user.profile.work_year + " " + user.profile.province + " " + user.profile.city);
        // The avatar has been uploaded, so its URL points into the server's uploads path.
        assertTrue(user.avatar.startsWith("http://api.courses.example/uploads/"));
    }

    @Test
    public void verifyScreenChecksPhoneCodeAndPasswordAndSendsTheVoiceCode() throws Exception {
        // logIn registers this phone, so a code request for it is refused as already existing.
        logIn("13900000002");
        VerifyPhoneByMessageActivity verify = Robolectric.buildActivity(VerifyPhoneByMessageActivity.class).setup().get();
        EditText phone = (EditText) verify.findViewById(R.id.et_phone);
        EditText code = (EditText) verify.findViewById(R.id.et_code);
        EditText password = (EditText) verify.findViewById(R.id.et_password);
        TextView send = (TextView) verify.findViewById(R.id.tv_send);
        TextView next = (TextView) verify.findViewById(R.id.tv_next);

        next.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // A phone starting with 2 is rejected locally; after tapping the voice link with it, the
        // send button must still end up enabled.
        phone.setText("23900000003");
        send.performClick();
        assertEquals(verify.getString(R.string.plz_input_correct_phone), ShadowToast.getTextOfLatestToast());
        clickVoiceLink(verify);
        waitUntil(send::isEnabled);
        phone.setText("13900000002");
        send.performClick();
        waitUntil(() -> "该手机号已存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses, the button shows its normal label rather than a countdown.
        assertEquals(verify.getString(R.string.send_verify_code), send.getText().toString());

        phone.setText("13900000003");
        // A voice code for a new number starts a 120-second notice in the info text and keeps send
        // disabled meanwhile.
        clickVoiceLink(verify);
        TextView info = (TextView) verify.findViewById(R.id.tv_verify_info);
        waitUntil(() -> "120秒后重新语音验证，请留意接听电话".equals(info.getText().toString()));
        assertFalse(send.isEnabled());

        next.performClick();
        assertEquals(verify.getString(R.string.plz_input_code), ShadowToast.getTextOfLatestToast());
        // An extra digit keeps the code non-empty but wrong, so the local checks move on to the
        // password and the server rejects the code.
        code.setText(server.smsCode("13900000003") + "1");
        next.performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // "pass" fails the validity rule and "pass123" passes it.
        password.setText("pass");
        next.performClick();
        assertEquals(verify.getString(R.string.password_is_not_valid), ShadowToast.getTextOfLatestToast());
        password.setText("pass123");
        next.performClick();
        waitUntil(() -> verify.getString(R.string.code_is_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the server's refusal, every input and the next button are enabled again.
        assertTrue(phone.isEnabled() && code.isEnabled() && password.isEnabled() && next.isEnabled());
    }

    @Test
    public void profileFormChecksItsFieldsAndReenablesRegisterAfterFailures() throws Exception {
        // Built with code "000000", which the server refuses.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent()
                .putExtra("phone", "13900000004").putExtra("password", "pass123").putExtra("code", "000000")).setup().get();
        EditText name = (EditText) register.findViewById(R.id.et_username);
        EditText company = (EditText) register.findViewById(R.id.et_company_or_school);
        TextView button = (TextView) register.findViewById(R.id.tv_register);
        // Each row holds a name, a company and the expected toast: empty, one character, nine
        // characters, a digit, empty company, one character, 51 characters, then the missing job;
        // none of these sends a request.
        String[][] cases = {{"", "清华大学", "用户名不能为空"}, {"王", "清华大学", "用户名太短了哦"},
                {"王五王五王五王五王", "清华大学", "用户名太长了哦"}, {"王5", "清华大学", "用户名只能包含中英文"},
                {"王五", "", "公司或学校不能为空"}, {"王五", "清", "公司或学校内容过短"},
                {"王五", new String(new char[51]).replace('\0', '校'), "公司或学校内容过长"},
                {"王五", "清华大学", "请选择职位"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            company.setText(c[1]);
            button.performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Job, year and region are checked in that order; the region step taps city row 0 without
        // choosing a province row.
        pick(register, R.id.rl_2, R.id.rv_job, 0);
        button.performClick();
        assertEquals("请选择工作年限", ShadowToast.getTextOfLatestToast());
        pick(register, R.id.rl_3, R.id.rv_year, 0);
        button.performClick();
        assertEquals("请选择当前地区", ShadowToast.getTextOfLatestToast());
        pick(register, R.id.rl_4, R.id.rv_location_small, 0);

        // the server refuses the code, then gives no answer
        button.performClick();
        // The button is disabled while the request runs and enabled again after both the refusal
        // and the lack of an answer.
        assertFalse(button.isEnabled());
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()) && button.isEnabled());
        server.stop();
        button.performClick();
        waitUntil(() -> "服务器无响应，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()) && button.isEnabled());
        // The field is reassigned so it holds a running server again after the test.
        server = StandInServer.start();
    }
}
