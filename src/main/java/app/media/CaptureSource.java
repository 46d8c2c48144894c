/*
 * Serves three callback roles from one wrapped object, casting target to whatever each role needs.
 * isCancelled reads it as an AtomicBoolean, and createRecord reads it as an
 * AudioPlaybackCaptureConfiguration. getPackStatus ignores it and asks the native layer directly.
 * Other code, such as OfferRefresh, also reads target directly. A call whose role does not match
 * the object held fails with ClassCastException.
 */
package app.media;

import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;

import java.util.concurrent.atomic.AtomicBoolean;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class CaptureSource implements CancelCheck, PackStatusSource, RecordFactory {
   public final Object target;

   public CaptureSource(Object target) {
      this.target = target;
   }

   @Override
   public boolean isCancelled() {
      return ((AtomicBoolean)this.target).get();
   }

   @Override
   public int getPackStatus(long packId) {
      return ProjectMJNI.getOfficialPresetPackStatus(packId);
   }

   @Override
   public AudioRecord createRecord() {
      AudioPlaybackCaptureConfiguration config = (AudioPlaybackCaptureConfiguration)this.target;
      // The recorder format is fixed at 44100 Hz, mono, 16-bit PCM, and must match the
      // getMinBufferSize query below.
      AudioRecord.Builder builder = PermissionHelper.newRecordBuilder().setAudioFormat((new AudioFormat.Builder()).setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build());
      int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // getMinBufferSize returns zero or a negative error code when the device cannot record this
      // format.
      if(minBufferSize > 0) {
         // The buffer is never below 8192 bytes; for example, a minimum of 3528 gives 8192, and a
         // minimum of 16384 gives 16384.
         return builder.setBufferSizeInBytes(Math.max(minBufferSize, 8192)).setAudioPlaybackCaptureConfig(config).build();
      } else {
         throw new IllegalStateException("Audio format unavailable");
      }
   }
}
