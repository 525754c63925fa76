package encoders;

import org.json.JSONException;
import org.json.JSONObject;

import app.nfc.SensitiveDataRedactor;
import com.zalnevel.factory.factory_pad.ExportSession;
import kotlin.jvm.functions.Function1;

/**
 * Redacts one events.jsonl line with the export session's sensitive values, as the report is
 * redacted. A line that is not a JSON object fails the export.
 */
public final class EventLineRedactor implements Function1<String, CharSequence> {
    public final int kind;
    public final ExportSession session;

    public EventLineRedactor(int kind, ExportSession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final CharSequence invoke(String line) {
        try {
            return String.valueOf(SensitiveDataRedactor.redact(new JSONObject(line), session.sensitiveValues));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
