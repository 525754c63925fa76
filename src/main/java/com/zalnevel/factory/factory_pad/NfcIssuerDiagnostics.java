/*
 * Records what was learned about one NFC tag and how far an operation on it got: technologies, UID
 * length, NDEF facts, family check, version response length, and the stage and reason where it
 * stopped. The fields are final, so atStage and failed build new instances through copy, which
 * takes each later field from either the source or an argument according to a bit mask. toMap
 * flattens an instance into a fixed-order map. Along the way it drops or replaces any value
 * missing from the static allow-lists, so unknown strings never leave the object. equals, hashCode
 * and toString each cover all thirteen fields.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NfcIssuerDiagnostics {
   /**
    * May hold any strings. toMap exports only the names in SUPPORTED_TECH_NAMES plus "Other".
    */
   public final List techNames;
   public final int uidLength;
   /**
    * ndefPresent, maxSize, isWritable and versionResponseLength are nullable and reach toMap
    * unchecked, so null is exported as null.
    */
   public final Boolean ndefPresent;
   public final String ndefType;
   public final Integer maxSize;
   public final Boolean isWritable;
   public final String knownOther;
   /**
    * Must be non-null, because hashCode dereferences it. toMap turns any value outside STAGES into
    * "session".
    */
   public final String stage;
   /**
    * Nullable. When it is null, toMap falls back to the caller's default reason.
    */
   public final String reasonCode;
   public final String knownSupportedFamily;
   /**
    * familyCheck and ndefReadStatus must also be non-null for hashCode, and each becomes
    * "not_attempted" in toMap when unlisted.
    */
   public final String familyCheck;
   public final Integer versionResponseLength;
   public final String ndefReadStatus;

   /**
    * These static allow-lists are what toMap checks values against before export.
    */
   public static final Set SUPPORTED_TECH_NAMES = SetsKt.setOf(new String[] {"NfcA", "NfcB", "NfcF", "NfcV", "IsoDep", "MifareClassic", "MifareUltralight", "Ndef", "NdefFormatable"});
   public static final List KNOWN_OTHER_TECHS = CollectionsKt.listOf(new String[] {"MifareClassic", "IsoDep", "NfcB", "NfcF", "NfcV"});
   public static final Set NTAG_FAMILIES = SetsKt.setOf(new String[] {"NTAG213", "NTAG215", "NTAG216"});
   public static final LinkedHashSet SUPPORTED_FAMILIES;
   public static final Set NDEF_TYPES;
   public static final Set FAMILY_CHECKS;
   public static final Set NDEF_READ_STATUSES;
   public static final Set STAGES;
   public static final Set REASON_CODES;

   static {
      // Built from NTAG_FAMILIES plus "MIFARE_CLASSIC". The LinkedHashSet keeps the NTAG entries
      // first, and mapCapacity sizes it so the four entries fit without a resize.
      LinkedHashSet families = new LinkedHashSet(MapsKt.mapCapacity(NTAG_FAMILIES.size() + 1));
      families.addAll(NTAG_FAMILIES);
      families.add("MIFARE_CLASSIC");
      SUPPORTED_FAMILIES = families;
      NDEF_TYPES = SetsKt.setOf(new String[] {"org.nfcforum.ndef.type1", "org.nfcforum.ndef.type2", "org.nfcforum.ndef.type3", "org.nfcforum.ndef.type4", "com.nxp.ndef.mifareclassic"});
      FAMILY_CHECKS = SetsKt.setOf(new String[] {"not_attempted", "matched", "not_matched", "io_failed"});
      NDEF_READ_STATUSES = SetsKt.setOf(new String[] {"not_attempted", "read_ok", "initialized_empty", "error"});
      STAGES = SetsKt.setOf(new String[] {"metadata", "uid", "technology", "connect", "get_version", "ndef_connect", "ndef_read", "write", "readback", "session"});
      REASON_CODES = SetsKt.setOf(new String[] {"OTHER_CARD_TYPE", "UID_LENGTH_UNSUPPORTED", "TECHNOLOGY_UNAVAILABLE", "NDEF_UNAVAILABLE", "CLASSIC_TYPE_UNSUPPORTED", "CLASSIC_CAPACITY_INVALID", "CLASSIC_NDEF_REQUIRED", "CONNECT_IO", "GET_VERSION_IO", "VERSION_RESPONSE_MISMATCH", "NDEF_FORMAT_INVALID", "TAG_LOST", "TAG_STALE", "IO_FAILURE", "SESSION_CANCELLED", "SESSION_TIMEOUT", "BACKGROUND", "POLICY_REJECTED"});
   }

   public NfcIssuerDiagnostics(List techNames, int uidLength, Boolean ndefPresent, String ndefType, Integer maxSize, Boolean isWritable, String knownOther, String stage, String reasonCode, String knownSupportedFamily, String familyCheck, Integer versionResponseLength, String ndefReadStatus) {
      this.techNames = techNames;
      this.uidLength = uidLength;
      this.ndefPresent = ndefPresent;
      this.ndefType = ndefType;
      this.maxSize = maxSize;
      this.isWritable = isWritable;
      this.knownOther = knownOther;
      this.stage = stage;
      this.reasonCode = reasonCode;
      this.knownSupportedFamily = knownSupportedFamily;
      this.familyCheck = familyCheck;
      this.versionResponseLength = versionResponseLength;
      this.ndefReadStatus = ndefReadStatus;
   }

   // A set bit in mask keeps the source's value; knownOther is cleared when its bit is unset.
   public static NfcIssuerDiagnostics copy(NfcIssuerDiagnostics source, String stage, String reasonCode, String knownSupportedFamily, String familyCheck, Integer versionResponseLength, String ndefReadStatus, int mask) {
      // techNames through isWritable always come from source, and only bits 0x40 through 0x1000
      // are read. A clear 0x40 gives null rather than an argument, since knownOther has no
      // parameter.
      List techNames = source.techNames;
      int uidLength = source.uidLength;
      Boolean ndefPresent = source.ndefPresent;
      String ndefType = source.ndefType;
      Integer maxSize = source.maxSize;
      Boolean isWritable = source.isWritable;
      String newKnownOther = (mask & 0x40) != 0 ? source.knownOther : null;
      String newStage = (mask & 0x80) != 0 ? source.stage : stage;
      String newReasonCode = (mask & 0x100) != 0 ? source.reasonCode : reasonCode;
      String newKnownSupportedFamily = (mask & 0x200) != 0 ? source.knownSupportedFamily : knownSupportedFamily;
      String newFamilyCheck;
      if ((mask & 0x400) != 0) {
         newFamilyCheck = source.familyCheck;
      } else {
         newFamilyCheck = familyCheck;
      }
      Integer newVersionResponseLength = (mask & 0x800) != 0 ? source.versionResponseLength : versionResponseLength;
      String newNdefReadStatus;
      if ((mask & 0x1000) != 0) {
         newNdefReadStatus = source.ndefReadStatus;
      } else {
         newNdefReadStatus = ndefReadStatus;
      }
      return new NfcIssuerDiagnostics(techNames, uidLength, ndefPresent, ndefType, maxSize, isWritable, newKnownOther, newStage, newReasonCode, newKnownSupportedFamily, newFamilyCheck, newVersionResponseLength, newNdefReadStatus);
   }

   /**
    * 8063 is 0x1F7F. Bit 0x80 is clear, so stage comes from the argument; 0x40 and 0x100 through
    * 0x1000 are set, so every other field is kept. That makes the null arguments irrelevant.
    */
   public final NfcIssuerDiagnostics atStage(String stage) {
      return copy(this, stage, null, null, null, null, null, 8063);
   }

   /**
    * 2815 is 0xAFF. Bits 0x40, 0x80, 0x200 and 0x800 are set, which keeps knownOther, stage,
    * family and version length. Bits 0x100, 0x400 and 0x1000 are clear, so reasonCode, familyCheck
    * and ndefReadStatus take the arguments built here.
    */
   public final NfcIssuerDiagnostics failed(String reasonCode) {
      Set ioStages = SetsKt.setOf(new String[] {"connect", "get_version"});
      // The current stage decides the outcome. familyCheck becomes "io_failed" only when the stage
      // is connect or get_version and the reason is CONNECT_IO or GET_VERSION_IO; stage connect
      // with TAG_LOST keeps the old familyCheck. ndefReadStatus becomes "error" only at ndef_read
      // or readback, and stays the same otherwise.
      String stage = this.stage;
      return copy(this, null, reasonCode, null,
            ioStages.contains(stage) && SetsKt.setOf(new String[] {"CONNECT_IO", "GET_VERSION_IO"}).contains(reasonCode) ? "io_failed" : this.familyCheck,
            null, SetsKt.setOf(new String[] {"ndef_read", "readback"}).contains(stage) ? "error" : this.ndefReadStatus, 2815);
   }

   // Values outside the known sets are replaced before export.
   public final Map toMap(String defaultReasonCode) {
      // diagnosticVersion and metadataSource are constants in every map. mapOf keeps all fifteen
      // entries in array order, so the export layout is stable.
      Pair version = new Pair("diagnosticVersion", 1);
      Pair source = new Pair("metadataSource", "discovery");
      // Order is kept and unknown names are dropped rather than renamed, so [NfcA, Foo, Other]
      // becomes [NfcA, Other]. An empty list stays empty.
      ArrayList filteredTechNames = new ArrayList();
      Iterator iterator = this.techNames.iterator();
      while (iterator.hasNext()) {
         Object element = iterator.next();
         String techName = (String) element;
         if (!SUPPORTED_TECH_NAMES.contains(techName) && !Intrinsics.areEqual(techName, "Other")) {
            continue;
         }
         filteredTechNames.add(element);
      }
      Pair techNamesEntry = new Pair("techNames", filteredTechNames);
      Pair uidLengthEntry = new Pair("uidLength", this.uidLength);
      // A null ndefType stays null, an unlisted non-null one becomes "Other", and a listed one is
      // kept as it is.
      String ndefTypeValue = "Other";
      Pair ndefPresentEntry = new Pair("ndefPresent", this.ndefPresent);
      String ndefType = this.ndefType;
      if (ndefType != null) {
         if (NDEF_TYPES.contains(ndefType)) {
            ndefTypeValue = ndefType;
         }
      } else {
         ndefTypeValue = null;
      }
      Pair ndefTypeEntry = new Pair("ndefType", ndefTypeValue);
      Pair maxSizeEntry = new Pair("maxSize", this.maxSize);
      Pair isWritableEntry = new Pair("isWritable", this.isWritable);
      String knownOther = this.knownOther;
      // knownOther and knownSupportedFamily drop to null when unlisted; they have no "Other"
      // fallback.
      String knownOtherValue = knownOther == null || !KNOWN_OTHER_TECHS.contains(knownOther) ? null : knownOther;
      Pair knownOtherEntry = new Pair("knownOther", knownOtherValue);
      String family = this.knownSupportedFamily;
      String familyValue = family == null || !SUPPORTED_FAMILIES.contains(family) ? null : family;
      Pair familyEntry = new Pair("knownSupportedFamily", familyValue);
      // A stored reasonCode wins over the default, and only the chosen value is checked. So null
      // with default TAG_LOST exports TAG_LOST, but an unlisted stored code exports IO_FAILURE
      // without trying the default. Null with a null default also gives IO_FAILURE.
      String reason = this.reasonCode;
      if (reason == null) {
         reason = defaultReasonCode;
      }
      if (!REASON_CODES.contains(reason)) {
         reason = null;
      }
      String reasonValue = reason == null ? "IO_FAILURE" : reason;
      Pair reasonEntry = new Pair("reasonCode", reasonValue);
      String stage = this.stage;
      if (!STAGES.contains(stage)) {
         stage = null;
      }
      String stageValue = stage == null ? "session" : stage;
      Pair stageEntry = new Pair("stage", stageValue);
      String check = this.familyCheck;
      if (!FAMILY_CHECKS.contains(check)) {
         check = null;
      }
      String checkValue = check == null ? "not_attempted" : check;
      Pair familyCheckEntry = new Pair("familyCheck", checkValue);
      // uidLength, maxSize, isWritable and this length are exported without any range check.
      Pair versionLengthEntry = new Pair("versionResponseLength", this.versionResponseLength);
      String readStatus = this.ndefReadStatus;
      if (!NDEF_READ_STATUSES.contains(readStatus)) {
         readStatus = null;
      }
      String readStatusValue = readStatus == null ? "not_attempted" : readStatus;
      Pair[] entries = new Pair[15];
      Pair readStatusEntry = new Pair("ndefReadStatus", readStatusValue);
      entries[0] = version;
      entries[1] = source;
      entries[2] = techNamesEntry;
      entries[3] = uidLengthEntry;
      entries[4] = ndefPresentEntry;
      entries[5] = ndefTypeEntry;
      entries[6] = maxSizeEntry;
      entries[7] = isWritableEntry;
      entries[8] = knownOtherEntry;
      entries[9] = familyEntry;
      entries[10] = reasonEntry;
      entries[11] = stageEntry;
      entries[12] = familyCheckEntry;
      entries[13] = versionLengthEntry;
      entries[14] = readStatusEntry;
      return MapsKt.mapOf(entries);
   }

   /**
    * Prints the raw stored values, unlike toMap, so unlisted strings appear here as they are.
    */
   @Override
   public final String toString() {
      StringBuilder builder = (new StringBuilder()).append("NfcIssuerDiagnostics(techNames=");
      builder = builder.append(this.techNames).append(", uidLength=");
      builder = builder.append(this.uidLength).append(", ndefPresent=");
      builder = builder.append(this.ndefPresent).append(", ndefType=");
      builder = builder.append(this.ndefType).append(", maxSize=");
      builder = builder.append(this.maxSize).append(", isWritable=");
      builder = builder.append(this.isWritable).append(", knownOther=");
      builder = builder.append(this.knownOther).append(", stage=");
      builder = builder.append(this.stage).append(", reasonCode=");
      builder = builder.append(this.reasonCode).append(", knownSupportedFamily=");
      builder = builder.append(this.knownSupportedFamily).append(", familyCheck=");
      builder = builder.append(this.familyCheck).append(", versionResponseLength=");
      builder = builder.append(this.versionResponseLength).append(", ndefReadStatus=");
      builder = builder.append(this.ndefReadStatus).append(')');
      return builder.toString();
   }

   @Override
   public final int hashCode() {
      // A 31-multiplier hash over all thirteen fields in declaration order, matching the fields
      // equals compares. Null nullable fields count as 0, while techNames, stage, familyCheck and
      // ndefReadStatus are dereferenced directly.
      int result = this.techNames.hashCode();
      int uidLengthHash = Integer.hashCode(this.uidLength);
      int versionLengthHash = 0;
      Boolean ndefPresent = this.ndefPresent;
      int ndefPresentHash;
      if (ndefPresent == null) {
         ndefPresentHash = 0;
      } else {
         ndefPresentHash = ndefPresent.hashCode();
      }

      String text = this.ndefType;
      int ndefTypeHash;
      if (text == null) {
         ndefTypeHash = 0;
      } else {
         ndefTypeHash = text.hashCode();
      }

      Integer maxSize = this.maxSize;
      int maxSizeHash;
      if (maxSize == null) {
         maxSizeHash = 0;
      } else {
         maxSizeHash = maxSize.hashCode();
      }

      Boolean isWritable = this.isWritable;
      int isWritableHash;
      if (isWritable == null) {
         isWritableHash = 0;
      } else {
         isWritableHash = isWritable.hashCode();
      }

      text = this.knownOther;
      int knownOtherHash;
      if (text == null) {
         knownOtherHash = 0;
      } else {
         knownOtherHash = text.hashCode();
      }

      int stageHash = this.stage.hashCode();
      text = this.reasonCode;
      int reasonCodeHash;
      if (text == null) {
         reasonCodeHash = 0;
      } else {
         reasonCodeHash = text.hashCode();
      }

      text = this.knownSupportedFamily;
      int familyHash;
      if (text == null) {
         familyHash = 0;
      } else {
         familyHash = text.hashCode();
      }

      int familyCheckHash = this.familyCheck.hashCode();
      Integer versionResponseLength = this.versionResponseLength;
      if (versionResponseLength != null) {
         versionLengthHash = versionResponseLength.hashCode();
      }

      result = (((((((((((result * 31 + uidLengthHash) * 31 + ndefPresentHash) * 31 + ndefTypeHash) * 31 + maxSizeHash) * 31 + isWritableHash) * 31 + knownOtherHash) * 31 + stageHash) * 31 + reasonCodeHash) * 31 + familyHash) * 31 + familyCheckHash) * 31 + versionLengthHash) * 31 + this.ndefReadStatus.hashCode();
      return result;
   }

   @Override
   public final boolean equals(Object other) {
      // Compares all thirteen fields in declaration order, with techNames compared by list
      // equality, and returns at the first difference.
      if (this == other) {
         return true;
      } else if (!(other instanceof NfcIssuerDiagnostics)) {
         return false;
      } else {
         NfcIssuerDiagnostics that = (NfcIssuerDiagnostics)other;
         if (!Intrinsics.areEqual(this.techNames, that.techNames)) {
            return false;
         } else if (this.uidLength != that.uidLength) {
            return false;
         } else if (!Intrinsics.areEqual(this.ndefPresent, that.ndefPresent)) {
            return false;
         } else if (!Intrinsics.areEqual(this.ndefType, that.ndefType)) {
            return false;
         } else if (!Intrinsics.areEqual(this.maxSize, that.maxSize)) {
            return false;
         } else if (!Intrinsics.areEqual(this.isWritable, that.isWritable)) {
            return false;
         } else if (!Intrinsics.areEqual(this.knownOther, that.knownOther)) {
            return false;
         } else if (!Intrinsics.areEqual(this.stage, that.stage)) {
            return false;
         } else if (!Intrinsics.areEqual(this.reasonCode, that.reasonCode)) {
            return false;
         } else if (!Intrinsics.areEqual(this.knownSupportedFamily, that.knownSupportedFamily)) {
            return false;
         } else if (!Intrinsics.areEqual(this.familyCheck, that.familyCheck)) {
            return false;
         } else if (!Intrinsics.areEqual(this.versionResponseLength, that.versionResponseLength)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.ndefReadStatus, that.ndefReadStatus);
         }
      }
   }
}
