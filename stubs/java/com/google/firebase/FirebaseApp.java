// Stand-in for Firebase's com.google.firebase.FirebaseApp: there is no Firebase project here;
// the one default app exists from the first call on.
package com.google.firebase;

public class FirebaseApp {

    private static FirebaseApp sDefaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp getInstance() {
        // Created on demand, where Firebase throws unless the default app was initialized.
        if (sDefaultApp == null) {
            sDefaultApp = new FirebaseApp();
        }
        return sDefaultApp;
    }
}
