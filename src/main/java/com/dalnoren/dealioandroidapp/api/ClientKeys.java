/*
 * Holds three public static, non-final strings named primaryKey, secondaryKey and tertiaryKey,
 * readable and reassignable from any code.
 */
package com.dalnoren.dealioandroidapp.api;

public class ClientKeys {

    public static String primaryKey =
            "NVUxdXVkZXVlSmU5dVV1ZT/nJ1ACThX7pvH5L2bbviY=";

    public static String secondaryKey =
            "dUJ1VWRwZDViZHVKQmU1MWGr2+Ma345tst/9NEBkm4o=";

    public static String tertiaryKey =
            "ZGpwSlVkZGJmZHN1cGRkNXGQ2qyhON5v1H36MkIR40s=";

}
