package app.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;

import app.render.MemoryProvider;
import app.render.MemoryStatus;
import nl.neerdael.projectm.core.ProjectMJNI;

/**
 * As a FileCheck, accepts a file according to mode. As a status source, it reports custom pack
 * status. As a record factory, it opens a microphone recorder.
 */
public final class PackProbe implements FileCheck, PackStatusSource, CancelCheck, RecordFactory, MemoryProvider {
   public final int mode;

   public PackProbe(int mode) {
      this.mode = mode;
   }

   /**
    * An instance built from a SharedInstance always gets mode 6, which accept handles like the
    * default official-pack check.
    */
   public PackProbe(SharedInstance instance) {
      this.mode = 6;
   }

   @Override
   public boolean accept(File file) {
      // Mode 0 accepts nothing. Mode 1 accepts a file in use as either a custom or an official
      // pack. Mode 2 checks only custom packs. Every other mode checks only official packs.
      switch(this.mode) {
      case 0:
         return false;
      case 1:
         // The official check runs only when the custom check is false.
         if(!ProjectMJNI.isCustomPresetPackInUse(file.getAbsolutePath())) {
            boolean officialInUse;
            if(ProjectMJNI.isOfficialPresetPackInUse(file.getAbsolutePath())) {
               officialInUse = true;
            } else {
               officialInUse = false;
            }

            if(!officialInUse) {
               return false;
            }
         }

         return true;
      case 2:
         return ProjectMJNI.isCustomPresetPackInUse(file.getAbsolutePath());
      default:
         return ProjectMJNI.isOfficialPresetPackInUse(file.getAbsolutePath());
      }
   }

   @Override
   public MemoryStatus getStatus() {
      return null;
   }

   @Override
   public boolean isCancelled() {
      // Returns false for every mode.
      switch(this.mode) {
      case 5:
         return false;
      default:
         return false;
      }
   }

   @Override
   public int getPackStatus(long packId) {
      // Asks for custom pack status regardless of mode.
      return ProjectMJNI.getCustomPresetPackStatus(packId);
   }

   @Override
   public AudioRecord createRecord() {
      int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if(minBufferSize <= 0) {
         throw new IllegalStateException("Audio format unavailable");
      } else {
         // Uses the same 44100 Hz mono 16-bit format as CaptureSource, but records from the
         // microphone. The buffer is never below 8192 bytes.
         return new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
               AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 8192));
      }
   }
}
