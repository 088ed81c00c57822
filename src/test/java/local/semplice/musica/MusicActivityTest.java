/*
 * Robolectric tests launch the player screen through the manifest's launch intent, against a
 * MediaStoreStub provider seeded with three tracks in two folders. The tests cover the folder
 * list, the permission request, track order, queue filling and the play command, each button's
 * intent, and view refreshes from onChange and the half-second poll. Intents sent to MusicService
 * are taken one at a time from the application's started-service queue. MusicService state is
 * static, so Brani.azzera resets it after every test.
 */
package local.semplice.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * Native graphics mode lets Brani.pixel rasterize the play button's drawable to check which icon
 * it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private ListView lista;

	/**
	 * B (track 2) is inserted before A (track 1), so a track-ordered list can be told apart from
	 * insertion order. All three files exist, so each track plays.
	 */
	@Before
	public void brani() throws Exception {
		// The provider must be registered under authority "media" before the inserts reach it.
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		Brani.inserisci(new File(tmp.getRoot(), "Rock"), "B", 2, true);
		Brani.inserisci(new File(tmp.getRoot(), "Rock"), "A", 1, true);
		Brani.inserisci(new File(tmp.getRoot(), "Jazz"), "C", 1, true);
	}

	@After public void azzera() { Brani.azzera(); }

	/** Avvia l'app dall'intent di lancio del manifest. */
	private void avvia(boolean permesso) throws Exception {
		if (permesso) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.POST_NOTIFICATIONS);
		// Launching by the manifest's launcher entry also checks that the manifest points at the
		// player activity.
		Intent lancio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Class.forName(lancio.getComponent().getClassName())
				.asSubclass(Activity.class), lancio).setup();
		activity = controller.get();
		lista = activity.findViewById(R.id.lista);
	}

	/**
	 * Each call removes the next recorded intent, so every assertion consumes exactly the intent
	 * its click produced.
	 */
	private Intent inviato() { return shadowOf(app).getNextStartedService(); }

	@Test
	public void mostraLeCartelleAllAvvio() throws Exception {
		avvia(true);
		ListAdapter a = lista.getAdapter();
		assertEquals(2, a.getCount());
		// Jazz precedes Rock because folders are keyed and sorted by full path under the same
		// temporary root.
		assertEquals("Jazz", a.getItem(0));
		assertEquals("Rock", a.getItem(1));
	}

	@Test
	public void senzaPermessoLaListaRestaVuotaEIlPermessoVieneChiesto() throws Exception {
		avvia(false);
		// Without the permission the load never runs, so the list has either no adapter or an
		// empty one.
		assertTrue(lista.getAdapter() == null || lista.getAdapter().isEmpty());
		// The order matches onCreate: the read permission first, then notifications.
		assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void unaCartellaElencaIBraniPerNumeroDiTraccia() throws Exception {
		avvia(true);
		// Item 1 is Rock; its rows show A before B because they are sorted by track number.
		shadowOf(lista).performItemClick(1);
		ListAdapter a = lista.getAdapter();
		assertEquals(2, a.getCount());
		assertEquals("A", ((Map<?, ?>) a.getItem(0)).get("titolo"));
		assertEquals("di A", ((Map<?, ?>) a.getItem(0)).get("artista"));
		assertEquals("B", ((Map<?, ?>) a.getItem(1)).get("titolo"));
		// The folder button switches the list back to folder names.
		activity.findViewById(R.id.cartelle).performClick();
		assertEquals("Jazz", lista.getAdapter().getItem(0));
	}

	@Test
	public void unBranoRiempieLaCodaEIlServizioLoSuona() throws Exception {
		avvia(true);
		// The first click opens Rock and the second plays its row 1, which is B, after filling the
		// queue with A and B.
		shadowOf(lista).performItemClick(1);
		shadowOf(lista).performItemClick(1);
		assertEquals(2, MusicService.queue.size());
		assertEquals("A", MusicService.queue.get(0).title);
		Intent play = inviato();
		assertEquals(MusicService.ACTION_PLAY, play.getAction());
		assertEquals(1, play.getIntExtra("i", -1));
		// The captured intent is delivered to a real service instance. Its onChange then updates
		// the activity, whose title becomes B and whose time reads 0:10 from the 10000 ms
		// duration.
		ServiceController<MusicService> servizio = Robolectric.buildService(MusicService.class, play).create();
		servizio.startCommand(0, 1);
		assertEquals(1, MusicService.index);
		assertTrue(MusicService.playing);
		assertEquals("B", ((TextView) activity.findViewById(R.id.titolo)).getText().toString());
		assertEquals("0:00 / 0:10", ((TextView) activity.findViewById(R.id.tempo)).getText().toString());
		servizio.destroy();
	}

	/**
	 * The extra value is checked only for commands that carry one.
	 */
	private void controllo(int id, String azione, String extra, int valore) {
		activity.findViewById(id).performClick();
		Intent i = inviato();
		assertEquals(azione, i.getAction());
		if (extra != null) assertEquals(valore, i.getIntExtra(extra, 0));
	}

	@Test
	public void ogniComandoInviaLaSuaAzione() throws Exception {
		avvia(true);
		controllo(R.id.precedente, MusicService.ACTION_PREV, null, 0);
		controllo(R.id.indietro, MusicService.ACTION_SEEKBY, "delta", -15000);
		controllo(R.id.play, MusicService.ACTION_TOGGLE, null, 0);
		controllo(R.id.avanti, MusicService.ACTION_SEEKBY, "delta", 15000);
		controllo(R.id.successivo, MusicService.ACTION_NEXT, null, 0);
		SeekBar barra = activity.findViewById(R.id.barra);
		barra.setMax(10000);
		barra.setProgress(4000);
		// Calling the listener directly simulates the end of a drag; progress 4000 is sent as 4000
		// ms.
		shadowOf(barra).getOnSeekBarChangeListener().onStopTrackingTouch(barra);
		Intent seek = inviato();
		assertEquals(MusicService.ACTION_SEEK, seek.getAction());
		assertEquals(4000, seek.getIntExtra("ms", 0));
	}

	@Test
	public void onChangeEIlControlloPeriodicoAggiornanoIconaETitolo() throws Exception {
		avvia(true);
		ImageButton play = activity.findViewById(R.id.play);
		// Service state is set by hand with no service running, so only the activity's refresh
		// paths are exercised.
		MusicService.queue.add(new MusicService.Track(1, "Titolo", "Artista", null, 0, 1, 1000));
		MusicService.index = 0;
		MusicService.playing = true;
		MusicService.onChange.run();
		assertEquals("Titolo", ((TextView) activity.findViewById(R.id.titolo)).getText().toString());
		assertEquals("Artista", ((TextView) activity.findViewById(R.id.artista)).getText().toString());
		// Point (66, 32) lies inside the right pause bar and outside the play triangle, so white
		// there means the pause icon is shown.
		assertEquals(Color.WHITE, Brani.pixel(play.getDrawable(), 66, 32));   // barra della pausa
		MusicService.playing = false;
		// Advancing 500 ms lets the self-posting poll run aggiorna, which picks up playing=false
		// without any onChange call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // il controllo periodico
		assertEquals(Color.TRANSPARENT, Brani.pixel(play.getDrawable(), 66, 32));
		// Destroying the activity must clear the hook it installed.
		controller.destroy();
		assertNull(MusicService.onChange);
	}
}
