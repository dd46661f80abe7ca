/*
 * Holds an object's texts in one language and carries them across Android parcels. writeToParcel
 * and the Parcel constructor must agree on the field order. CREATOR is what the platform calls to
 * rebuild an instance, for example when VenueSummary reads its typed list. IssueType and
 * VenueSummary choose among lists of these by language.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Title, subtitle and details of an object in one language.
 */
public class Translation implements Parcelable {
    private String id;
    private String title;
    private String subtitle;
    private String details;
    private String language;

    public Translation(String id, String title, String subtitle, String details, String language) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.details = details;
        this.language = language;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetails() {
        return details;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    // Read back in the same order by Translation(Parcel).
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(details);
        dest.writeString(language);
    }

    protected Translation(Parcel in) {
        // Java evaluates arguments left to right, so the five reads fill id, title, subtitle,
        // details and language, in the order writeToParcel wrote them.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<Translation> CREATOR = new Creator<Translation>() {
        @Override
        public Translation createFromParcel(Parcel source) {
            return new Translation(source);
        }

        @Override
        public Translation[] newArray(int size) {
            // Used by the platform to size arrays of parcelled translations.
            return new Translation[size];
        }
    };
}
