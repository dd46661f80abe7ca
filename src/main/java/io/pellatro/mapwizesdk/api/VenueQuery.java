/*
 * Describes a venue filter once and renders it two ways. applyTo adds the set values to a URL as
 * query parameters, and buildWhereClause turns the allowed ones into an SQL-style WHERE clause.
 * Values are fixed when the nested Builder builds the query, and null fields are skipped by both
 * renderings. Only venueIds and organizationId have builder setters, so the other fields reach the
 * query as null.
 */
package io.pellatro.mapwizesdk.api;

import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VenueQuery {

    /**
     * Every field is final, so a query cannot change after it is built.
     */
    private final String venueId;
    private final List<String> venueIds;
    private final String universeId;
    private final Boolean isVisible;
    private final String alias;
    private final String name;
    private final Double floor;
    private final String organizationId;
    private final Double latitudeMin;
    private final Double latitudeMax;
    private final Double longitudeMin;
    private final Double longitudeMax;

    /**
     * Each non-null field becomes one query parameter. venueIds goes out as one comma-joined
     * value, so ["a","b"] gives venueIds=a,b, and an empty list adds nothing. The latitude and
     * longitude bounds are sent here but never appear in buildWhereClause. The same builder is
     * returned so calls can be chained.
     */
    HttpUrl.Builder applyTo(HttpUrl.Builder builder) {
        if(venueId != null) {
            builder.addQueryParameter("venueId", venueId);
        }
        if(venueIds != null && venueIds.size() > 0) {
            StringBuilder venueIdsBuilder = new StringBuilder();
            for(int i = 0; i < venueIds.size(); i++) {
                venueIdsBuilder.append(venueIds.get(i));
                if (i != (venueIds.size()-1) ) {
                    venueIdsBuilder.append(',');
                }
            }
            builder.addQueryParameter("venueIds", venueIdsBuilder.toString());
        }
        if(universeId != null) {
            builder.addQueryParameter("universeId", universeId);
        }
        if(isVisible != null) {
            builder.addQueryParameter("isVisible", toQueryValue(isVisible));
        }
        if(alias != null) {
            builder.addQueryParameter("alias", alias);
        }
        if(name != null) {
            builder.addQueryParameter("name", name);
        }
        if(floor != null) {
            builder.addQueryParameter("floor", floor.toString());
        }
        if(organizationId != null) {
            builder.addQueryParameter("organizationId", organizationId);
        }
        if(latitudeMin != null) {
            builder.addQueryParameter("latitudeMin", latitudeMin.toString());
        }
        if(latitudeMax != null) {
            builder.addQueryParameter("latitudeMax", latitudeMax.toString());
        }
        if(longitudeMin != null) {
            builder.addQueryParameter("longitudeMin", longitudeMin.toString());
        }
        if(longitudeMax != null) {
            builder.addQueryParameter("longitudeMax", longitudeMax.toString());
        }
        return builder;
    }

    private VenueQuery(Builder builder) {
        venueId = builder.venueId;
        venueIds = builder.venueIds;
        universeId = builder.universeId;
        isVisible = builder.isVisible;
        alias = builder.alias;
        name = builder.name;
        floor = builder.floor;
        organizationId = builder.organizationId;
        latitudeMin = builder.latitudeMin;
        latitudeMax = builder.latitudeMax;
        longitudeMin = builder.longitudeMin;
        longitudeMax = builder.longitudeMax;
    }

    /**
     * Returns init unchanged when no condition applies; otherwise it appends the clause with the
     * conditions joined by AND. A field contributes only when it is non-null and its name is in
     * fields. For example, venueId x and universeId u, with both names allowed, give init followed
     * by WHERE venueId = "x" AND universeId = "u".
     */
    String buildWhereClause(String init, String[] fields){
        List<String> authorizedFieldList = Arrays.asList(fields);

        String whereClause = " WHERE ";
        // Tells each later condition whether to put AND first, and decides at the end whether the
        // clause is used at all.
        boolean whereClauseEmpty = true;

        // Text values go in double quotes, with any embedded " doubled through escapeQuotes.
        if(this.venueId != null && authorizedFieldList.contains("venueId")) {
            whereClause += "venueId = \"" + escapeQuotes(venueId, '"') + "\" ";
            whereClauseEmpty = false;
        }
        // Applies when the list is non-empty and fields names venueId. Values are single-quoted
        // with ' doubled, e.g. ('a','b').
        if(this.venueIds != null && venueIds.size() > 0 && authorizedFieldList.contains("venueId")) {
            if(!whereClauseEmpty) whereClause += "AND ";
            whereClauseEmpty = false;

            StringBuilder venueIdsBuilder = new StringBuilder("venueId");
            venueIdsBuilder.append(" IN (");
            for(int i = 0; i < venueIds.size(); i++) {
                venueIdsBuilder.append("'");
                venueIdsBuilder.append(escapeQuotes(venueIds.get(i), '\''));
                venueIdsBuilder.append("'");
                if (i != (venueIds.size()-1) ) {
                    venueIdsBuilder.append(',');
                }
            }
            venueIdsBuilder.append(')');
            whereClause += venueIdsBuilder.toString();
        }
        if(this.universeId != null && authorizedFieldList.contains("universeId")) {
            if(!whereClauseEmpty) whereClause += "AND ";
            whereClauseEmpty = false;
            whereClause += "universeId = \"" + escapeQuotes(universeId, '"') + "\" ";
        }
        // isVisible and floor are written as their plain toString text inside the quotes, with no
        // escaping.
        if(this.isVisible != null && authorizedFieldList.contains("isVisible")) {
            if(!whereClauseEmpty) whereClause += "AND ";
            whereClauseEmpty = false;
            whereClause += "isVisible = \"" + isVisible + "\" ";
        }
        if(this.alias != null && authorizedFieldList.contains("alias")) {
            if(!whereClauseEmpty) whereClause += "AND ";
            whereClauseEmpty = false;
            whereClause += "alias = \"" + escapeQuotes(alias, '"') + "\" ";
        }
        if(this.name != null && authorizedFieldList.contains("name")) {
            if(!whereClauseEmpty) whereClause += "AND ";
            whereClauseEmpty = false;
            whereClause += "name = \"" + escapeQuotes(name, '"') + "\" ";
        }
        if(this.floor != null && authorizedFieldList.contains("floor")) {
            if(!whereClauseEmpty) whereClause += "AND ";
            whereClauseEmpty = false;
            whereClause += "floor = \"" + floor + "\" ";
        }
        if(this.organizationId != null && authorizedFieldList.contains("organizationId")) {
            if(!whereClauseEmpty) whereClause += "AND ";
            whereClauseEmpty = false;
            whereClause += "organizationId = \"" + escapeQuotes(organizationId, '"') + "\" ";
        }
        return init + (whereClauseEmpty ? "" : whereClause);
    }

    // Doubles the quote character so a value cannot close its quoted literal
    private static String escapeQuotes(String value, char quote) {
        // A null value comes back as null instead of failing. For example, O'Neil with quote '
        // becomes O''Neil.
        if (value == null) {
            return null;
        }
        String quoteText = String.valueOf(quote);
        return value.replace(quoteText, quoteText + quoteText);
    }

    /**
     * Gives the literal text true or false for the isVisible parameter.
     */
    private String toQueryValue(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * Builder to configure VenueQuery.
     *
     */
    public static class Builder {
        private String venueId;
        /**
         * Starts as an empty list, so a query built without calling venueIds adds neither a
         * venueIds parameter nor an IN condition. A null list is also skipped, because both
         * renderings check for null.
         */
        private List<String> venueIds = new ArrayList<>();
        private String universeId;
        private Boolean isVisible;
        private String alias;
        private String name;
        private Double floor;
        private String organizationId;
        private Double latitudeMin;
        private Double latitudeMax;
        private Double longitudeMin;
        private Double longitudeMax;

        /**
         * The list is stored by reference here and again in VenueQuery, so later changes to the
         * caller's list show up in the built query.
         */
        public Builder venueIds(List<String> venueIds) {
            this.venueIds = venueIds;
            return this;
        }

        public Builder organizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }


        /**
         * Each call creates a new query from the builder's current values, so one builder can
         * produce several queries.
         */
        public VenueQuery build() {
            return new VenueQuery(this);
        }
    }

}
