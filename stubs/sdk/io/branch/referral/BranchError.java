/*
 * Stand-in for the Branch SDK's io.branch.referral.BranchError. The stand-in's sessions and links
 * never fail, so no error is ever made; the type is here for the callbacks' signatures.
 */
package io.branch.referral;

public class BranchError {

    private BranchError() {
    }
}
