/*
 * Holds the Flutter reply callback, the summary, report and event texts of a pending camera
 * diagnostics export, and the values to redact from them. MainActivity keeps it in
 * CameraDiagnostics.exportTask until the document picker returns. ExportTask case 0 then writes
 * its three texts into a zip archive and answers through the result callback.
 */
package com.zalnevel.factory.factory_pad;

import java.util.List;

import io.flutter.plugin.common.MethodChannel;

public final class ExportResult {
    public final String events;
    public final MethodChannel.Result result;
    /**
     * Passed to both JSON redaction and LogRedactor before anything is written.
     */
    public final List redactionValues;
    public final String report;
    public final String summary;

    public ExportResult(MethodChannel.Result result, String summary, String report, String events, List redactionValues) {
        this.result = result;
        this.summary = summary;
        this.report = report;
        this.events = events;
        this.redactionValues = redactionValues;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExportResult)) {
            return false;
        }
        ExportResult exportResult = (ExportResult) obj;
        // Every field is compared with equals, so none of them may be null.
        return this.result.equals(exportResult.result) && this.summary.equals(exportResult.summary) && this.report.equals(exportResult.report) && this.events.equals(exportResult.events) && this.redactionValues.equals(exportResult.redactionValues);
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier combination over the same fields, in the same order that
        // equals compares them, so equal exports get equal hashes.
        int result = this.result.hashCode() * 31;
        int withSummary = (this.summary.hashCode() + result) * 31;
        int withReport = (this.report.hashCode() + withSummary) * 31;
        return this.redactionValues.hashCode() + ((this.events.hashCode() + withReport) * 31);
    }

    @Override
    public final String toString() {
        return "Export(result=" + this.result + ", summary=" + this.summary + ", report=" + this.report + ", events=" + this.events + ", redactionValues=" + this.redactionValues + ")";
    }
}
