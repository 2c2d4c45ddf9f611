/*
 * Logs an uncaught exception with its stack trace, tagged with the package name, then passes it to
 * the handler that was the default when this object was built.
 */
package com.melbelix.pro;

import android.content.Context;
import android.util.Log;

/**
 * Records an uncaught exception (its stack trace to the log) and hands it on to the handler that
 * was in place before, so the process still ends as Android ends it.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String mTag;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public ExceptionHandler(Context context) {
        // The package name is the log tag, so these entries can be filtered by app.
        mTag = context.getPackageName();
        // Read once here, so whichever handler is the default at construction becomes the next in
        // the chain.
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(mTag, "Uncaught exception in thread " + thread.getName(), ex);
        // With no earlier handler, the exception is only logged.
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
