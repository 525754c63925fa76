/*
 * A Runnable that, when run, deletes one document URI through the ContentResolver of the
 * exporter's activity. The mode value picks a switch branch, but all three branches run the same
 * deletion, so a task's effect does not depend on its mode.
 */
package com.zalnevel.factory.factory_pad;

import android.net.Uri;
import android.provider.DocumentsContract;

public final class DocumentDeleteTask implements Runnable {
    /**
     * Any int is accepted, and values other than 0 and 1 fall to the default branch.
     */
    public final int mode;
    public final DiagnosticsExporter exporter;
    public final Uri uri;

    public DocumentDeleteTask(DiagnosticsExporter exporter, Uri uri, int mode) {
        this.mode = mode;
        this.exporter = exporter;
        this.uri = uri;
    }

    // Every mode deletes the document; failures are ignored.
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final Uri uri = this.uri;
                final DiagnosticsExporter exporter = this.exporter;
                try {
                    // The boolean result and any exception are both discarded, so the caller
                    // cannot tell whether the document is gone.
                    DocumentsContract.deleteDocument(exporter.activity.getContentResolver(), uri);
                } catch (Exception e) {
                }
                return;
            }
            case 1: {
                final Uri uri = this.uri;
                final DiagnosticsExporter exporter = this.exporter;
                try {
                    DocumentsContract.deleteDocument(exporter.activity.getContentResolver(), uri);
                } catch (Exception e) {
                }
                return;
            }
            default: {
                final Uri uri = this.uri;
                final DiagnosticsExporter exporter = this.exporter;
                try {
                    DocumentsContract.deleteDocument(exporter.activity.getContentResolver(), uri);
                } catch (Exception e) {
                }
                return;
            }
        }
    }
}
