/*
 * Holds three public static, non-final strings named appKey, appSecret and appSalt, which any code
 * can read or reassign.
 */
package com.dalnoren.dealioandroidapp.api;

public class AppSecrets {

    public static String appKey = "edsOjd1Ruws5b2Vu";

    public static String appSecret =
            "ZnBwYjk5ZHUxVWZzYmIxZfWfEXDRDXtUjDahjH3PvAM=";

    public static String appSalt =
            "dWI5dXVqdXVKamZVMXVqcGdp06lO93jIRuhST9X+teA=";
}
