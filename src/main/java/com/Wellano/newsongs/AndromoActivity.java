/*
 * Sets up every screen the same way: onCreate asks the subclass for its layout, makes that
 * layout's toolbar the action bar, and once the toolbar is laid out reports the toolbar and window
 * colours to the subclass. Up goes through ParentChecker, which tries the parent class names the
 * subclass lists and takes the first one that is a declared activity of this package other than
 * the screen itself. Subclasses give their layout, flags and analytics names through the abstract
 * methods, and setContentView must build the layout before onCreate looks for the toolbar.
 */
package com.Wellano.newsongs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout, makes the layout's Toolbar the action
 * bar, with Up when a parent screen can be reached, and tells the subclass the toolbar's colour once
 * the toolbar is laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * A colour of -1 means the screen has none of its own.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int windowColor);

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be in place first, because the toolbar is looked up in it on the next
        // line.
        setContentView();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a view of id toolbar, or a subclass that turns the toolbar off, keeps
        // the default action bar and never gets onToolbarSwatchReady.
        if (isToolbarEnabled() && toolbar != null)
        {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);

            // Posting runs the colour read after the current setup pass, once the toolbar is
            // attached and laid out.
            toolbar.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Drawable background = toolbar.getBackground();
                    // A plain colour background gives its own colour, and any other drawable, or
                    // none, falls back to the theme's colorPrimary.
                    int toolbarColor = (background instanceof ColorDrawable)?
                        ((ColorDrawable) background).getColor():
                        ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary);
                    // Only subclasses that handle a custom window colour get the theme's
                    // background colour, and all others get -1.
                    int windowColor = getHandleCustomWindowColor()?
                        ThemeUtils.resolveColor(AndromoActivity.this, android.R.attr.colorBackground):
                        -1;

                    onToolbarSwatchReady(toolbarColor, windowColor);
                }
            });
        }
    }

    /**
     * Sets the action bar's title when there is one, else the activity's own title.
     */
    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu. The base screen has no items of its own, so
     * addOwnItems changes nothing and the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addOwnItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded after the screen has settled. The base loads none.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Up opens the parent screen that ParentChecker found, brought to the front.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item looks for a parent. A null parent, or any other item, goes to the
        // default handling.
        String parent = (item.getItemId() == android.R.id.home)? ParentChecker.findParent(this): null;
        if (parent != null)
        {
            // CLEAR_TOP brings back a parent already in the task by closing the screens above it,
            // and finishing this screen keeps it out of the back stack.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker
    {
        /**
         * True when the screen's parent class names, relative to the package, name another
         * activity of the app. Every theme shows Up the same way, so themeName changes nothing.
         */
        public boolean isReachable(AndromoActivity activity, String themeName)
        {
            return findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity)
        {
            // Names are tried in array order and the first one that resolves wins: with package p
            // and names {"A","B"}, p.A is returned when it is declared, else p.B.
            for (String name : activity.getParentClassNamesArray())
            {
                String className = activity.getPackageName() + "." + name;
                // A screen that lists itself as its own parent is skipped, so Up never restarts
                // the same screen.
                if (className.equals(activity.getClass().getName()))
                    continue;

                try
                {
                    // getActivityInfo throws NameNotFoundException for a class that is not a
                    // declared activity of the app, and the loop then moves on to the next name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not an activity of this app.
                }
            }
            // No listed name resolved, so there is no Up target and the caller does the default
            // handling.
            return null;
        }
    }
}
