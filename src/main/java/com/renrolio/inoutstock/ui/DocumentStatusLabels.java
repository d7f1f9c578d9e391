/*
 * Turns a document status string into a localized label. Matching is case-insensitive through
 * root-locale lowercasing, so the result does not depend on the device language.
 */
package com.renrolio.inoutstock.ui;

import android.content.Context;

import com.renrolio.inoutstock.R;

import java.util.Locale;

/** Maps document status values to localized labels. */
public final class DocumentStatusLabels {
    private DocumentStatusLabels() {
    }

    public static String label(Context context, String status) {
        // Null becomes empty and falls to the unknown label, as does any unlisted status.
        String value = status == null ? "" : status.toLowerCase(Locale.ROOT);
        switch (value) {
            case "draft":
                return context.getString(R.string.document_status_draft);
            case "posted":
                return context.getString(R.string.document_status_posted);
            // open and in_progress share one label, and closed and completed share another;
            // finished maps to the review label.
            case "open":
            case "in_progress":
                return context.getString(R.string.document_status_open);
            case "checking":
                return context.getString(R.string.document_status_checking);
            case "finished":
                return context.getString(R.string.document_status_review);
            case "closed":
            case "completed":
                return context.getString(R.string.document_status_closed);
            case "cancelled":
                return context.getString(R.string.document_status_cancelled);
            default:
                return context.getString(R.string.document_status_unknown);
        }
    }
}
