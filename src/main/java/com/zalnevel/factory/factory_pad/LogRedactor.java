package com.zalnevel.factory.factory_pad;

import g3.g_2;
import g3.j_2;
import m3.l_2;
import V2.i_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

public abstract class LogRedactor {
    public static final j_2 sensitiveKeys = new j_2("(?i)authorization|cookie|token|password|secret|credential|app[_-]?key|access[_-]?key|api[_-]?key|xp2pinfo|xp2p_info|url");
    public static final j_2 urlPattern = new j_2("(?i)\\b(?:https?|rtsp|rtmp|file)://[^\\s\\\"'<>]+");
    public static final j_2 keyValuePattern = new j_2("(?i)(authorization|cookie|token|password|secret|credential|app[_-]?key|access[_-]?key|api[_-]?key|app[_-]?secret|xp2pinfo|xp2p_info)\\s*[:=]\\s*(?:Bearer\\s+)?(?:\"[^\"]*\"|'[^']*'|[^\\s,;]+)");

    // Masks the given secret values, URLs and key=value credentials in a text.
    public static final String redact(String value, Collection<String> values) {
        g_2.e(value, "value");
        ArrayList longValues = new ArrayList();
        for (String str : values) {
            // Values shorter than 4 characters are never masked, so they cannot blank out common
            // short words in the text.
            if (str.length() >= 4) {
                longValues.add(str);
            }
        }
        // The order from LengthComparator matters when one secret contains another, because
        // masking the shorter one first leaves the longer one unmatched.
        for (Object str2 : i_2.q(longValues, new LengthComparator(1))) {
            value = l_2.b(value, (String) str2, "[redacted]", false);
        }
        // URLs are masked before key=value pairs, so a URL that holds token=... is replaced whole.
        String withoutUrls = ((Pattern) urlPattern.Q).matcher(value).replaceAll("[redacted-url]");
        g_2.d(withoutUrls, "replaceAll(...)");
        // The key name is kept and the value is dropped, for example "token: 'abc'" becomes
        // "token=[redacted]". A "Bearer " prefix is consumed together with the value.
        String redacted = ((Pattern) keyValuePattern.Q).matcher(withoutUrls).replaceAll("$1=[redacted]");
        g_2.d(redacted, "replaceAll(...)");
        return redacted;
    }
}
