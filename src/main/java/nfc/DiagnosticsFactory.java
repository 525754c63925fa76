package nfc;

import java.util.ArrayList;
import java.util.List;

import com.zalnevel.factory.factory_pad.NfcIssuerDiagnostics;

/**
 * Builds the first diagnostics of a tap from the tag's discovery metadata: technology class names
 * become simple names (unknown ones "Other"), and knownOther is the first of KNOWN_OTHER_TECHS the
 * tag offers. Stage starts at "metadata"; nothing has been attempted yet.
 */
public abstract class DiagnosticsFactory {
    public static NfcIssuerDiagnostics create(List techs, int uidLength, String ndefType, Integer maxSize, Boolean isWritable, Boolean ndefPresent) {
        ArrayList<String> techNames = new ArrayList<>(techs.size());
        for (Object tech : techs) {
            String name = String.valueOf(tech);
            name = name.substring(name.lastIndexOf('.') + 1);
            techNames.add(NfcIssuerDiagnostics.SUPPORTED_TECH_NAMES.contains(name) ? name : "Other");
        }
        String knownOther = null;
        for (Object other : NfcIssuerDiagnostics.KNOWN_OTHER_TECHS) {
            if (techNames.contains(other)) {
                knownOther = (String) other;
                break;
            }
        }
        return new NfcIssuerDiagnostics(techNames, uidLength, ndefPresent, ndefType, maxSize, isWritable, knownOther,
                "metadata", null, null, "not_attempted", null, "not_attempted");
    }
}
