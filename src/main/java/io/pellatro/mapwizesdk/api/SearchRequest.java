/*
 * Holds the filters of a search: query text, one venue id or a list of venue ids, organization id,
 * universe id and the object classes to return. Instances are built only through
 * SearchRequestBuilder, since the constructor is private. toJSONObject turns them into the request
 * body, adding a key only for each field that is not null.
 */
package io.pellatro.mapwizesdk.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest {
    private String query;
    private String venueId;
    private List<String> venueIds;
    private String organizationId;
    private String universeId;
    private String[] objectClass;

    /**
     * Get the organization ID
     * @return The organization ID or null if none
     */
    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * Get the query
     * @return The query
     */
    public String getQuery() {
        return query;
    }

    /**
     * Get the universe ID
     * @return The universe ID or null if none
     */
    public String getUniverseId() {
        return universeId;
    }

    /**
     * Get the venue ID.
     * @return The venue ID or null if none
     */
    public String getVenueId() {
        return venueId;
    }

    /**
     * Takes the builder's values as they are when build is called; the venueIds list and
     * objectClass array are shared by reference with the builder.
     */
    private SearchRequest(SearchRequestBuilder builder) {
        this.query = builder.query;
        this.venueId = builder.venueId;
        this.venueIds = builder.venueIds;
        this.organizationId = builder.organizationId;
        this.universeId = builder.universeId;
        this.objectClass = builder.objectClass;
    }

    /**
     * Get object class.
     * @return The object classes.
     */
    public String[] getObjectClass() {
        return objectClass;
    }

    JSONObject toJSONObject() {
        try {
            JSONObject object = new JSONObject();
            if (this.query != null)
                object.put("query", this.query);

            if (this.venueId != null)
                object.put("venueId", this.venueId);

            // Sends the venue ids as one comma-separated string rather than a JSON array, e.g.
            // [v1, v2, v3] becomes "v1,v2,v3"; an empty list gives the empty string.
            if (this.venueIds != null) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < this.venueIds.size(); i++) {
                    builder.append(this.venueIds.get(i));
                    if (i != this.venueIds.size() - 1) {
                        builder.append(',');
                    }
                }
                object.put("venueIds", builder.toString());
            }

            if (this.organizationId != null)
                object.put("organizationId", this.organizationId);

            if (this.universeId != null)
                object.put("universeId", this.universeId);

            // Unlike venueIds, object classes go out as a JSON array.
            if (this.objectClass != null)
                object.put("objectClass", new JSONArray(this.objectClass));
            return object;
        } catch (JSONException e) {
            // Should never occur
            return new JSONObject();
        }
    }

    /**
     * A SearchRequestBuilder to build the search request.
     */
    public static class SearchRequestBuilder {
        /**
         * Defaults to the empty string, so a request built without setQuery still sends a query
         * key.
         */
        private String query = "";
        private String venueId = null;
        private List<String> venueIds = null;
        private String organizationId = null;
        private String universeId = null;
        /**
         * By default results cover venues, placelists and places; setObjectClass replaces the
         * whole array.
         */
        private String[]objectClass = new String[]{"venue", "placelist", "place"};

        public SearchRequestBuilder setQuery(String query) {
            this.query = query;
            return this;
        }

        public SearchRequestBuilder setUniverseId(String universeId) {
            this.universeId = universeId;
            return this;
        }

        public SearchRequestBuilder setVenueId(String venueId) {
            this.venueId = venueId;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(this);
        }

        public SearchRequestBuilder setVenueIds(List<String> venueIds) {
            // Copies the list, so changing the caller's list afterwards does not alter the
            // builder; passing null throws NullPointerException from the ArrayList constructor.
            this.venueIds = new ArrayList<> (venueIds);
            return this;
        }

        public SearchRequestBuilder setOrganizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public SearchRequestBuilder setObjectClass(String[]objectClass) {
            this.objectClass = objectClass;
            return this;
        }
    }

}
