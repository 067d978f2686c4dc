/*
 * Holds a project's photo URI and export settings, and persists them through ConfigLoader under
 * the project's id. It parcels every field except the decoded bitmap, so a config read from a
 * parcel or from ConfigLoader.load has a width and height but a null getPhoto until prepare runs.
 * prepare decodes the photo in two passes, first for its bounds and then at a power-of-two sample
 * size, and then scales it so its longer side is at most maxPhotoSize. It records the resulting
 * width and height and saves the config.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;

/**
 * A project: its photo and the settings its video is exported with. It travels between screens
 * as the "PROJETO" extra; the photo itself is loaded by prepare and is not parcelled.
 */
public class ExportConfig implements Parcelable {
    /** The photo is decoded no larger than this on its longer side. */
    public static final int maxPhotoSize = 1080;

    private long id;
    private String name;
    private Uri photoUri;
    private int width;
    private int height;
    /**
     * These defaults also fill in for ConfigLoader.load when the duration or size keys are
     * missing, since load passes the getters as fallbacks.
     */
    private int durationMs = 6000;
    private int maxSize = 1080;
    /**
     * Not parcelled and not stored, so it stays null until prepare is called on this instance.
     */
    private Bitmap photo;

    public ExportConfig(long id, String name, Uri photoUri) {
        this.id = id;
        this.name = name;
        this.photoUri = photoUri;
    }

    /** Loads the photo, so that the export can draw it, and takes its size. */
    public void prepare(Context context, ConfigLoader loader) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, the decode returns no bitmap but fills outWidth and
            // outHeight. Each decode opens a fresh stream, because the first one has already been
            // read.
            decode(context, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size only while one more halving would still leave the longer
            // side at or above 1080. For 1920x1080, 1920/2 = 960 is below 1080, so the sample size
            // stays 1; for 4000 wide, 4000/2 = 2000 gives 2 and 4000/4 = 1000 stops there.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxPhotoSize) {
                options.inSampleSize *= 2;
            }
            photo = decode(context, options);
        } catch (IOException e) {
            // Turns the checked read failure into an unchecked one, so callers of prepare need no
            // throws clause.
            throw new IllegalStateException("Unable to read the photo " + photoUri, e);
        }
        // Capped at 1 so small photos are never enlarged. For the 1920x1080 decode the ratio is
        // 1080/1920 = 0.5625, giving 1080x608 after rounding 607.5.
        float ratio = Math.min(1f, maxPhotoSize / (float) Math.max(photo.getWidth(), photo.getHeight()));
        if (ratio < 1f) {
            photo = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * ratio),
                    Math.round(photo.getHeight() * ratio), true);
        }
        width = photo.getWidth();
        height = photo.getHeight();
        // Stores the new width and height, so a later load of this id sees the prepared size.
        save(loader);
    }

    private Bitmap decode(Context context, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(photoUri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public void save(ConfigLoader loader) {
        loader.save(this);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel, because a parcel is read
        // back by position.
        out.writeLong(id);
        out.writeString(name);
        out.writeParcelable(photoUri, flags);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(durationMs);
        out.writeInt(maxSize);
    }

    public static final Creator<ExportConfig> CREATOR = new Creator<ExportConfig>() {
        @Override
        public ExportConfig createFromParcel(Parcel in) {
            ExportConfig config = new ExportConfig(in.readLong(), in.readString(),
                    (Uri) in.readParcelable(Uri.class.getClassLoader()));
            // Fields are set directly, in the order they were written; photo is not read, so it is
            // left null.
            config.width = in.readInt();
            config.height = in.readInt();
            config.durationMs = in.readInt();
            config.maxSize = in.readInt();
            return config;
        }

        @Override
        public ExportConfig[] newArray(int size) {
            return new ExportConfig[size];
        }
    };
}
