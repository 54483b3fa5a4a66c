// Stand-in for the Facebook SDK's FacebookCallback (a sign-in service that can't be had here):
// the outcome of a sign-in, called on the main thread.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
