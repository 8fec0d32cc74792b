// Stand-in for Firebase Auth (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

/** A signed-in user; here always an anonymous one. */
public class FirebaseUser {
    FirebaseUser() {
    }
}
