/*
 * Finishes a diagnostics export by answering its Flutter result: kind 0 reports EXPORT_FAILED and
 * any other kind answers saved=true. Both paths clear the diagnostics exporting flag before
 * answering.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ResultTask implements Runnable {
    public final int kind;
    public final CameraDiagnostics diagnostics;
    public final ExportResult export;

    public ResultTask(CameraDiagnostics diagnostics, ExportResult exportResult, int kind) {
        this.kind = kind;
        this.diagnostics = diagnostics;
        this.export = exportResult;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.diagnostics.exporting = false;
                this.export.result.error("EXPORT_FAILED", "诊断文件保存失败", null);
                return;
            // Every kind other than 0 counts as success.
            default:
                this.diagnostics.exporting = false;
                this.export.result.success(MapsKt.mapOf(new Pair("saved", Boolean.TRUE)));
                return;
        }
    }
}
