/*
 * Answers file and status queries about official preset packs through the native layer. accept
 * asks whether the pack at the file's absolute path is in use, with the same query for each mode.
 * getPackStatus returns the native status for a pack id.
 */
package app.media;

import java.io.File;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class OfficialPackChecker implements PackStatusSource, FileCheck {
   public final int mode;
   public final PresetPackQuery host;

   public OfficialPackChecker(PresetPackQuery host, int mode) {
      this.mode = mode;
      this.host = host;
   }

   @Override
   public boolean accept(File file) {
      switch(this.mode) {
      case 1:
         return ProjectMJNI.isOfficialPresetPackInUse(file.getAbsolutePath());
      default:
         return ProjectMJNI.isOfficialPresetPackInUse(file.getAbsolutePath());
      }
   }

   @Override
   public int getPackStatus(long packId) {
      return ProjectMJNI.getOfficialPresetPackStatus(packId);
   }
}
