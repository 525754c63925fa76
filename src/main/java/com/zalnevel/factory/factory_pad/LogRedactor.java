/*
 * Masks sensitive content in log text in three passes: listed literal values first, then URLs,
 * then key-value credentials. The patterns are built once as static Regex fields and reused by
 * each call. Because URLs are replaced first, a credential whose value was a URL ends as
 * key=[redacted].
 */
package com.zalnevel.factory.factory_pad;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

public abstract class LogRedactor {
    public static final Regex sensitiveKeys = new Regex("(?i)authorization|cookie|token|password|secret|credential|app[_-]?key|access[_-]?key|api[_-]?key|xp2pinfo|xp2p_info|url");
    public static final Regex urlPattern = new Regex("(?i)\\b(?:https?|rtsp|rtmp|file)://[^\\s\\\"'<>]+");
    public static final Regex keyValuePattern = new Regex("(?i)(authorization|cookie|token|password|secret|credential|app[_-]?key|access[_-]?key|api[_-]?key|app[_-]?secret|xp2pinfo|xp2p_info)\\s*[:=]\\s*(?:Bearer\\s+)?(?:\"[^\"]*\"|'[^']*'|[^\\s,;]+)");

    // Masks the given secret values, URLs and key=value credentials in a text.
    public static final String redact(String value, Collection<String> values) {
        Intrinsics.checkNotNullParameter(value, "value");
        ArrayList longValues = new ArrayList();
        for (String str : values) {
            // Values shorter than four characters are left unmasked; a null element would throw
            // here.
            if (str.length() >= 4) {
                longValues.add(str);
            }
        }
        // Literal replacement is case-sensitive, and the order comes from LengthComparator(1).
        for (Object str2 : CollectionsKt.sortedWith(longValues, new LengthComparator(1))) {
            value = StringsKt.replace(value, (String) str2, "[redacted]", false);
        }
        // An http, https, rtsp, rtmp or file URL is replaced up to the first whitespace, quote or
        // angle bracket.
        String withoutUrls = urlPattern.toPattern().matcher(value).replaceAll("[redacted-url]");
        Intrinsics.checkNotNullExpressionValue(withoutUrls, "replaceAll(...)");
        // Only the key in group 1 survives; separator, optional Bearer and the value go. Example:
        // "token: 'abc'" becomes "token=[redacted]".
        String redacted = keyValuePattern.toPattern().matcher(withoutUrls).replaceAll("$1=[redacted]");
        Intrinsics.checkNotNullExpressionValue(redacted, "replaceAll(...)");
        return redacted;
    }
}
