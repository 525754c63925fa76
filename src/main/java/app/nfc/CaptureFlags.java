/*
 * Turns a capture bit mask into the names of its set flags joined by "|".
 */
package app.nfc;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CaptureFlags {
    public static String describeFlags(int flags) {
        ArrayList parts = new ArrayList();
        // Names always come out in the order IMAGE_CAPTURE, PREVIEW, VIDEO_CAPTURE, and other bits
        // are ignored. For example, flags 7 gives "IMAGE_CAPTURE|PREVIEW|VIDEO_CAPTURE", while 0
        // or 8 gives an empty string.
        if ((flags & 4) != 0) {
            parts.add("IMAGE_CAPTURE");
        }
        if ((flags & 1) != 0) {
            parts.add("PREVIEW");
        }
        if ((flags & 2) != 0) {
            parts.add("VIDEO_CAPTURE");
        }

        StringBuilder result = new StringBuilder();
        for (Iterator iterator = parts.iterator(); iterator.hasNext(); ) {
            result.append((String) iterator.next());
            if (iterator.hasNext()) {
                result.append("|");
            }
        }

        return result.toString();
    }
}
