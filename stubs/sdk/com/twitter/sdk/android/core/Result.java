/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Result (Twitter Kit is discontinued):
 * the data a stand-in call answers with.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
