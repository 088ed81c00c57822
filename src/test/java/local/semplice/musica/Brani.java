// Aiuti dei test: brani nel MediaStore finto, disegno delle icone, stato statico del servizio.
package local.semplice.musica;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore.Audio.Media;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

class Brani {
	/** Inserisce un brano di 10 s; il suo file esiste solo se suona. */
	static MusicService.Track inserisci(File cartella, String titolo, int traccia, boolean suona) throws IOException {
		File file = new File(cartella, titolo + ".mp3");
		if (suona) {
			cartella.mkdirs();
			file.createNewFile();
		}
		ContentValues v = new ContentValues();
		v.put(Media.TITLE, titolo);
		v.put(Media.ARTIST, "di " + titolo);
		v.put(Media.TRACK, traccia);
		v.put(Media.DURATION, 10000);
		v.put(Media.DATA, file.getPath());
		long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Media.EXTERNAL_CONTENT_URI, v));
		return new MusicService.Track(id, titolo, "di " + titolo, null, 0, traccia, 10000);
	}

	/** Colore del punto (x, y) dell'icona disegnata in 100x100. */
	static int pixel(Drawable d, int x, int y) {
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, 100, 100);
		d.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	static void azzera() {
		MusicService.queue.clear();
		MusicService.index = -1;
		MusicService.playing = false;
		MusicService.onChange = null;
	}
}
