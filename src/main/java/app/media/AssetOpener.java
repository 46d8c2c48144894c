/*
 * Opens the asset official-pack.json through the context's asset manager when called and returns
 * the open stream as an Object; any IOException propagates, and closing the stream is left to the
 * caller.
 */
package app.media;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class AssetOpener implements Callable {
   public final Context context;

   public AssetOpener(Context context) {
      this.context = context;
   }

   @Override
   public final Object call() throws IOException {
      return this.context.getAssets().open("official-pack.json");
   }
}
