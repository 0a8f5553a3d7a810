// Stand-in for Firebase App Indexing, which no registry here serves: a user action's name and url.
package com.google.firebase.appindexing;

public class Action {
    public final String name;
    public final String url;

    public Action(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
