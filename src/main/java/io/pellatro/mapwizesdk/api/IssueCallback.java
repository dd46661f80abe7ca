/*
 * Reports how an issue request ended: failed, created or rejected.
 */
package io.pellatro.mapwizesdk.api;

public interface IssueCallback {

    void onRequestFailed(Throwable throwable);

    void onIssueCreated(Issue issue);

    void onIssueRejected(ApiError error);

}
