/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks; the pom
 * puts it on the test class path only. Audio rows inserted through insert() live in an in-memory
 * SQLite table, and query() answers with the caller's projection, selection, arguments and order.
 * Each inserted row also tells Robolectric's ShadowMediaPlayer (the stand-in for the device's
 * player) whether the row's URI, as MusicService.play() builds it, plays: a file that exists at
 * its DATA path plays for its DURATION, a missing one fails as a deleted file would.
 */
package local.semplice.musica;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

public class MediaStoreStub extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
				+ " album_id INTEGER, track INTEGER, duration INTEGER, _data TEXT, is_music INTEGER DEFAULT 1)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri riga = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				db.insertOrThrow("audio", null, values));
		DataSource sorgente = DataSource.toDataSource(getContext(), riga);
		if (new File(values.getAsString(MediaStore.Audio.Media.DATA)).exists())
			ShadowMediaPlayer.addMediaInfo(sorgente, new ShadowMediaPlayer.MediaInfo(
					values.getAsInteger(MediaStore.Audio.Media.DURATION), 0));
		else ShadowMediaPlayer.addException(sorgente, new IOException("file mancante"));
		return riga;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query("audio", projection, selection, args, null, null, order);
	}

	@Override public String getType(Uri uri) { return null; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
}
