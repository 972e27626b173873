/*
 * Runs a caller's action on the handler of the thread that built the timer, every 500 ms. task
 * runs the action first and then reschedules itself only while running is set, so clearing running
 * ends the loop after the current run.
 */
package com.Wellano.newsongs;

import android.os.Handler;

/**
 * Runs an action every interval while running is set. The owner posts task to start it and
 * removes it to stop; task posts itself again after each run.
 */
final class BlinkTimer
{
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable action)
    {
        task = new Runnable()
        {
            @Override
            public final void run()
            {
                action.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
