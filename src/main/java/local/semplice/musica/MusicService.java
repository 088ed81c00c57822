/*
 * Plays a queue of MediaStore audio tracks in a started service, driven by intents whose action
 * picks play, toggle, next, previous, absolute seek or relative seek. The UI shares state through
 * static fields: it fills queue, reads index and playing, polls position()/duration(), and is
 * called back through onChange, which every state change runs via notifyUi. play() owns the single
 * MediaPlayer: it releases the old one, requests audio focus, prepares synchronously and enters
 * the foreground. Completion and errors feed into advance(), and failures limits how many
 * unplayable tracks in a row get skipped.
 */
package local.semplice.musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Riproduzione audio in foreground (resta viva a schermo spento).
 *   - Riproduzione con MediaPlayer + WakeLock
 *   - Focus audio (chiamate/notifiche mettono in pausa, poi riprendono)
 *   - Pausa automatica alla rimozione cuffie/Bluetooth
 *   - Servizio foreground con notifica, resta vivo a schermo spento
 *   - Skip i brani che non si riescono a riprodurre
 *
 * API per l'UI:
 *   MusicService.queue / index / playing (static)
 *   MusicService.position() / .duration() (static, sicuri anche a servizio morto)
 *   intent con ACTION_* e extra
 */
public class MusicService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * ACTION_PLAY reads the int extra "i", ACTION_SEEK reads "ms", and ACTION_SEEKBY reads "delta"
     * in milliseconds, which may be negative.
     */
    public static final String ACTION_PLAY   = "local.semplice.musica.MUSIC_PLAY";
    public static final String ACTION_TOGGLE = "local.semplice.musica.MUSIC_TOGGLE";
    public static final String ACTION_NEXT   = "local.semplice.musica.MUSIC_NEXT";
    public static final String ACTION_PREV   = "local.semplice.musica.MUSIC_PREV";
    public static final String ACTION_SEEK   = "local.semplice.musica.MUSIC_SEEK";
	public static final String ACTION_SEEKBY = "local.semplice.musica.MUSIC_SEEKBY";

    private static final String CHANNEL = "musica";
    /**
     * Every startForeground call reuses this id, so a new track replaces the same notification.
     */
    private static final int NOTIF_ID = 17;

	    /**
	     * The id is the MediaStore audio id that play() appends to the external content URI. Null
	     * text fields become empty strings.
	     */
	    public static class Track {
        public final long id, albumId;
        public final String title, artist, album;
        public final int number, durationMs;
        public Track(long id, String title, String artist, String album,
                     long albumId, int number, int durationMs) {
            this.id = id;
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.album = album == null ? "" : album;
            this.albumId = albumId;
            this.number = number;
            this.durationMs = durationMs;
        }
    }

    // Stato condiviso con l'UI (accesso sincrono)
    public static final List<Track> queue = new ArrayList<>();
    /**
     * This is -1 until the first play(). It is set before preparing, so it points at the track
     * being attempted even if that track fails.
     */
    public static int index = -1;
    public static boolean playing = false;
    /**
     * Set in onCreate and cleared in onDestroy, so the static getters find no player once the
     * service is gone.
     */
    private static MusicService instance;

    /** Notificato quando cambia brano o stato play/pause. */
    public static Runnable onChange;

    private MediaPlayer mp;
    private AudioManager am;
    /**
     * Reset by user-started play, next and prev and by a successful start. Comparing it with the
     * queue size stops a queue where every track fails from looping.
     */
    private int failures;          // tentativi consecutivi falliti
	private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { pause(); }
    };

    /** Posizione corrente in ms (sicura anche se servizio morto). */
    public static int position() {
        // Returns 0 when there is no service, no player, or the player call throws.
        try { return instance != null && instance.mp != null
                ? instance.mp.getCurrentPosition() : 0; }
        catch (Exception e) { return 0; }
    }

    /** Durata totale in ms (sicura anche se servizio morto). */
    public static int duration() {
        try { return instance != null && instance.mp != null
                ? instance.mp.getDuration() : 0; }
        catch (Exception e) { return 0; }
    }

	/**
	 * Started-only service: binding returns null.
	 */
	@Override public IBinder onBind(Intent i) { return null; }

	    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

	    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // A null intent or one with no action is ignored.
        if (i != null && i.getAction() != null) {
            switch (i.getAction()) {
                case ACTION_PLAY:
                    failures = 0;
                    play(i.getIntExtra("i", 0));
                    break;
                case ACTION_TOGGLE:
                    toggle();
                    break;
                case ACTION_NEXT:
                    failures = 0;
                    // There is no wraparound: NEXT on the last track does nothing.
                    if (index + 1 < queue.size()) play(index + 1);
                    break;
                case ACTION_PREV:
                    failures = 0;
                    // PREV on the first track restarts it from zero.
                    if (index > 0) play(index - 1);
                    else if (mp != null) mp.seekTo(0);
                    break;
                case ACTION_SEEK:
                    if (mp != null) mp.seekTo(i.getIntExtra("ms", 0));
                    break;
				case ACTION_SEEKBY:
					if (mp != null) {
						// Example: at 10000 ms with delta -15000, the target clamps to 0. With
						// duration 180000 and target 185000, it clamps to 179500, 500 ms before
						// the end. If getDuration returns -1, max becomes 0.
						int target = mp.getCurrentPosition() + i.getIntExtra("delta", 0);
						int max = Math.max(0, mp.getDuration() - 500);
						mp.seekTo(Math.max(0, Math.min(target, max)));
					}
					break;
            }
        }
        // The system does not recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swipe dell'app dai recenti: spegni tutto e resta fermo
        stopForeground(true);
        // stopSelf leads to onDestroy, which releases the player and audio focus.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
        // Clearing playing and instance before notifyUi means the UI sees a stopped state, and
        // position() then returns 0.
        playing = false;
        instance = null;
        try { unregisterReceiver(noisy); } catch (IllegalArgumentException e) {}
        am.abandonAudioFocus(this);
        notifyUi();
    }

	    /** Riproduce il brano a posizione idx della coda. Salta se fallisce. */
    private void play(int idx) {
        // Releasing first guarantees that only one MediaPlayer exists. index is updated before the
        // attempt so the UI shows the track being tried.
        if (idx < 0 || idx >= queue.size()) return;
        index = idx;
        release();

        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        try {
            mp = new MediaPlayer();
            // WakeLock: CPU sveglia a schermo spento
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, queue.get(idx).id);
            mp.setDataSource(this, uri);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            // prepare() blocks. Unreadable or missing files throw here and go to the catch.
            mp.prepare();   //pronta la riproduzione
            mp.start();
            playing = true;
            failures = 0;
            goForeground(queue.get(idx).title);
        } catch (Exception e) {
            // File corrotto/illeggibile/cancellato, avanti col prossimo (se c'è)
            release();
            playing = false;
            failures++;
            // Example with a queue of three unplayable tracks starting at 0: failures=1 plays 1,
            // failures=2 plays 2, then index 2 has no next track and foreground stops. The
            // recursion depth is bounded by the queue size.
            if (failures < queue.size() && idx + 1 < queue.size()) {
                play(idx + 1);
                return;
            }
            stopForeground(true);
        }
        // The recursive call returns early, so the UI is notified once, by the innermost attempt.
        notifyUi();
    }

    /**
     * Used by completion and error. At the end of the queue index stays on the last track, so a
     * later toggle replays it.
     */
    private void advance() {
        if (index + 1 < queue.size()) play(index + 1);
        else { release(); playing = false; stopForeground(true); notifyUi(); }
    }

    private void toggle() {
        // With no player (never started, queue ended or failed), toggle replays the current index
        // from the start.
        if (mp == null) { if (index >= 0) play(index); }
        else if (playing) pause(); else resume();
    }

    /**
     * The notification is removed but the player is kept, so resume() continues from the same
     * position.
     */
    private void pause() {
        if (mp != null && playing) {
            mp.pause();
            playing = false;
            stopForeground(true);
            notifyUi();
        }
    }

    private void resume() {
        // Audio focus and the foreground notification are taken again because pause() dropped
        // foreground status.
        if (mp != null && !playing) {
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            mp.start();
            playing = true;
            if (index >= 0 && index < queue.size()) goForeground(queue.get(index).title);
            notifyUi();
        }
    }

    private void release() {
        if (mp != null) {
            try { mp.release(); } catch (Exception ignored) {}
            // Nulling the field lets later calls see that there is no player.
            mp = null;
        }
    }

    /**
     * onChange is read at each call, so the UI can set or clear it at any time.
     */
    private void notifyUi() { if (onChange != null) onChange.run(); }

    // --- NOTIFICA FOREGROUND ---

    private void goForeground(String title) {
        try {
            // If entering the foreground fails, playback continues anyway.
            startForeground(NOTIF_ID, notification(title));
        } catch (Exception ignored) {}
    }

	    /**
	     * Builds the ongoing notification shown while playing. Tapping it reopens MusicActivity.
	     */
	    @SuppressWarnings("deprecation")
    private Notification notification(String title) {
        // Riapre l'attivita del player
        PendingIntent tap = PendingIntent.getActivity(this, 0,
                new Intent(this, MusicActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        // Notification channels exist only from API 26. The channel is created once and later
        // calls find it already there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Musica in riproduzione",
                        NotificationManager.IMPORTANCE_LOW); // niente suono né popup
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }

        b.setSmallIcon(android.R.drawable.ic_media_play)
         .setContentTitle(title)
         .setContentText("In riproduzione")
         .setContentIntent(tap)
         .setOngoing(true);

        return b.build();
    }

    // --- CALLBACK MEDIAPLAYER ---

    @Override public void onCompletion(MediaPlayer p) { advance(); }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion. A
     * successful play() inside advance() resets failures.
     */
    @Override
    public boolean onError(MediaPlayer p, int what, int extra) {
        // Errore a riproduzione: salta il brano rotto e ricomincia col successivo
        failures++;
        if (failures < queue.size()) advance();
        else { release(); playing = false; stopForeground(true); notifyUi(); }
        return true;
    }

	    // --- FOCUS AUDIO ---

    private boolean resumeOnFocus;

    @Override
    public void onAudioFocusChange(int focus) {
        // Focus changes that arrive after the player is released are ignored.
        if (mp == null) return;
        switch (focus) {
            case AudioManager.AUDIOFOCUS_LOSS:
                resumeOnFocus = false;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // On a transient loss the service records whether music was playing, so the next
                // GAIN resumes only in that case. A permanent loss never resumes.
                resumeOnFocus = playing;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers the volume to 20% and GAIN restores it to full.
                mp.setVolume(0.2f, 0.2f);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                mp.setVolume(1f, 1f);
                if (resumeOnFocus) { resumeOnFocus = false; resume(); }
                break;
        }
    }
}
