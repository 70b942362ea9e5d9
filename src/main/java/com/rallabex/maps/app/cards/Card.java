/*
 * A card is a uid/type record with named string properties and named links to other cards,
 * serialised by Gson through the SerializedName fields and passed between components as a
 * Parcelable. Properties are observable: a registered observer gets the current value at once, and
 * gets it again on each setValue that notifies. The transient URI, insert URI and DB projection
 * are skipped by Gson and also not written to the parcel, so both round trips lose them.
 */
package com.rallabex.maps.app.cards;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Card implements Parcelable {

    /**
     * LinkedHashMap keeps insertion order, so properties are written to parcels and JSON in the
     * order they were added.
     */
    @SerializedName("properties")
    private Map<String, Property> mProperties = new LinkedHashMap<String, Property>();
    @SerializedName("links")
    private Map<String, Card> mLinks = new LinkedHashMap<String, Card>();
    @SerializedName("uid")
    private String mUid;
    @SerializedName("type")
    private String mType;

    private transient Uri mUri;
    private transient Uri mInsertUri;
    private transient Map<String, String> mDbProjection;


    public Card() {
        // Every new card gets a random UUID; unLink looks links up by this uid.
        mUid = UUID.randomUUID().toString();
    }

    /**
     * Reads must follow the order of writeToParcel: uid, type, property count, then key/value
     * pairs. Links, URIs and the projection are not restored, and no new uid is generated.
     */
    protected Card(Parcel in) {
        mUid = in.readString();
        mType = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            // Each value is wrapped in a fresh Property, so observers and the property type do not
            // survive parcelling.
            addProperty(key, value);
        }
    }

    public Card(Map<String, String> dbProjection) {
        mDbProjection = dbProjection;
        mUid = UUID.randomUUID().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUid);
        dest.writeString(mType);
        dest.writeInt(mProperties.size());
        for (Map.Entry<String, Property> entry : mProperties.entrySet()) {
            dest.writeString(entry.getKey());
            // Only the value string is written; the property type is not written.
            dest.writeString(entry.getValue().value);
        }
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    public String getUid() {
        return mUid;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getType() {
        return mType;
    }

    public void addLink(String name, Card card) {
        mLinks.put(name, card);
    }

    public void addProperty(String key, String value) {
        mProperties.put(key, new Property(value));
    }

    /**
     * Returns null for a name the card does not hold.
     */
    public Property getProperty(String name) {
        return mProperties.get(name);
    }

    /**
     * Returns the live map, so callers that change it change the card.
     */
    public Map<String, Property> getProperties() {
        return mProperties;
    }

    public Map<String, Card> getLinks() {
        return mLinks;
    }

    public Uri getUri() {
        return mUri;
    }

    public static class Property {

        private String value;
        private transient List<PropertyObserver> mObservers;
        private String type;

        public Property(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            setValue(value, true);
        }

        /**
         * The new observer is called immediately with the current value, so a bound view shows it
         * without waiting for a change.
         */
        public synchronized void addObserver(PropertyObserver observer) {
            getObservers().add(observer);
            observer.update(value);
        }

        private List<PropertyObserver> getObservers() {
            // The list is created lazily, so a property that never gets an observer allocates no
            // list.
            if (mObservers == null) {
                mObservers = new ArrayList<PropertyObserver>();
            }
            return mObservers;
        }

        /**
         * Passing false stores the value silently; CardBinder does this for edits coming from the
         * view itself, so the value is not echoed back to it.
         */
        public void setValue(String value, boolean notifyChange) {
            this.value = value;
            if (notifyChange) {
                notifyObservers(this.value);
            }
        }

        private void notifyObservers(String value) {
            for (PropertyObserver observer : getObservers()) {
                observer.update(value);
            }
        }

        public double getValueAsDouble() {
            // An empty value, as set by createEmptyCard, throws NumberFormatException; a null
            // value throws NullPointerException.
            return Double.parseDouble(this.value);
        }

        public void deleteObservers() {
            getObservers().clear();
        }
    }

    public void setUri(Uri uri) {
        this.mUri = uri;
    }

    public Map<String, String> getDbProjection() {
        return mDbProjection;
    }

    public void setInsertUri(Uri insertUri) {
        this.mInsertUri = insertUri;
    }

    public Uri getInsertUri() {
        return mInsertUri;
    }

    public interface PropertyObserver {
        void update(String value);
    }

    public void unLink(Card card) {
        // Only removes a link whose key equals the card's uid; links added under any other name
        // stay.
        mLinks.remove(card.getUid());
    }
}
