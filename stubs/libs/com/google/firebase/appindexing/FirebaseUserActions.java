// Stand-in for Firebase App Indexing, which no registry here serves: user actions are written to
// the log and indexed nowhere.
package com.google.firebase.appindexing;

import android.content.Context;
import android.util.Log;

public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    public static FirebaseUserActions getInstance(Context context) {
        return instance;
    }

    /**
     * Returns nothing here, where Firebase returns a Task to await.
     */
    public void end(Action action) {
        Log.d("FirebaseUserActions", "end " + action.name + " " + action.url);
    }
}
