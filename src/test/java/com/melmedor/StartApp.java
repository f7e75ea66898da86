package com.melmedor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmedor.melmedor.MainActivity;
import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in server. MainActivity forwards
 * to MainPagerActivity, whose pages load from the server; the online course tab is opened, the texts
 * the screen shows are printed and a screenshot is saved to target/screenshot.png where Robolectric's
 * native graphics has a library for this machine (nativeruntime-dist-compat holds one for Linux on
 * x86_64 only); elsewhere the start runs in the default graphics mode and only prints the texts. The
 * default test run leaves this class out (README: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false).
 */
@RunWith(StartApp.Runner.class)
public class StartApp extends AppTestSupport {

    /** Robolectric's runner, asking for the native graphics mode only where its library is found. */
    public static class Runner extends RobolectricTestRunner {
        static {
            String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
            if (Runner.class.getClassLoader().getResource("native/linux/" + arch + "/librobolectric-nativeruntime.so") != null)
                System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        MainPagerActivity pager = startedActivity(main, MainPagerActivity.class);
        pager.findViewById(R.id.rl_class_online).performClick();
        RecyclerView courses = (RecyclerView) pager.findViewById(R.id.rv_courses);
        waitUntil(() -> courses.getChildCount() > 1);
        Thread.sleep(1000);
        waitUntil(() -> true);

        View root = pager.getWindow().getDecorView();
        printTexts(root);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("no screenshot: Robolectric's native graphics has no library for this machine");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
