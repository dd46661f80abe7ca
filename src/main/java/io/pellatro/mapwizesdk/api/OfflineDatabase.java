package io.pellatro.mapwizesdk.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OfflineDatabase provide a way to store data locally with a Sqlite database
 * The stored data can be used when offline
 */

class OfflineDatabase {

    private Context context;
    private PellatroDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    static {
        new OfflineDatabase();
    }

    /**
     *  Open a connection to the database
     * @param context Activity context, needed to open the DB and read the direction graph file
     */
    void open(Context context) {

        // Only the first call opens the database. Later calls, even with another context, keep the
        // first context, which is also used for the graph files.
        if (dbHelper == null) {
            this.context = context;
            dbHelper = new PellatroDatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Insert a venue in the database
     * @param venueJson Json of the venue
     * @throws JSONException
     */
    void insertVenue(JSONObject venueJson) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("venueId", venueJson.getString("_id"));
        values.put("name", venueJson.getString("name"));
        values.put("alias", venueJson.getString("alias"));
        values.put("organizationId", venueJson.getString("owner"));
        // search falls back to an empty string when absent. The other fields use getString and
        // throw JSONException when missing, in which case nothing is written.
        values.put("search", venueJson.optString("search", ""));
        values.put("object", venueJson.toString());

        // With CONFLICT_REPLACE, a row that collides with an existing one under the table's unique
        // constraints replaces it. Inserting the same data again therefore updates it rather than
        // failing. The same applies to every insert in this class.
        database.insertWithOnConflict("venues", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert a place in the database
     *
     * @param venueId       Id of the venue
     * @param universeId    Id of the universe
     * @param placeJson     Json of the place
     * @throws JSONException
     */
    void insertPlace(String venueId, String universeId, JSONObject placeJson) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("placeId", placeJson.getString("_id"));
        values.put("venueId", venueId);
        values.put("universeId", universeId);
        values.put("name", placeJson.getString("name"));
        values.put("alias", placeJson.getString("alias"));
        // isVisible is required and throws JSONException when missing. The fields read with opt*
        // fall back instead: floor to NaN, isSearchable to false, owner to an empty string.
        values.put("isVisible", placeJson.getBoolean("isVisible"));
        values.put("floor", placeJson.optDouble("floor"));
        // A place stored with isSearchable false is never returned by searchPlaces, which keeps
        // only rows with isSearchable = 1.
        values.put("isSearchable", placeJson.optBoolean("isSearchable"));
        values.put("organizationId", placeJson.optString("owner"));
        values.put("search", placeJson.getString("search"));
        values.put("object", placeJson.toString());

        database.insertWithOnConflict("places", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert a list of places in the database within a single transaction
     * @param venueId       Id of the venue
     * @param universeId    Id of the universe
     * @param placesJson    Json array of the places
     */
    void insertPlaces(String venueId, String universeId, JSONArray placesJson) {
        // One transaction for the whole array, so all the inserts are committed together. An entry
        // that fails to parse is logged and skipped, and the rest are still committed.
        database.beginTransaction();
        for (int i = 0; i < placesJson.length(); i++) {
            try {
                insertPlace(venueId, universeId, placesJson.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     *  Insert a universe in the database
     * @param universeJson Json of the universe
     * @throws JSONException
     */
    void insertUniverse(JSONObject universeJson) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("universeId", universeJson.getString("_id"));
        values.put("name", universeJson.getString("name"));
        values.put("object", universeJson.toString());

        database.insertWithOnConflict("universes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     *  Insert a connector place in the database
     * @param venueId             Id of the venue
     * @param universeId          Id of the universe
     * @param connectorPlaceJson  Json of the connector place
     * @throws JSONException
     */
    void insertConnectorPlace(String venueId, String universeId, JSONObject connectorPlaceJson) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("connectorPlaceId", connectorPlaceJson.getString("_id"));
        values.put("venueId", venueId);
        values.put("universeId", universeId);
        values.put("object", connectorPlaceJson.toString());

        database.insertWithOnConflict("connector_places", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert a placelist in the database
     * @param venueId       Id of the venue
     * @param universeId    Id of the universe
     * @param placelistJson Json of the placelist
     * @throws JSONException
     */
    void insertPlacelist(String venueId, String universeId, JSONObject placelistJson) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("placelistId", placelistJson.getString("_id"));
        values.put("venueId", venueId);
        values.put("universeId", universeId);
        values.put("alias", placelistJson.getString("alias"));
        values.put("name", placelistJson.getString("name"));
        values.put("isSearchable", placelistJson.optBoolean("isSearchable"));
        values.put("organizationId", placelistJson.optString("owner"));
        values.put("search", placelistJson.getString("search"));
        values.put("object", placelistJson.toString());

        database.insertWithOnConflict("placelists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     *  Insert a layer in the database
     * @param venueId       Id of the venue
     * @param universeId    Id of the universe
     * @param layerJson     Json of the layer
     * @throws JSONException
     */
    void insertLayer(String venueId, String universeId, JSONObject layerJson) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("layerId", layerJson.getString("_id"));
        values.put("name", layerJson.getString("name"));
        values.put("alias", layerJson.getString("name"));
        values.put("venueId", venueId);
        values.put("universeId", universeId);
        values.put("object", layerJson.toString());

        database.insertWithOnConflict("layers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     *  Insert a stylesheet in the database
     * @param venueId       Id of the venue
     * @param stylesheetJson Json of the stylesheet
     */
    void insertStylesheet(String venueId, JSONObject stylesheetJson) {
        ContentValues values = new ContentValues();
        // A stylesheet without "_id" is stored with an empty id.
        values.put("stylesheetId", stylesheetJson.optString("_id"));
        values.put("venueId", venueId);
        values.put("object", stylesheetJson.toString());

        database.insertWithOnConflict("stylesheets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores the venue metadata as one row and each main-content entry as its own venue_content
     * row. The metadata must carry a "venue" object, since its "_id" is read without a null check.
     * Every entry of mainContent must be a JSON object.
     */
    void insertVenueMetadata(JSONObject metadata, JSONArray mainContent) {
        ContentValues values = new ContentValues();
        values.put("venueId", metadata.optJSONObject("venue").optString("_id"));
        values.put("object", metadata.toString());


        database.insertWithOnConflict("venue_metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        for (int i = 0; i < mainContent.length(); i++) {
            ContentValues values2 = new ContentValues();
            JSONObject mainContentObject = mainContent.optJSONObject(i);
            values2.put("venueId", mainContentObject.optString("venueId"));
            values2.put("universeId", mainContentObject.optString("universeId"));
            // Stored as a double so it can be compared with the Double floor used in
            // getVenueContent. optDouble gives NaN when floorNumber is missing.
            values2.put("floor", mainContentObject.optDouble("floorNumber"));
            values2.put("object", mainContentObject.toString());
            database.insertWithOnConflict("venue_content", null, values2, SQLiteDatabase.CONFLICT_REPLACE);
        }


    }

    /**
     * Insert all venue data. This is used for the offline downloads
     * @param offlineRegion The region corresponding to the venue data
     * @param venueBundle   Json containing all the venue data
     * @param shouldDownloadGraph Whether the direction graph of the bundle is written to storage
     * @throws JSONException
     */
    void insertVenueBundle(DownloadRegion offlineRegion, JSONObject venueBundle, boolean shouldDownloadGraph) throws JSONException {
        // Every required part of the bundle is read before anything is written. A missing key
        // throws JSONException before any row is inserted, so a malformed bundle leaves the
        // database untouched.
        JSONObject venueJson = venueBundle.getJSONObject("venue");
        JSONArray layersJson = venueBundle.getJSONArray("layers");
        JSONArray connectorPlacesJson = venueBundle.getJSONArray("connectorPlaces");
        JSONObject universeJson = venueBundle.getJSONObject("universe");
        JSONArray accessibleUniversesJson = venueBundle.getJSONArray("accessibleUniverses");
        JSONArray placelistsJson = venueBundle.getJSONArray("placeLists");
        JSONArray mainFromsJson = venueBundle.getJSONArray("mainFroms");
        JSONArray mainSearchesJson = venueBundle.getJSONArray("mainSearches");
        JSONArray stylesheetsJson = venueBundle.getJSONArray("stylesheets");


        // The venue and main universe are inserted outside any try block. A failure here
        // propagates to the caller, while failures on individual list items below are only logged
        // and skipped.
        insertVenue(venueJson);
        insertUniverse(universeJson);

        String venueId = venueJson.getString("_id");
        String universeId = universeJson.getString("_id");

        if(shouldDownloadGraph && venueBundle.has("directionsGraph")) {
            JSONObject graph = venueBundle.getJSONObject("directionsGraph");
            writeDirectionGraphFile(venueId, graph);
        }

        insertMainFroms(venueId, mainFromsJson);
        insertMainSearches(venueId, mainSearchesJson);
        insertStylesheets(venueId, stylesheetsJson);
        insertAccessibleUniverses(venueId, accessibleUniversesJson);

        // Each accessible universe is also stored as its own universes row, so that getUniverse
        // can resolve it by id later. This is in addition to the whole list kept in
        // accessible_universes.
        for (int i = 0; i < accessibleUniversesJson.length(); i++) {
            try {
                insertUniverse(accessibleUniversesJson.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < placelistsJson.length(); i++) {
            try {
                insertPlacelist(venueId, universeId, placelistsJson.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < layersJson.length(); i++) {
            try {
                JSONObject layerJson = layersJson.getJSONObject(i);
                // The region's zooms fill in only where the layer has none of its own. This
                // changes the JSONObject inside the bundle itself before it is stored.
                layerJson.put("tilesMaxZoom", layerJson.optInt("tilesMaxZoom", offlineRegion.getMaxZoom()));
                layerJson.put("tilesMinZoom", layerJson.optInt("tilesMinZoom", offlineRegion.getMinZoom()));
                insertLayer(venueId, universeId, layerJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < connectorPlacesJson.length(); i++) {
            try {
                insertConnectorPlace(venueId, universeId, connectorPlacesJson.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Insert listed stylesheets
     * @param venueId       Id of the venue
     * @param stylesheets   Jsonarray of the stylesheets
     */
    void insertStylesheets(String venueId, JSONArray stylesheets) {
        // Each entry must be a JSON object. optJSONObject returns null for anything else, and
        // insertStylesheet reads from it.
        for (int i = 0; i < stylesheets.length(); i++) {
            insertStylesheet(venueId, stylesheets.optJSONObject(i));
        }
    }

    /**
     *  Insert an offline region in the database. This allows to know which data is downloaded for offline
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     * @param minZoom           Minimum zoom for the region
     * @param maxZoom           Maximium zoom for the region
     * @param timestamp         Timestamp indicating the last time the data has changed
     */
    void insertOfflineRegion(String venueId, String universeId, int minZoom, int maxZoom, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("venueId", venueId);
        values.put("universeId", universeId);
        values.put("minZoom", minZoom);
        values.put("maxZoom", maxZoom);
        values.put("hasChangedTimestamp", timestamp);

        database.insertWithOnConflict("offline_regions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert a the main froms in the database
     * @param venueId           Id of the venue
     * @param mainFroms         Json containing the main froms to insert
     */
    void insertMainFroms(String venueId, JSONArray mainFroms) {
        ContentValues values = new ContentValues();
        values.put("venueId", venueId);
        values.put("object", mainFroms.toString());

        // The whole array is stored as a single row for the venue, so inserting again replaces the
        // previous list.
        database.insertWithOnConflict("main_froms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert a the main searches in the database
     * @param venueId           Id of the venue
     * @param mainSearches      Json containing the main searches to insert
     */
    void insertMainSearches(String venueId, JSONArray mainSearches) {
        ContentValues values = new ContentValues();
        values.put("venueId", venueId);
        values.put("object", mainSearches.toString());

        database.insertWithOnConflict("main_searches", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert a the accessible Universes in the database for a venue
     * @param venueId           Id of the venue
     * @param accessibleUniverses JSONArray of the accessible universes
     */
    void insertAccessibleUniverses(String venueId, JSONArray accessibleUniverses) {
        ContentValues values = new ContentValues();
        values.put("venueId", venueId);
        values.put("object", accessibleUniverses.toString());

        database.insertWithOnConflict("accessible_universes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Get a venue object by Id
     * @param venueId           Id of the venue
     */
    Venue getVenue(String venueId) {
        String query = "SELECT * FROM venues WHERE venueId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return null;
        }
        cursor.moveToFirst();

        Venue venue;
        try {
            venue = PellatroJsonParser.parseVenue(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
        return venue;
    }

    /**
     * Delete the content of a venue for a universe. The venue metadata is deleted as well
     * when no universe is left for the venue
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     */
    void deleteVenueContent(String venueId, String universeId) {
        String query = "DELETE FROM venue_content WHERE "
                + "venueId = ?"
                + " AND universeId = ?";

        database.execSQL(query, new Object[]{venueId, universeId});

        // getUniversesForVenue reads offline_regions, not venue_content. The venue metadata is
        // therefore cleared only when no offline region of the venue remains, so the region row
        // must already be deleted for this branch to run.
        if (getUniversesForVenue(venueId).size() == 0) {
            String metadataQuery = "DELETE FROM venue_metadata WHERE "
                    + "venueId = ?";

            database.execSQL(metadataQuery, new Object[]{venueId});
        }
    }

    /**
     * Delete all placelists for a venue and a universe
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     */
    void deletePlacelists(String venueId, String universeId) {
        String query = "DELETE FROM placelists WHERE "
                + "venueId = ?"
                + " AND universeId = ?";

        database.execSQL(query, new Object[]{venueId, universeId});
    }

    /**
     * Delete the direction graph stored in the database
     * @param venueId           Id of the venue
     */
    void deleteDirectionGraph(String venueId) {
        String query = "DELETE FROM direction_graph WHERE "
                + "venueId = ?";

        database.execSQL(query, new Object[]{venueId});
    }

    /**
     * Delete all places for a venue and a universe
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     */
    void deletePlaces(String venueId, String universeId) {
        String query = "DELETE FROM places WHERE "
                + "venueId = ?"
                + " AND universeId = ?";

        database.execSQL(query, new Object[]{venueId, universeId});
    }

    /**
     * Delete all Layers for a venue and a universe
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     */
    void deleteLayers(String venueId, String universeId) {
        String query = "DELETE FROM layers WHERE "
                + "venueId = ?"
                + " AND universeId = ?";

        database.execSQL(query, new Object[]{venueId, universeId});
    }

    /**
     * Delete all connector places  for a venue and a universe
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     */
    void deleteConnectorPlaces(String venueId, String universeId) {
        String query = "DELETE FROM connector_places WHERE "
                + "venueId = ?"
                + " AND universeId = ?";

        database.execSQL(query, new Object[]{venueId, universeId});
    }

    /**
     * Delete a region
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     */
    void deleteOfflineRegion(String venueId, String universeId) {
        String query = "DELETE FROM offline_regions WHERE "
                + "venueId = ?"
                + " AND universeId = ?";

        database.execSQL(query, new Object[]{venueId, universeId});
    }

    /**
     * Delete the main froms for the main froms for a venue
     * @param venueId           Id of the venue
     */
    void deleteMainFroms(String venueId) {
        String query = "DELETE FROM main_froms WHERE "
                + "venueId = ?";

        database.execSQL(query, new Object[]{venueId});
    }

    /**
     * Delete the main searches for the main searches for a venue
     * @param venueId           Id of the venue
     */
    void deleteMainSearches(String venueId) {
        String query = "DELETE FROM main_searches WHERE "
                + "venueId = ?";

        database.execSQL(query, new Object[]{venueId});
    }

    /**
     * Delete all stylesheets for a venue
     * @param venueId           Id of the venue
     */
    void deleteStylesheets(String venueId) {
        String query = "DELETE FROM stylesheets WHERE "
                + "venueId = ?";

        database.execSQL(query, new Object[]{venueId});
    }

    /**
     * Delete a universe
     * @param universeId           Id of the universe
     */
    void deleteUniverse(String universeId) {
        String query = "DELETE FROM universes WHERE "
                + "universeId = ?";

        database.execSQL(query, new Object[]{universeId});
    }

    /**
     * Delete a universe from the accessible universes of a venue
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe to remove
     */
    void deleteAccessibleUniverse(String venueId, String universeId) {
        // Rewrites the venue's whole accessible-universe list without the given id. The filtered
        // list is stored again under the venue, replacing the previous row. A universe that fails
        // to serialize is dropped from the new list. When the venue has no list, an empty array is
        // stored.
        List<Universe> universes = getAccessibleUniverses(venueId);

        List<Universe> newUniverses = new LinkedList<>();
        for (Universe universe : universes) {
            if (!universe.getId().equals(universeId)) {
                newUniverses.add(universe);
            }
        }

        JSONArray newUniversesJson = new JSONArray();

        for (Universe universe: newUniverses) {
            try {
                newUniversesJson.put(JsonSerializer.universeToJson(universe));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        insertAccessibleUniverses(venueId, newUniversesJson);
    }

    /**
     * Get all venues available in the local database
     * @param venueQuery        used to implement filter on the list of venues, just like the online API on a venue request
     * @return                  the list of all venues available in the local database
     */
    List<Venue> getAllVenues(VenueQuery venueQuery) {
        String rawQuery = "SELECT object FROM venues";
        String query = venueQuery.buildWhereClause(rawQuery, PellatroDatabaseHelper.venueColumns);

        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<String> venuesJson = new ArrayList<>();
        List<Venue> venues = new ArrayList<>();
        while(cursor.moveToNext()) {
            venuesJson.add(cursor.getString(cursor.getColumnIndex("object")));
        }
        cursor.close();
        // A parse failure ends the loop. Venues parsed before it are returned, and the rest are
        // left out.
        try {
            for (String venue : venuesJson) {
                venues.add(PellatroJsonParser.parseVenue(venue));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return venues;
    }

    /**
     * Get the region of a venue and a universe
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     * @return                  the region, or null if it is not in the local database
     */
    DownloadRegion getOfflineRegion(String venueId, String universeId) {
        String query = "SELECT * FROM offline_regions WHERE "
                + "venueId = ?"
                + " AND universeId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venueId, universeId});
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();

        // getVenue and getUniverse return null when their rows are missing, so the region can hold
        // a null venue or universe.
        DownloadRegion region = new DownloadRegion(getVenue(cursor.getString(cursor.getColumnIndex("venueId"))),
                getUniverse(cursor.getString(cursor.getColumnIndex("universeId"))),
                cursor.getInt(cursor.getColumnIndex("minZoom")),
                cursor.getInt(cursor.getColumnIndex("maxZoom")));
        cursor.close();
        return region;
    }

    /**
     * Get all regions available in the local database
     * @return                  the list of all regions available in the local database
     */
    List<DownloadRegion> getAllOfflineRegions () {
        String query = "SELECT * FROM offline_regions";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<DownloadRegion> regions = new ArrayList<>();

        while(cursor.moveToNext()) {
            Venue venue = getVenue(cursor.getString(cursor.getColumnIndex("venueId")));
            Universe universe = getUniverse(cursor.getString(cursor.getColumnIndex("universeId")));
            // The venue or universe is null when its row is absent from the database.
            regions.add(new DownloadRegion(venue,
                    universe,
                    cursor.getInt(cursor.getColumnIndex("minZoom")),
                    cursor.getInt(cursor.getColumnIndex("maxZoom"))));
        }
        cursor.close();
        return regions;
    }

    /**
     * Check if a region exists for a venue
     * @param venueId           Id of the venue
     * @return                  true if at least one region of the venue is in the local database
     */
    boolean hasOfflineRegion(String venueId) {
        String query = "SELECT * FROM offline_regions WHERE "
                + "venueId = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor != null && cursor.getCount() != 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Check if a region exists for a venue and a universe
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     * @return                  true if the region is in the local database
     */
    boolean hasOfflineRegion(String venueId, String universeId) {
        String query = "SELECT * FROM offline_regions WHERE "
                + "venueId = ?"
                + " AND universeId = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{venueId, universeId});
        if (cursor != null && cursor.getCount() != 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Get the timestamp stored with the region of a venue and a universe
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     * @return                  the timestamp, or 0 if the region is not in the local database
     */
    long getOfflineRegionTimestamp(String venueId, String universeId) {
        String query = "SELECT * FROM offline_regions WHERE "
                + "venueId = ?"
                + " AND universeId = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{venueId, universeId});
        long timestamp;
        // 0 is returned when no region is stored for this venue and universe.
        if (cursor != null && cursor.getCount() <= 0) {
            timestamp = 0L;
        } else {
            cursor.moveToFirst();
            timestamp = cursor.getLong(cursor.getColumnIndex("hasChangedTimestamp"));
        }
        cursor.close();
        return timestamp;
    }

    /**
     * Get all universes downloaded for a venue
     * @param venueId           Id of the venue to query
     * @return                  the list of all universes that exist in the db for that venue
     */
    List<Universe> getUniversesForVenue(String venueId) {

        // DISTINCT applies to whole rows, so each offline region row of the venue gives one entry.
        // An entry is null when the universe row is missing.
        String query = "SELECT DISTINCT * FROM offline_regions WHERE "
                + "venueId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }

        List<String> universeIds = new ArrayList<>();
        while(cursor.moveToNext()) {
            universeIds.add(cursor.getString(cursor.getColumnIndex("universeId")));
        }
        cursor.close();

        List<Universe> universes = new ArrayList<>();
        for (String universeId: universeIds) {
            universes.add(getUniverse(universeId));
        }
        return universes;
    }

    /**
     * Get the ids of all venues downloaded for a universe
     * @param universeId           Id of the universe to query
     * @return                  the list of all venue IDs that exist in the db for that universe
     */
    private List<String> getVenueIdsForUniverse(String universeId) {

        String query = "SELECT DISTINCT * FROM offline_regions WHERE "
                + "universeId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{universeId});
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }

        List<String> venueIds = new ArrayList<>();
        while(cursor.moveToNext()) {
            venueIds.add(cursor.getString(cursor.getColumnIndex("venueId")));
        }
        cursor.close();
        return venueIds;
    }

    /**
     * Get all layers of a venue and a universe
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     * @return                  The list of all layers for a venue and a universe
     */
    List<Layer2> getLayers(String venueId, String universeId) {
        String query = "SELECT object FROM layers WHERE "
                + "venueId = ?"
                + " AND universeId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{venueId, universeId});
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }

        List<Layer2> layers = new ArrayList<>();
        while(cursor.moveToNext()) {
            String layerJson = cursor.getString(cursor.getColumnIndex("object"));
            Layer2 layer = null;
            try {
                layer = PellatroJsonParser.parseFloor(layerJson);
                layers.add(layer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return layers;
    }

    /**
     * Get a placelist from an ID
     * @param placelistId           Id of the placelist
     * @return                      Return a placelist
     */
    PlaceList getPlacelist(String placelistId) {
        String query = "SELECT object FROM placelists WHERE "
                + "placelistId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{placelistId});
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();

        PlaceList placelist;
        try {
            placelist = PellatroJsonParser.parsePlaceList(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
        return placelist;
    }

    /**
     * Get the places of a placelist that are available in the local database
     * @param placelistId           Id of the placelist
     * @return                      the places of the placelist, empty if the placelist is unknown
     */
    List<Place> getPlacelistPlaces(String placelistId) {
        List<Place> places = new ArrayList<>();
        PlaceList placelist = getPlacelist(placelistId);
        if (placelist == null) {
            return places;
        }
        // Places keep the order of the placelist's ids. Ids without a stored place are skipped.
        for (String placeId : placelist.getPlaceIds()) {
            Place place = getPlace(placeId);
            if (place != null) {
                places.add(place);
            }
        }
        return places;
    }

    /**
     * Get a place from an ID
     * @param placeId           Id of the place
     * @return                  Return a place
     */
    Place getPlace(String placeId) {
        String query = "SELECT object FROM places WHERE "
                + "placeId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{placeId});
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return null;
        }
        cursor.moveToFirst();

        Place place;
        try {
            place = PellatroJsonParser.parsePlace(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
        return place;
    }

    /**
     * Search for a placelist or a place in the database
     * @param searchRequest      search request parameter
     * @return                   return a list of placelist or places
     */
    List<PlaceListProvider> search(SearchRequest searchRequest) {
        //Query each of of the desired tables for matching results
        Set<PlaceListProvider> resultSet = new HashSet<>();

        // Object classes are matched exactly as written, so "venue", "placelist" and "place" must
        // be lower case.
        List<String> objectsWanted = Arrays.asList(searchRequest.getObjectClass());

        if (objectsWanted.contains("venue")) {
            resultSet.addAll(searchVenues(searchRequest));
        }

        if (objectsWanted.contains("placelist")) {
            resultSet.addAll(searchPlacelists(searchRequest, 20));
        }

        if (objectsWanted.contains("place")) {
            // The place limit is what is left of 20 after venues and placelists. For example, 5
            // venues and 12 placelists leave room for 3 places, and 20 or more leave none. Results
            // go through a HashSet, so their order is not kept and objects that are equal under
            // equals() appear once.
            resultSet.addAll(searchPlaces(searchRequest, Math.max(0, 20 - resultSet.size())));
        }

        return new ArrayList<>(resultSet);
    }

    /**
     * Search a list of venue
     * @param searchRequest      search request parameter
     * @return                   return a list of venue
     */
    private List<Venue> searchVenues(SearchRequest searchRequest) {
        String query;
        List<String> queryArgs = new ArrayList<>();
        // A non-empty query is wrapped in % for a substring match, so % or _ typed by the user
        // also act as wildcards. SQLite's LIKE ignores case for ASCII letters by default. With no
        // query, LIKE "%" matches every row whose search value is not NULL.
        if(searchRequest.getQuery() != null && searchRequest.getQuery().length() > 0) {
            query = "SELECT object FROM venues"
                    + " WHERE search LIKE ?";
            queryArgs.add("%" + searchRequest.getQuery() + "%");
        } else {
            query = "SELECT object FROM venues"
                    + " WHERE search LIKE \"%\"";
        }

        if (searchRequest.getOrganizationId() != null) {
            query = query + " AND organizationId = ? ";
            queryArgs.add(searchRequest.getOrganizationId());
        }

        query = query + " LIMIT 20";

        Cursor cursor = database.rawQuery(query, queryArgs.toArray(new String[0]));
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<Venue> venues = new ArrayList<>();
        while(cursor.moveToNext()) {
            try {
                venues.add(PellatroJsonParser.parseVenue(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();

        return venues;
    }

    /**
     * Search a list of placelist
     * @param searchRequest      search request parameter
     * @return                   return a list of placelist
     */
    private List<PlaceList> searchPlacelists(SearchRequest searchRequest, int limit) {

        String query;
        List<String> queryArgs = new ArrayList<>();
        if(searchRequest.getQuery() != null && searchRequest.getQuery().length() > 0) {
            query = "SELECT object FROM placelists"
                    + " WHERE search LIKE ?";
            queryArgs.add("%" + searchRequest.getQuery() + "%");
        } else {
            query = "SELECT object FROM placelists"
                    + " WHERE search LIKE \"%\"";
        }

        if (searchRequest.getVenueId() != null) {
            query = query + " AND venueId = ? ";
            queryArgs.add(searchRequest.getVenueId());
        }

        if (searchRequest.getUniverseId() != null) {
            query = query + " AND universeId = ? ";
            queryArgs.add(searchRequest.getUniverseId());
        }
        // Only rows stored with isSearchable true are returned; ContentValues stores a boolean as
        // 1 or 0.
        query = query + " AND isSearchable = 1 ";

        query = query + " LIMIT "+limit;

        Cursor cursor = database.rawQuery(query, queryArgs.toArray(new String[0]));
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }

        List<PlaceList> placelists = new ArrayList<>();
        while(cursor.moveToNext()) {
            try {
                placelists.add(PellatroJsonParser.parsePlaceList(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();

        return placelists;
    }

    /**
     * Search a list of place
     * @param searchRequest      search request parameter
     * @return                   return a list of place
     */
    private List<Place> searchPlaces(SearchRequest searchRequest, int limit) {
        String query;
        List<String> queryArgs = new ArrayList<>();
        if(searchRequest.getQuery() != null && searchRequest.getQuery().length() > 0) {
            query = "SELECT object FROM places"
                    + " WHERE search LIKE ?";
            queryArgs.add("%" + searchRequest.getQuery() + "%");
        } else {
            query = "SELECT object FROM places"
                    + " WHERE search LIKE \"%\"";
        }

        if (searchRequest.getOrganizationId() != null) {
            query = query + " AND organizationId = ? ";
            queryArgs.add(searchRequest.getOrganizationId());
        }

        if (searchRequest.getVenueId() != null) {
            query = query + " AND venueId = ? ";
            queryArgs.add(searchRequest.getVenueId());
        }

        if (searchRequest.getUniverseId() != null) {
            query = query + " AND universeId = ? ";
            queryArgs.add(searchRequest.getUniverseId());
        }
        // Only rows stored with isSearchable true are returned.
        query = query + " AND isSearchable = 1 ";

        query = query + " LIMIT "+limit;

        Cursor cursor = database.rawQuery(query, queryArgs.toArray(new String[0]));
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }

        List<Place> places = new ArrayList<>();
        while(cursor.moveToNext()) {
            try {
                places.add(PellatroJsonParser.parsePlace(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();

        return places;
    }

    /**
     * Get a direction graph from a venueId
     * @param venueId       venueId
     * @return              the graph
     */
    GraphData getDirectionGraph(String venueId) {
        String query = "SELECT object FROM direction_graph WHERE venueId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();

        GraphData directionGraph;
        try {
            directionGraph = PellatroJsonParser.parseGraph(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
        return directionGraph;
    }

    /**
     * Get all downloaded venue data about a region
     * @return venue data about a region or null if no data is available
     */
    VenueData getVenueMetadata(String venueId) {
        String query = "SELECT * FROM venue_metadata WHERE venueId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();

        VenueData venueData;
        try {
            venueData = MapDataJsonParser.parseVenue(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
        return venueData;
    }

    /**
     * Get the downloaded content about a venue in a specify Universe and floor
     * @return the content about a venue in a specific universe and floor or null if no data is available
     */
    VenueContent getVenueContent(String venueId, String universeId, Double floor) {
        // The floor is written into the SQL text rather than bound. A floor of 1.0 produces "floor
        // = 1.0", which matches the double stored from floorNumber. A null floor produces "floor =
        // null", which SQL never evaluates as true, so no row is returned.
        String query = "SELECT * FROM venue_content WHERE venueId = ?" + " AND universeId = ?" + " AND floor = " + floor;

        Cursor cursor = database.rawQuery(query, new String[]{venueId, universeId});
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();

        VenueContent venueContent;
        try {
            venueContent = MapDataJsonParser.parseFloorData(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
        return venueContent;
    }

    /**
     * Get a universe object with an ID
     * @param universeId    Id of the universe to fetch
     * @return              the universe object for that universe id
     */
    Universe getUniverse(String universeId) {
        String query = "SELECT object FROM universes WHERE "
                + "universeId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{universeId});
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();

        Universe universe;
        try {
            universe = PellatroJsonParser.parseUniverse(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return null;
        }
        return universe;
    }

    /**
     * Get a list of universes that are accessible from a venue
     * @param venueId   Id of the venue with the virtual map
     * @return          list of the accessible universes
     */
    List<Universe> getAccessibleUniverses(String venueId) {
        String query = "SELECT object FROM accessible_universes WHERE "
                + "venueId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        cursor.moveToFirst();

        List<Universe> universes = new ArrayList<>();
        try {
            universes = PellatroJsonParser.parseUniverseList(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return new ArrayList<>();
        }
        return universes;
    }

    /**
     * Get a list of all venue's main froms
     * @param venueId   Id of the venue
     * @return          list of the main froms
     */
    List<Place> getMainFroms(String venueId) {
        String query = "SELECT object FROM main_froms WHERE "
                + "venueId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        cursor.moveToFirst();

        List<Place> froms = new ArrayList<>();
        try {
            froms = PellatroJsonParser.parsePlaces(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return new ArrayList<>();
        }
        return froms;
    }

    /**
     * Get a list of all venue's main searches
     * @param venueId   Id of the venue
     * @return          list of the main searches
     */
    List<PlaceListProvider> getMainSearches(String venueId) {
        String query = "SELECT object FROM main_searches WHERE "
                + "venueId = ?";

        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        cursor.moveToFirst();

        List<PlaceListProvider> searches = new ArrayList<>();
        try {
            searches = PellatroJsonParser.parseSearchableList(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            return new ArrayList<>();
        }
        return searches;
    }

    /**
     * Read a direction graph file from the app's storage and parse it to a Graph object
     * @param venueId       venueId
     * @return              the graph
     */
    GraphData readDirectionGraphFile(String venueId) {
        FileInputStream inputStream;
        try {
            // A venue without a graph file returns null here, which lets the caller fall back to
            // the database.
            inputStream = context.openFileInput(venueId);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        BufferedReader reader;
        StringBuilder buf = new StringBuilder();

        // The reader and its stream are closed when this block exits. Whatever was read before an
        // IOException is still parsed in the finally block, and a parse failure returns null.
        try (InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            reader = new BufferedReader(isr);
            String str;
            while ((str = reader.readLine()) != null) {
                // Line breaks are added back after each line. This only adds whitespace, which
                // JSON parsing ignores.
                buf.append(str).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                return PellatroJsonParser.parseGraph(buf.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Return a direction graph from the storage file or, if there is none, from the database
     * @param venueId venue Id of the graph
     * @return the graph to be used to calculate a direction
     */
    GraphData getDirectionGraphCached(String venueId) {

        // The file written during a bundle download is tried first, and the direction_graph row is
        // used only when the file is missing or cannot be parsed.
        GraphData graphData = readDirectionGraphFile(venueId);
        if (graphData == null) {
            graphData = getDirectionGraph(venueId);
        }

        return graphData;
    }

    /**
     * Write a direction graph file to the app's storage
     * @param venueId               Id of the venue
     * @param directionGraphJson    Direction graph JSON object
     */
    void writeDirectionGraphFile(String venueId, JSONObject directionGraphJson) {
        // If encoding fails, the byte array stays empty and an empty file is written. Reading it
        // back then fails to parse and returns null, so getDirectionGraphCached falls back to the
        // database row.
        byte[] bytes = new byte[0];
        try {
            bytes = directionGraphJson.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The venue id is used as the file name in the app's private files directory. MODE_PRIVATE
        // overwrites any existing file of that name.
        try (FileOutputStream fos = context.openFileOutput(venueId, Context.MODE_PRIVATE)) {
            fos.write(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Delete a venue's direction graph file
     * @param venueId Id of the venue
     */
    void deleteDirectionGraphFile(String venueId) {

        // Returns at once when no file exists. Otherwise deletion is tried up to three ways, each
        // only if the file is still present after the previous attempt.
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, venueId);
        if(file.exists()) {
            file.delete();
        } else {
            return;
        }
        if(file.exists()) {
            try {
                file.getCanonicalFile().delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //Finally, delete the app's private file
        if(file.exists()) {
            context.deleteFile(file.getName());
        }
    }

    /**
     * Delete all the data about a venue from an universe
     * @param venueId           Id of the venue
     * @param universeId        Id of the universe
     */
    void removeVenueUniverse(String venueId, String universeId, boolean removeOfflinePlaces) {

        //If there is only one universe for this venue, delete all venue stuff
        if (getUniversesForVenue(venueId).size() == 1) {
            deleteMainFroms(venueId);
            deleteVenueData(venueId);
            deleteMainSearches(venueId);
            deleteStylesheets(venueId);
        }

        //If there is only one venue for this universe, delete the universe
        if (getVenueIdsForUniverse(universeId).size() == 1) {
            deleteUniverse(universeId);
        }

        deleteOfflineRegion(venueId, universeId);
        deleteAccessibleUniverse(venueId, universeId);
        deleteConnectorPlaces(venueId, universeId);
        deleteLayers(venueId, universeId);
        deletePlacelists(venueId, universeId);

        // Places are left in the database unless the caller asks for them to be removed.
        if (removeOfflinePlaces) {
            deletePlaces(venueId, universeId);
        }
    }

    /**
     * Delete the direction graph of a venue, from the database and from the storage file
     * @param venueId Id of the venue
     */
    void deleteVenueData(String venueId) {
        // Removes the graph from both places where it is kept, the direction_graph row and the
        // file named after the venue id.
        deleteDirectionGraph(venueId);
        deleteDirectionGraphFile(venueId);
    }

}
