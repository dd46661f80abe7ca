/*
 * Creates the fifteen SQLite tables of the local store. Each table is keyed by ids, and most carry
 * the stored item in an object column alongside name, alias and search columns. onUpgrade and
 * onDowngrade share one path, dropTables then onCreate, so any version change loses all cached
 * rows. dropTables names every table onCreate makes, which lets the plain create table statements
 * succeed afterward.
 */
package io.pellatro.mapwizesdk.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite store named "pellatro.db". Any change of schema version drops every table and
 * recreates it empty.
 */
class PellatroDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Matches the first four columns of the venues table by name and order.
     */
    static final String[] venueColumns = new String[]{"venueId", "name", "alias", "organizationId"};

    static {
        String[] placelistColumns = new String[]{"placelistId", "venueId", "universeId", "name", "alias"};
        String[] universeColumns = new String[]{"universeId", "name"};
        String[] placeColumns = new String[]{"placeId", "venueId", "universeId", "name", "alias", "floor", "isVisible"};
    }


    PellatroDatabaseHelper(Context context) {
        // Version 3 is compared with the stored version on open: a lower stored version calls
        // onUpgrade and a higher one calls onDowngrade.
        super(context, "pellatro.db", null, 3);
    }

    /**
     * A table added to onCreate needs a matching drop here; otherwise the next version change runs
     * create table on an existing table and fails.
     */
    public void dropTables(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS venues");
        db.execSQL("DROP TABLE IF EXISTS venues_universes");
        db.execSQL("DROP TABLE IF EXISTS layers");
        db.execSQL("DROP TABLE IF EXISTS places");
        db.execSQL("DROP TABLE IF EXISTS universes");
        db.execSQL("DROP TABLE IF EXISTS connector_places");
        db.execSQL("DROP TABLE IF EXISTS placelists");
        db.execSQL("DROP TABLE IF EXISTS direction_graph");
        db.execSQL("DROP TABLE IF EXISTS main_froms");
        db.execSQL("DROP TABLE IF EXISTS main_searches");
        db.execSQL("DROP TABLE IF EXISTS accessible_universes");
        db.execSQL("DROP TABLE IF EXISTS stylesheets");
        db.execSQL("DROP TABLE IF EXISTS venue_metadata");
        db.execSQL("DROP TABLE IF EXISTS venue_content");
        db.execSQL("DROP TABLE IF EXISTS offline_regions");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns carry no declared type, so SQLite stores each value with the type it is given,
        // and only the primary keys constrain rows.
        db.execSQL("create table venues (venueId, name, alias, organizationId, search, object, PRIMARY KEY (venueId))");
        db.execSQL("create table venues_universes (venueId, universeId, timestamp, hasChangedTimestamp, PRIMARY KEY (venueId, universeId))");
        db.execSQL("create table layers (layerId, name, alias, venueId, universeId, object, PRIMARY KEY (layerId, venueId, universeId))");
        // Places are keyed by placeId and universeId, so one place seen in two universes takes two
        // rows, while venueId is not part of the key.
        db.execSQL("create table places (placeId, venueId, universeId, organizationId, name, alias, floor, isVisible, isSearchable, search, object, PRIMARY KEY (placeId, universeId))");
        db.execSQL("create table connector_places (connectorPlaceId, venueId, universeId, object, PRIMARY KEY (connectorPlaceId))");
        db.execSQL("create table universes (universeId, name, object, PRIMARY KEY (universeId))");
        db.execSQL("create table placelists (placelistId, venueId, universeId, isSearchable, organizationId, name, alias, search, object, PRIMARY KEY (placelistId))");
        db.execSQL("create table direction_graph (venueId, object, PRIMARY KEY (venueId))");
        db.execSQL("create table main_searches (venueId, object, PRIMARY KEY (venueId))");
        db.execSQL("create table main_froms (venueId, object, PRIMARY KEY (venueId))");
        db.execSQL("create table accessible_universes (venueId, object, PRIMARY KEY (venueId))");
        db.execSQL("create table stylesheets (stylesheetId, venueId, object, PRIMARY KEY (stylesheetId))");
        db.execSQL("create table venue_metadata (venueId, object, PRIMARY KEY (venueId))");
        // Content is stored per venue, universe and floor, the same three values a content fetch
        // sends.
        db.execSQL("create table venue_content (venueId, universeId, floor, object, PRIMARY KEY (venueId, universeId, floor))");
        db.execSQL("create table offline_regions (venueId, universeId, minZoom, maxZoom, timestamp, hasChangedTimestamp, PRIMARY KEY (venueId, universeId))");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int recentVersion) {
        dropTables(db);
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int recentVersion) {
        dropTables(db);
        onCreate(db);
    }
}
