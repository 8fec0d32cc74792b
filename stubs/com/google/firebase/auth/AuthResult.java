// Stand-in for Firebase Auth (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

/** The outcome of a successful sign-in. */
public interface AuthResult {
}
