/*
 * Stand-in for the Branch SDK's io.branch.referral.util.LinkProperties: keeps the control
 * parameters, in the order given, that BranchUniversalObject.generateShortUrl puts in the link.
 */
package io.branch.referral.util;

import java.util.LinkedHashMap;

public class LinkProperties {

    private final LinkedHashMap<String, String> controlParams = new LinkedHashMap<>();

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public LinkedHashMap<String, String> getControlParams() {
        return controlParams;
    }
}
