/*
 * Masks secrets in JSON trees. collectSensitiveValues gathers string values of 8 or more
 * characters that sit under sensitive-looking keys. redact builds a new tree in which each value
 * under a sensitive key becomes "[redacted]", and every key and string has the listed values and
 * Bearer tokens masked. The list redact takes can come from the set collectSensitiveValues fills,
 * and redact builds new containers rather than editing its input.
 */
package app.nfc;

import com.zalnevel.factory.factory_pad.LengthComparator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SensitiveDataRedactor {

    public static boolean isSensitiveKey(String key) {
        // Lowercasing and stripping everything except a-z and 0-9 turn "Pair-Key", "pair_key" and
        // "PAIRKEY" alike into "pairkey".
        String lowerKey = key.toLowerCase(Locale.ROOT);
        Pattern nonAlnum = Pattern.compile("[^a-z0-9]");
        String normalized = nonAlnum.matcher(lowerKey).replaceAll("");
        // These names must match the whole normalized key. The later list matches anywhere inside
        // it: "accessToken" matches through "token", while "keyId" matches neither list.
        if (CollectionsKt.listOf("key", "keyhex", "credential", "credentials").contains(normalized)) {
            return true;
        }
        List substrings = CollectionsKt.listOf("pairkey", "blepairkey", "psk", "dak", "kup", "kdown", "secret", "password", "token", "authorization", "nonce", "authtag");
        if (substrings.isEmpty()) {
            return false;
        }
        Iterator it = substrings.iterator();
        while (it.hasNext()) {
            String s = (String) it.next();
            if (StringsKt.indexOf(normalized, s, 0, false) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static Object redact(Object value, List sensitiveValues) throws JSONException {
        Object nextKey;
        if (value instanceof JSONObject) {
            JSONObject out = new JSONObject();
            JSONObject obj = (JSONObject) value;
            Iterator keys = obj.keys();
            while (keys.hasNext()) {
                nextKey = keys.next();
                String key = (String) nextKey;
                // Keys also pass through redactValue, so a key equal to a listed value is masked
                // too. If two keys mask to the same text, the later put replaces the earlier
                // entry. A sensitive key's value is replaced whole, even an object or array,
                // without recursing into it.
                out.put(redactValue(key, sensitiveValues), isSensitiveKey(key) ? "[redacted]" : redact(obj.get(key), sensitiveValues));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray out = new JSONArray();
            JSONArray arr = (JSONArray) value;
            int i = 0;
            int length = arr.length();
            while (i < length) {
                out.put(redact(arr.get(i), sensitiveValues));
                i = i + 1;
            }
            return out;
        }
        if (value instanceof String) {
            return redactValue((String) value, sensitiveValues);
        }
        // Numbers, booleans and other non-string leaves are returned unchanged.
        return value;
    }

    /**
     * Replacement ignores case and follows the order given by LengthComparator(0). Each
     * replacement works on the result of the previous one.
     */
    public static String redactValue(String value, List sensitiveValues) {
        ArrayList longEnough = new ArrayList();
        Iterator it = sensitiveValues.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // A 7-character value is never masked here, even if it is in the list.
            if (((String) obj).length() >= 8) {
                longEnough.add(obj);
            }
        }
        Iterator it2 = CollectionsKt.sortedWith(longEnough, new LengthComparator(0)).iterator();
        while (it2.hasNext()) {
            value = StringsKt.replace(value, (String) it2.next(), "[redacted]", true);
        }
        // This applies whether or not the token was listed, and the match ignores case: "bearer
        // abc.def" becomes "Bearer [redacted]".
        Pattern bearerPattern = Pattern.compile("(?i)Bearer\\s+[A-Za-z0-9._~+/=-]+");
        String bearerReplaced = bearerPattern.matcher(value).replaceAll("Bearer [redacted]");
        return bearerReplaced;
    }

    public static void collectSensitiveValues(Object value, Set output) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Iterator keys = obj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object child = obj.get(key);
                // Only strings of 8 or more characters directly under a sensitive key are added.
                // Every child is still visited, so a sensitive key deeper inside a non-sensitive
                // object is found, and a sensitive key holding an object is searched rather than
                // added.
                if (isSensitiveKey(key) && (child instanceof String) && ((String) child).length() >= 8) {
                    output.add(child);
                }
                collectSensitiveValues(child, output);
            }
            return;
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            int length = arr.length();
            for (int i = 0; i < length; i++) {
                collectSensitiveValues(arr.get(i), output);
            }
        }
    }
}
