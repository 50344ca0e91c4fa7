/*
 * Rates a charging session and can name an issue with it, identified either by a token
 * authorization ID or by a transaction ID.
 */
package com.alvonix.api.request;

public class SessionRating {
    public int transactionId;
    public int tokenAuthId;
    public int rating;
    public int ratingIssueId;
    public String ratingIssueTypeReason;

    /**
     * Whichever ID is not supplied is set to -1; this form sets transactionId to -1.
     */
    public SessionRating(int rating, int ratingIssueId, String ratingIssueTypeReason, int tokenAuthId) {
        transactionId = -1;
        this.rating = rating;
        this.tokenAuthId = tokenAuthId;
        this.ratingIssueId = ratingIssueId;
        this.ratingIssueTypeReason = ratingIssueTypeReason;
    }

    /**
     * Here tokenAuthId is -1; the two constructors are told apart by where the String parameter
     * sits.
     */
    public SessionRating(int rating, int transId, int ratingIssueId, String ratingIssueTypeReason) {
        tokenAuthId = -1;
        this.rating = rating;
        transactionId = transId;
        this.ratingIssueId = ratingIssueId;
        this.ratingIssueTypeReason = ratingIssueTypeReason;
    }
}
