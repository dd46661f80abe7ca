/*
 * Plain holder for an issue reported about a venue or place, filled once through the constructor
 * and read through getters. With no setters, no field changes after construction. toString prints
 * every field on one line and labels the id as _id.
 */
package io.pellatro.mapwizesdk.api;

public class Issue {

    private String id;
    private String venueId;
    private final String owner;
    private String placeId;
    private String reporterEmail;
    /**
     * The defaults of 1 are replaced on every construction, because the only constructor assigns
     * status and priority from its arguments.
     */
    private int status = 1;
    private int priority = 1;
    private String summary;
    private String description;
    private String issueTypeId;

    /**
     * Values are stored as given with no checks, so null ids or any status and priority numbers
     * pass through unchanged.
     */
    public Issue(String id, String venueId, String owner, String placeId, String reporterEmail, int status, int priority, String summary, String description, String issueTypeId){
       this.id = id;
       this.venueId = venueId;
       this.owner = owner;
       this.placeId = placeId;
       this.reporterEmail = reporterEmail;
       this.status = status;
       this.priority = priority;
       this.summary = summary;
       this.description = description;
       this.issueTypeId = issueTypeId;
    }

    public int getPriority() {
        return priority;
    }

    public String getId() {
        return id;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public String getOwner() {
        return owner;
    }



    public String getPlaceId() {
        return placeId;
    }

    public String getReporterEmail() {
        return reporterEmail;
    }

    public String getSummary() {
        return summary;
    }

    public String getVenueId() {
        return venueId;
    }

    @Override
    public String toString() {
        return "Issue{" +
                "owner='" + owner + '\'' +
                ", _id='" + id + '\'' +
                ", venueId='" + venueId + '\'' +
                ", placeId='" + placeId + '\'' +
                ", reporerEmail='" + reporterEmail + '\'' +
                ", status=" + status +
                ", priority=" + priority +
                ", summary='" + summary + '\'' +
                ", description='" + description + '\'' +
                ", issueTypeId='" + issueTypeId + '\'' +
                '}';
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }
}
