/*
 * One Robolectric test drives the real launch. It resolves the package's launch intent, builds the
 * activity and calls host.settle(). It then lays out the window before printing the shown titles
 * and saving a screenshot.
 */
package com.Wellano.newsongs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host here: `mvn -q test -Dtest=AppLauncher`. It opens the launcher
 * activity, runs the services it starts, prints the titles the list shows and writes a screenshot
 * to target/screenshot.png. Start the stubs/ media server first, so the remote entries load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
    @Test
    public void start() throws Exception
    {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup runs create, start, postCreate, resume and visible, so the list exists before
        // settle.
        Audio541217 activity = Robolectric.buildActivity(Audio541217.class, launch).setup().get();
        host.settle();

        // The decor view is measured and laid out at its own size by hand, so the rows have
        // positions and sizes before they are read and drawn.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        System.out.println("Track list:");
        // Only rows the RecyclerView has created are its children, so titles that do not fit on
        // the 720dp-high screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText());

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
