package com.melmedor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.melmedor.melmedor.MainActivity;
import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.model.KeyValue;
import com.melmedor.model.LoginData;
import com.melmedor.model.ResponseModel;
import com.melmedor.request.RequestUtil;
import com.melmedor.request.Url;
import com.melmedor.stubserver.StandInServer;
import com.melmedor.user.MelmedorUser;
import com.melmedor.util.GsonUtil;
import com.melmedor.util.SPUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start share: the stand-in server, a logged-out user and a fresh broadcast
 * manager for every test, and waiting for the worker threads while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static StandInServer server;

    @Before
    public void startApp() throws Exception {
        server = StandInServer.start();
        server.reset();
        MelmedorUser.getInstance().logOut();
        // the manager keeps its receivers in one static instance, which would outlive the test
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.stop();
    }

    /** Runs the main looper, letting time pass, until the condition holds or ten seconds went by. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** Builds and shows the activity that the given one started last, after checking its class. */
    protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app as a user does: MainActivity forwards to MainPagerActivity, which is built and shown. */
    protected static MainPagerActivity startPager() {
        return startedActivity(Robolectric.buildActivity(MainActivity.class).setup().get(), MainPagerActivity.class);
    }

    /** The intents broadcast locally with this action from now on. */
    protected static List<Intent> listen(String action) {
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /** Enrols the logged-in user in the course on the server. */
    protected static void enroll(int cid) {
        RequestUtil.postWithParameters(Url.URL_ENROLL, KeyValue.createKeyValueList("cid", "" + cid));
    }

    /** Signs a user up on the server with password pass123 and the given extra fields. */
    protected static void signUp(String phone, String... fields) {
        RequestUtil.getWithUrlData(Url.URL_GET_MESSAGE_CODE, Collections.singletonList(phone));
        KeyValue.KVListBuilder form = new KeyValue.KVListBuilder().add("phone", phone).add("password", "pass123")
                .add("code", server.smsCode(phone)).add("name", "张三");
        for (int i = 0; i < fields.length; i += 2)
            form.add(fields[i], fields[i + 1]);
        RequestUtil.postWithParameters(Url.URL_REGISTER, form.build());
    }

    /** Signs a user up on the server and logs the app in as that user, as LoginActivity does. */
    protected static LoginData logIn(String phone) {
        signUp(phone);
        String answer = RequestUtil.postWithParameters(Url.URL_LOGIN,
                KeyValue.createKeyValueList("phone", phone, "password", "pass123"));
        ResponseModel<LoginData> login = GsonUtil.getResponseModel(answer,
                new TypeToken<ResponseModel<LoginData>>() {}.getType());
        SPUtil.savePhonePasswordToken(RuntimeEnvironment.getApplication(), phone, "", login.data.access_token);
        MelmedorUser.getInstance().initFromLogin(login.data);
        return login.data;
    }
}
