// Stand-in for ML Kit's log-event wrapper: an event type and its fields, encoded on demand
// (mode 0: JSON text; any other mode: tag-length-value records "key=value").
package messages;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public final class Payload {
    public final int type;
    public final Map<String, Object> fields;

    public Payload(int type, Map<String, Object> fields) {
        this.type = type;
        this.fields = new LinkedHashMap<>(fields);
    }

    public byte[] readBytes(int mode) {
        if (mode == 0) {
            return new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int tag = 1;
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            byte[] record = (entry.getKey() + "=" + entry.getValue()).getBytes(StandardCharsets.UTF_8);
            out.write(tag++);
            out.write(record.length);
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }
}
