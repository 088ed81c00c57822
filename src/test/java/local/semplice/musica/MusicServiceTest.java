/*
 * Robolectric tests drive MusicService only through action intents, reusing one ServiceController
 * that the first command creates. The queue is filled with 10 s tracks whose files either exist or
 * not, so MediaStoreStub registers each one with ShadowMediaPlayer as playable or failing on load.
 * Idling the main looper advances time and with it the shadow players' playback. A media-player
 * create listener and an onChange counter record how many players were made and how often the
 * service reported a change. Each test ends by destroying the service and resetting its static
 * state.
 */
package local.semplice.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicService> servizio;
	/** Il lettore creato per ultimo dal servizio, e quanti ne ha creati. */
	private ShadowMediaPlayer lettore;
	/**
	 * lettori counts players created and cambi counts onChange calls. brani numbers the tracks so
	 * titles and track numbers stay unique within a test.
	 */
	private int lettori, cambi, brani;

	@Before
	public void prepara() {
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		// The listener is set before each test, so lettore always refers to the player the service
		// made last.
		ShadowMediaPlayer.setCreateListener((mp, ombra) -> { lettore = ombra; lettori++; });
		// Replacing onChange with a counter lets tests assert how many change notifications the
		// service sent.
		MusicService.onChange = () -> cambi++;
	}

	@After
	public void chiudi() {
		if (servizio != null) servizio.destroy();
		Brani.azzera();
	}

	/** Mette in coda un brano da 10 s per ogni valore: true suona, false ha il file mancante. */
	private void coda(boolean... suonano) throws Exception {
		// The title uses brani before the increment and the track number after it. For example,
		// the first call adds title t0 with track 1, the second t1 with track 2.
		for (boolean suona : suonano)
			MusicService.queue.add(Brani.inserisci(tmp.getRoot(), "t" + brani, ++brani, suona));
	}

	/**
	 * The first command builds and creates the service with its intent. Later ones deliver their
	 * intent to the same instance, so playback state carries over between commands.
	 */
	private void comando(String azione, String extra, int valore) {
		Intent i = new Intent(app, MusicService.class).setAction(azione);
		if (extra != null) i.putExtra(extra, valore);
		if (servizio == null) servizio = Robolectric.buildService(MusicService.class, i).create();
		servizio.withIntent(i).startCommand(0, 1);
	}

	private void play(int i) { comando(MusicService.ACTION_PLAY, "i", i); }
	private void comando(String azione) { comando(azione, null, 0); }
	/**
	 * Idling the main looper moves the clock forward, and the shadow players progress by the same
	 * amount.
	 */
	private static void passano(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/**
	 * Reads the listener from the most recent focus request, so it follows any new request the
	 * service makes after a resume.
	 */
	private AudioManager.OnAudioFocusChangeListener focus() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		return shadowOf(am).getLastAudioFocusRequest().listener;
	}

	@Test
	public void playSuonaIlBranoConNotifica() throws Exception {
		coda(true, true);
		// Index 1 is t1, so the foreground notification is titled t1, and its content intent opens
		// MusicActivity. cambi is 1, meaning a single onChange for the play.
		play(1);
		assertEquals(1, MusicService.index);
		assertTrue(MusicService.playing);
		assertEquals(10000, MusicService.duration());
		assertEquals(1, cambi);
		Notification n = shadowOf(servizio.get()).getLastForegroundNotification();
		assertEquals("t1", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MusicActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void togglePausaERiprendeDallaStessaPosizione() throws Exception {
		coda(true);
		play(0);
		passano(3000);
		comando(MusicService.ACTION_TOGGLE);
		assertFalse(MusicService.playing);
		passano(2000);
		// 3 s played before the pause; the 2 s while paused do not count, so the position is still
		// 3000.
		assertEquals(3000, MusicService.position());
		comando(MusicService.ACTION_TOGGLE);
		passano(1000);
		assertTrue(MusicService.playing);
		// 3000 ms before the pause plus 1000 ms after resuming gives 4000.
		assertEquals(4000, MusicService.position());
	}

	@Test
	public void nextEPrevConIBordi() throws Exception {
		coda(true, true, true);
		play(2);
		// NEXT on the last index keeps index 2 and creates no player (lettori stays 1).
		comando(MusicService.ACTION_NEXT);
		assertEquals(2, MusicService.index);
		assertEquals(1, lettori);
		comando(MusicService.ACTION_PREV);
		comando(MusicService.ACTION_PREV);
		assertEquals(0, MusicService.index);
		passano(3000);
		comando(MusicService.ACTION_PREV);
		assertEquals(0, MusicService.index);
		// Two PREVs made players 2 and 3. PREV at index 0 after 3 s restarts the same track from 0
		// without creating a fourth player.
		assertEquals(3, lettori);
		assertEquals(0, MusicService.position());
	}

	@Test
	public void seekEDeltaLimitato() throws Exception {
		coda(true);
		play(0);
		comando(MusicService.ACTION_SEEK, "ms", 4000);
		assertEquals(4000, MusicService.position());
		comando(MusicService.ACTION_SEEKBY, "delta", -15000);
		// 4000 minus 15000 is clamped to 0.
		assertEquals(0, MusicService.position());
		comando(MusicService.ACTION_SEEKBY, "delta", 15000);
		// 0 plus 15000 exceeds the 10000 ms track, and the test expects 9500, 500 ms short of the
		// end.
		assertEquals(9500, MusicService.position());
	}

	@Test
	public void laFineDelBranoPassaAlProssimoELaFineDellaCodaSiFerma() throws Exception {
		coda(true, true);
		play(0);
		// After 10 s the first track finishes and playback moves on to index 1.
		passano(10000);
		assertEquals(1, MusicService.index);
		assertTrue(MusicService.playing);
		passano(10000);
		assertEquals(1, MusicService.index);
		assertFalse(MusicService.playing);
		// The end of the last track stops playback and duration() reports 0; TOGGLE then replays
		// index 1.
		assertEquals(0, MusicService.duration());
		comando(MusicService.ACTION_TOGGLE);
		assertEquals(1, MusicService.index);
		assertTrue(MusicService.playing);
	}

	@Test
	public void iBraniIllegibiliVengonoSaltati() throws Exception {
		// The first track's file is missing, so loading it fails and playback moves on to index 1.
		coda(false, true);
		play(0);
		assertEquals(1, MusicService.index);
		assertTrue(MusicService.playing);
		MusicService.queue.clear();
		coda(false, false, false);
		lettori = 0;
		play(0);
		// With three missing files the service tries one player per track, three in all, and then
		// stops.
		assertEquals(3, lettori);
		assertFalse(MusicService.playing);
	}

	@Test
	public void unErroreDuranteLaRiproduzioneSaltaAlProssimo() throws Exception {
		coda(true, true);
		// The URI is built from EXTERNAL_CONTENT_URI and the track id, matching the key the
		// provider registered. This schedules the first track to fail at 2000 ms, after which the
		// service moves on to index 1.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MusicService.queue.get(0).id)))
				.scheduleErrorAtOffset(2000, 1, 0);
		play(0);
		passano(2000);
		assertEquals(1, MusicService.index);
		assertTrue(MusicService.playing);
	}

	@Test
	public void ilFocusAudioPausaRiprendeEAbbassa() throws Exception {
		coda(true);
		play(0);
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(MusicService.playing);
		// A permanent loss pauses playback, and a later gain does not resume it.
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(MusicService.playing);
		// TOGGLE resumes playback so the transient-loss case starts from playing.
		comando(MusicService.ACTION_TOGGLE);
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(MusicService.playing);
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// A transient loss followed by a gain resumes playback.
		assertTrue(MusicService.playing);
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// A duckable loss lowers the volume to 0.2, and the next gain restores 1.
		assertEquals(0.2f, lettore.getLeftVolume(), 0f);
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, lettore.getLeftVolume(), 0f);
	}

	@Test
	public void staccareLeCuffieMetteInPausa() throws Exception {
		coda(true);
		play(0);
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		// The broadcast reaches the service's receiver only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MusicService.playing);
	}

	@Test
	public void toltaDaiRecentiSiFerma() throws Exception {
		coda(true);
		play(0);
		cambi = 0;
		servizio.get().onTaskRemoved(null);
		assertTrue(shadowOf(servizio.get()).isStoppedBySelf());
		// Setting servizio to null keeps chiudi from destroying the service a second time. The
		// single cambi counts the one notification sent between task removal and destroy.
		servizio.destroy();
		servizio = null;
		assertFalse(MusicService.playing);
		assertEquals(0, MusicService.position());
		assertEquals(0, MusicService.duration());
		assertEquals(1, cambi);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void leIconeSiDisegnanoDoveDiconoICommenti() {
		// Bounds are 100x100, so the icons' centre is (50, 50).
		PlayPauseDrawable pp = new PlayPauseDrawable();
		// Triangolo: da cx-15.12 alla punta a cx+22.68, alto 42
		assertEquals(Color.WHITE, Brani.pixel(pp, 50, 50));
		// The triangle's left edge is at 50-15.12 = 34.88, so x 37 is inside and x 33 outside.
		assertEquals(Color.WHITE, Brani.pixel(pp, 37, 50));
		assertEquals(Color.TRANSPARENT, Brani.pixel(pp, 33, 50));
		assertEquals(Color.TRANSPARENT, Brani.pixel(pp, 66, 32));
		pp.setPause(true);
		// Barre: cx-19.32..cx-5.88 e cx+5.88..cx+19.32, da cy-21 a cy+21
		assertEquals(Color.WHITE, Brani.pixel(pp, 31, 50));
		// The right bar spans 55.88..69.32 and y 29..71, so (66, 32) is inside it.
		assertEquals(Color.WHITE, Brani.pixel(pp, 66, 32));
		// x 50 falls in the gap between the bars, x 70 lies right of the right bar, and y 27 lies
		// above their top at 29.
		assertEquals(Color.TRANSPARENT, Brani.pixel(pp, 50, 50));
		assertEquals(Color.TRANSPARENT, Brani.pixel(pp, 70, 50));
		assertEquals(Color.TRANSPARENT, Brani.pixel(pp, 40, 27));
		FolderDrawable cartella = new FolderDrawable();
		// Linguetta 24..47.4 x 30..42, corpo 24..76 x 36..70
		assertEquals(Color.WHITE, Brani.pixel(cartella, 30, 32));
		assertEquals(Color.TRANSPARENT, Brani.pixel(cartella, 49, 32));
		// (60, 38) is in the body, and y 72 lies below its bottom at 70.
		assertEquals(Color.WHITE, Brani.pixel(cartella, 60, 38));
		assertEquals(Color.TRANSPARENT, Brani.pixel(cartella, 50, 72));
	}
}
