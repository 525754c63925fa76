/*
 * Returns p() of the element with the largest o() value, or "und" when no o() value exceeds 0.
 */
package app.nfc;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.H5;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.l_2;
import java.util.Iterator;

public abstract class LanguageSelector {
    public static String pickLanguage(H5 scores) {
        String bestLanguageTag = "und";
        float maxConfidence = 0.0f;
        Iterator it = scores.iterator();
        while (it.hasNext()) {
            l_2 score = (l_2) it.next();
            // Only a strictly greater value replaces the current best, so the first of tied
            // elements wins and a value of 0 never displaces "und".
            if (!(maxConfidence >= score.o())) {
                maxConfidence = score.o();
                bestLanguageTag = score.p();
            }
        }
        return bestLanguageTag;
    }
}
