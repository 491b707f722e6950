/*
 * Starts asynchronous playback of a uri with a fresh MediaPlayer per call and ties the player's
 * release to its own callbacks. prepareAsync leads to onPrepared, which starts playback, and
 * completion or an error releases the player.
 */
package media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays a sound once (or looping) on the given audio stream at the given volume, releasing the
 * player when it ends or fails.
 */
public class RingtonePlayer {
    private final String tag;

    public RingtonePlayer(String tag) {
        this.tag = tag;
    }

    public void play(Context context, Uri uri, boolean looping, int streamType, float volume) {
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(streamType);
            player.setDataSource(context, uri);
            // While looping, completion is not reported, so a looping player is released only on
            // an error.
            player.setLooping(looping);
            player.setVolume(volume, volume);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    // Returning true marks the error handled, so the completion listener does not
                    // also run and release the player a second time.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // Setup failures, such as an unreadable data source, land here before preparation
            // starts.
            Log.w(tag, "Cannot play " + uri, e);
            player.release();
        }
    }
}
