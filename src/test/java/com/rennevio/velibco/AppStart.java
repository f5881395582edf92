/*
 * Runs the real GlobalActivity under Robolectric against JcdecauxStub, then prints and saves what
 * it shows. TestSupport.start must come before the activity is built, so jcdecaux.url is already
 * set when onCreate launches its request. The test waits for loading to end, lays out the window
 * at a fixed pixel size, prints the menu titles and each row's texts, draws the window into a
 * bitmap saved as a PNG, and stops the server.
 */
package com.rennevio.velibco;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.view.GlobalActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** The start command (mvn -q test -Dtest=AppStart): the app against the stand-in, its screen printed and saved to target/appstart.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        TestSupport.start();
        GlobalActivity activity = Robolectric.buildActivity(GlobalActivity.class).setup().get();
        // Polls isLoading while running the main looper, so the list's broadcasts are delivered
        // before the window is measured.
        TestSupport.await(() -> !DataManager.isLoading);
        View root = activity.getWindow().getDecorView();
        // 720×1280 pixels is the configured 360×640 dp at xhdpi's factor of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // layout must follow measure before draw, or the views have no size.
        root.layout(0, 0, 720, 1280);

        Menu menu = new RoboMenu(activity);
        // Calls onCreateOptionsMenu directly on a RoboMenu to collect the titles the activity
        // adds.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            System.out.println("[menu] " + menu.getItem(i).getTitle());
        }
        print(root, new StringBuilder());

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/appstart.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/appstart.png");
        TestSupport.stop();
    }

    /** Prints each row's texts on one line. */
    private static void print(View view, StringBuilder line)
    {
        // Empty texts are skipped, so blank views add no separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            line.append(((TextView) view).getText()).append("   ");
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            // A group whose first child is a TextView is treated as a row and gets its own
            // builder; other groups pass the parent's builder on, so texts in nested groups join
            // the enclosing row.
            boolean row = group.getChildCount() > 0 && group.getChildAt(0) instanceof TextView;
            StringBuilder own = row ? new StringBuilder() : line;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                print(group.getChildAt(i), own);
            }
            if (row && own.length() > 0)
            {
                // trim drops the trailing three-space separator.
                System.out.println(own.toString().trim());
            }
        }
    }
}
