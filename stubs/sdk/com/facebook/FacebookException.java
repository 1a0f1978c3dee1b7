/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookException. The stand-in sign-in does not
 * fail, so none is thrown; the type is here for FacebookCallback's signature.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
