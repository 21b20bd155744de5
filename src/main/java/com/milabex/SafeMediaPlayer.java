/*
 * Plays an asset once: the descriptor's offset and length select the asset's bytes, and any
 * failure is logged with the half-built player released.
 */
package com.milabex;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * Plays an asset once with a MediaPlayer that releases itself; failures are logged, never thrown.
 */
public class SafeMediaPlayer {

	public void playFile(Context context, String asset) {
		MediaPlayer player = null;
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(asset);
			player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			// Since prepare is synchronous, start runs only once the data is ready; the completion
			// listener releases the player when playback ends.
			player.prepare();
			player.start();
		} catch (Exception e) {
			DebugLog.error("SafeMediaPlayer", "Cannot play " + asset, e);
			if (player != null)
				player.release();
		}
	}
}
