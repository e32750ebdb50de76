/*
 * Describes one playlist track. The uri prefix determines where the track lives: checks such as
 * isRemote and isLocal read only the uri, while isAsset and isStreamable also use the type. The
 * item is Parcelable, so it can be passed in intents and bundles, and writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package net.SolsaDex.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is the file name relative to the playlist's
 * folder; otherwise it is a full uri (http, https, file, content or android.resource).
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The *_track_types resource arrays hold these names. */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        /** A podcast RSS feed; expanding the playlist turns it into one REMOTE track per item. */
        EXPANDABLE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A single shared instance with a null uri, so isSame returns false for it even when it is
     * compared with itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String description;
    public String fileName;
    public String publishDate;
    /** Length in seconds, 0 when not known. */
    public int duration;
    public Type type;

    AudioItem() {
    }

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.fileName = fileNameOf(uri);
    }

    /**
     * Fields are read back in exactly the order writeToParcel writes them; adding a field means
     * changing both methods together.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        description = in.readString();
        fileName = in.readString();
        publishDate = in.readString();
        duration = in.readInt();
        String typeName = in.readString();
        // A null type survives the trip as null, while a name that no Type has throws.
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(description);
        dest.writeString(fileName);
        dest.writeString(publishDate);
        dest.writeInt(duration);
        // The type travels as its name rather than its ordinal, so the enum values can be
        // reordered without changing the parcel.
        dest.writeString((type != null) ? type.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The item that stands for "no track"; it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The same track: same uri and same title. */
    public boolean isSame(AudioItem other) {
        // Both uri and title must match, and a null uri never matches, while two null titles do.
        return other != null && uri != null && uri.equals(other.uri) &&
                (title == null ? other.title == null : title.equals(other.title));
    }

    /** Two items are the same track when neither is null and {@link #isSame(AudioItem)} holds. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSame(b);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** An http or https uri. */
    public boolean hasWebUrl() {
        return hasScheme("http://") || hasScheme("https://");
    }

    public boolean isRemote() {
        return hasWebUrl();
    }

    /** A remote track that can be streamed and, unless it is a live stream, downloaded. */
    public boolean isStreamable() {
        return isRemote() && type != Type.EXPANDABLE;
    }

    public boolean isLocalFile() {
        // A bare path such as /sdcard/a.mp3 counts as a local file even though it has no scheme.
        return hasScheme("file:") || (uri != null && uri.startsWith("/"));
    }

    /** Packaged with the app: an asset or an android.resource uri. */
    public boolean isResource() {
        return isAsset() || hasScheme("android.resource:");
    }

    public boolean isContentUri() {
        return hasScheme("content:");
    }

    /** On the device: an asset, a resource, a file or a content uri. */
    public boolean isLocal() {
        return isResource() || isLocalFile() || isContentUri();
    }

    private boolean hasScheme(String prefix) {
        return uri != null && uri.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** The last path segment of a uri, without its query or fragment. */
    static String fileNameOf(String uri) {
        // Example: a/b/c.mp3?x=1#f gives c.mp3, and a uri with no slash is returned whole.
        if (uri == null) {
            return null;
        }
        String path = uri;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        // A fragment before the query wins, so a#b?c cuts at index 1 and gives a.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        // lastIndexOf gives -1 when there is no slash, so adding 1 starts the result at index 0.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
