package com.melmedor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmedor.melmedor.MainPagerActivity;
import com.melmedor.melmedor.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in server. MainActivity forwards
 * to MainPagerActivity, whose pages load from the server; the online course tab is opened, the texts
 * the screen shows are printed and a screenshot is saved to target/screenshot.png. The default test run
 * leaves this class out (README: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        MainPagerActivity pager = startPager();
        pager.findViewById(R.id.rl_class_online).performClick();
        RecyclerView courses = (RecyclerView) pager.findViewById(R.id.rv_courses);
        waitUntil(() -> courses.getChildCount() > 1);
        Thread.sleep(1000);
        waitUntil(() -> true);

        View root = pager.getWindow().getDecorView();
        printTexts(root);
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
