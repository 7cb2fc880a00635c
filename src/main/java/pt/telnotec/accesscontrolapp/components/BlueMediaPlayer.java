/*
 * Plays a short raw sound without the caller having to keep or free a MediaPlayer.
 */
package pt.telnotec.accesscontrolapp.components;

import android.content.Context;
import android.media.MediaPlayer;

public class BlueMediaPlayer {

    /**
     * Plays a raw sound and releases the player when it ends.
     */
    public void playSound(Context ctx, int rawRes) {
        MediaPlayer mediaPlayer = MediaPlayer.create(ctx, rawRes);
        // create returns null when the resource cannot be prepared, and the sound is then skipped
        // without error.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Release frees the native player once the sound ends; otherwise each sound would
                // keep its player's resources.
                mp.release();
            }
        });
        mediaPlayer.start();
    }
}
