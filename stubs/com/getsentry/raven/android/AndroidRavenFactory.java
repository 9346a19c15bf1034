// Stand-in for raven-android's AndroidRavenFactory, which no reachable registry serves: raven's
// DefaultRavenFactory, created with the app's context.
package com.getsentry.raven.android;

import android.content.Context;

import com.getsentry.raven.DefaultRavenFactory;

public class AndroidRavenFactory extends DefaultRavenFactory {
    /** The default factory needs nothing of the context. */
    public AndroidRavenFactory(Context context) {
    }
}
