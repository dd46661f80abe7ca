/*
 * Analytics service client told of each site visit with enter and exit times.
 */
package com.telmeno.naosdk.api;

/**
 * Client of the analytics engine: told of each visit of a site once the user has left it.
 */
public abstract class INAOAnalyticsClient extends INAOServiceClient {
    public abstract void onSiteVisit(String siteName, long enterTime, long exitTime);
}
