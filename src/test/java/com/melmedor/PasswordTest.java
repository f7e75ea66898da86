/*
 * Covers changing the password. The first test starts from the logged-in user tab, goes through
 * SMS verification to ModifyPasswordActivity, and ends with the server accepting the new password
 * and the app logged out. The second test feeds the new-password form invalid pairs, then a code
 * the server refuses. Each activity started by another is built from the recorded intent, and
 * results are passed back by hand with receiveResult.
 */
package com.melmedor;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.ModifyPasswordActivity;
import com.melmedor.melmedor.R;
import com.melmedor.melmedor.VerifyPhoneByMessageActivity;
import com.melmedor.model.KeyValue;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordTest extends AppTestSupport {

    @Test
    public void passwordChangeFromTheUserTabResetsItOnTheServerAndLogsOut() throws Exception {
        // Logging in before the pager starts makes the user tab show the logged-in view, with
        // ll_unlogin hidden and the password row available.
        logIn("13700000001");
        MainPagerActivity pager = startPager();
        pager.findViewById(R.id.rl_user).performClick();
        assertEquals(View.GONE, pager.findViewById(R.id.ll_unlogin).getVisibility());
        pager.findViewById(R.id.rl_modify_password).performClick();
        VerifyPhoneByMessageActivity verify = startedActivity(pager, VerifyPhoneByMessageActivity.class);
        // The verify screen arrives prefilled with the logged-in phone.
        assertEquals("13700000001", ((EditText) verify.findViewById(R.id.et_phone)).getText().toString());

        TextView send = (TextView) verify.findViewById(R.id.tv_send);
        send.performClick();
        // A successful code request turns the send button into a 60-second resend countdown; the
        // code itself is then read from the server.
        waitUntil(() -> "重发(60)".equals(send.getText().toString()));
        ((EditText) verify.findViewById(R.id.et_code)).setText(server.smsCode("13700000001"));
        verify.findViewById(R.id.tv_next).performClick();
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        Intent toModify = shadowOf(verify).getNextStartedActivity();
        // Building from the intent the verify screen started passes along the extras
        // ModifyPasswordActivity needs.
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, toModify).setup().get();
        ((EditText) modify.findViewById(R.id.et_password)).setText("newpass1");
        ((EditText) modify.findViewById(R.id.et_ensure_password)).setText("newpass1");
        modify.findViewById(R.id.tv_ensure).performClick();
        waitUntil(modify::isFinishing);
        assertEquals("", SPUtil.getPhonePasswordToken(modify).get(1));  // the password is not kept

        // Handing the modify screen's result back makes the verify screen finish; the pager then
        // shows the logged-out view and the saved token (index 2) is empty.
        shadowOf(verify).receiveResult(toModify, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        assertTrue(verify.isFinishing());
        waitUntil(() -> pager.findViewById(R.id.ll_unlogin).getVisibility() == View.VISIBLE);
        assertEquals("", SPUtil.getPhonePasswordToken(pager).get(2));
        // A direct login request with the new password checks the change on the server; an answer
        // starting with code 0 means success, and the answer itself is the failure message.
        String answer = RequestUtil.postWithParameters(Url.URL_LOGIN,
                KeyValue.createKeyValueList("phone", "13700000001", "password", "newpass1"));
        assertTrue(answer, answer.startsWith("{\"code\":0,"));
    }

    @Test
    public void newPasswordIsCheckedAndARefusedResetRestoresTheButton() throws Exception {
        // Started directly with code "000000", which the server refuses, so the final request
        // fails.
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, new Intent()
                .putExtra("phone", "13700000002").putExtra("code", "000000")).setup().get();
        EditText password = (EditText) modify.findViewById(R.id.et_password);
        EditText again = (EditText) modify.findViewById(R.id.et_ensure_password);
        TextView button = (TextView) modify.findViewById(R.id.tv_ensure);
        // Each row holds the password, the confirmation and the expected toast: both empty, a
        // mismatch, and a value that fails the validity rule; none of them sends a request.
        String[][] cases = {{"", "", "密码不能为空"}, {"newpass1", "newpass2", "两次输入的密码不一样"},
                {"new", "new", modify.getString(R.string.password_is_not_valid)}};
        for (String[] c : cases) {
            password.setText(c[0]);
            again.setText(c[1]);
            button.performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        password.setText("newpass1");
        again.setText("newpass1");
        button.performClick();
        // While the request runs the button reads "正在修改"; after the refusal it goes back to "确认"
        // and the screen stays open.
        assertEquals("正在修改", button.getText().toString());
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("确认", button.getText().toString());
        assertFalse(modify.isFinishing());
    }
}
