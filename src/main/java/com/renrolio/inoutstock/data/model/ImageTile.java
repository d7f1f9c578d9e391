/*
 * An image tile in memory that is either EXISTING, holding a saved ImageRef and its File with no
 * Uri, or STAGED, holding only a Uri. The two package-private factories are the only way to build
 * one.
 */
package com.renrolio.inoutstock.data.model;

import android.net.Uri;

import java.io.File;

public class ImageTile {
    public enum Kind {EXISTING, STAGED}

    final ImageRef ref;
    public final File file;
    final Uri uri;
    public final Kind kind;

    private ImageTile(Kind kind, ImageRef ref, File file, Uri uri) {
        this.kind = kind;
        this.ref = ref;
        this.file = file;
        this.uri = uri;
    }

    static ImageTile fromRef(ImageRef ref, File file) {
        return new ImageTile(Kind.EXISTING, ref, file, null);
    }

    static ImageTile fromUri(Uri uri) {
        return new ImageTile(Kind.STAGED, null, null, uri);
    }
}
