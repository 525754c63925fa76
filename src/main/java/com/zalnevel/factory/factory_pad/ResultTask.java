package com.zalnevel.factory.factory_pad;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ResultTask implements Runnable {
    public final int kind;
    public final CameraDiagnostics result;
    public final ExportResult player;

    public ResultTask(CameraDiagnostics diagnostics, ExportResult exportResult, int kind) {
        this.kind = kind;
        this.result = diagnostics;
        this.player = exportResult;
    }

    @Override
    public final void run() {
        // Kind 0 answers EXPORT_FAILED and any other kind answers saved=true. Both paths clear the
        // exporting flag before answering.
        switch (this.kind) {
            case 0:
                this.result.released = false;
                this.player.result.error("EXPORT_FAILED", "诊断文件保存失败", null);
                return;
            default:
                this.result.released = false;
                this.player.result.success(MapsKt.mapOf(new Pair("saved", Boolean.TRUE)));
                return;
        }
    }
}
