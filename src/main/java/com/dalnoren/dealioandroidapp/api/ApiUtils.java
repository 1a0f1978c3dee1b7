package com.dalnoren.dealioandroidapp.api;

import okhttp3.OkHttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ApiUtils {
    /**
     * Creates a default HTTP client with 30 seconds timeouts.
     */
    public static OkHttpClient createHttpClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);

        builder.retryOnConnectionFailure(false);
        builder.cache(null);
        return builder.build();
    }

    /**
     * Constructs a 16-character short token.
     */
    public static String getShortToken() {
        return (String.valueOf(Math.PI) + String.valueOf(Math.E)).substring(0, 16);
    }

    /**
     * Returns the current UTC date-time in the format: yyyy-MM-dd HH:mm
     */
    public static String getUtcTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Returns the time elapsed since the given timestamp, in milliseconds.
     */
    public static String getElapsedTime(long startTime) {
        return String.valueOf(System.currentTimeMillis() - startTime) + " ms";
    }

    /**
     * Returns the corresponding login type (as a String) for a given numeric login type.
     */
    public static String getLoginTypeName(String loginType) {
        if (loginType.equalsIgnoreCase("4"))
            return "LOYALTY";
        else if (loginType.equalsIgnoreCase("5"))
            return "EARN";
        else if (loginType.equalsIgnoreCase("6"))
            return "WIN";
        return "";
    }
}
