/*
 * Holds three public static, non-final strings named primaryKey, secondaryKey and tertiaryKey,
 * readable and reassignable from any code.
 */
package com.dalnoren.dealioandroidapp.api;

public class ServerKeys {

    public static String primaryKey =
            "cHViOWR1OTlic0pldXV1dX4Nfs5JpGlU2OcdCMW/tE8=";

    public static String secondaryKey =
            "dTkxOXBwc2VKZkJmQmpzatRCyN1JGDFhjquAHokF9uI=";

    public static String tertiaryKey =
            "VTlkVWpzamZwYmRiakJKcM/UFei6r2c2p8IZUEYRX24=";
}
