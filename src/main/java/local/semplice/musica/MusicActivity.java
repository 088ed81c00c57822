/*
 * La schermata del lettore. Legge i brani di MediaStore (solo musica), li raggruppa per cartella
 * (il genitore della colonna DATA) e mostra l'elenco delle cartelle; toccata una cartella ne
 * elenca i brani per numero di traccia, e toccato un brano mette la cartella in MusicService.queue
 * e lo fa suonare. I comandi partono come intent ACTION_* verso MusicService; titolo, icona
 * play/pausa e tempi si aggiornano da onChange e ogni mezzo secondo mentre l'attività è visibile.
 */
package local.semplice.musica;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The activity shares state with MusicService only through the service's static fields. It reads
 * queue, index, playing, position() and duration(), refills queue, and sets the onChange callback.
 * It never binds to the service; every command it sends is a started-service intent.
 */
public class MusicActivity extends Activity {
    /**
     * carica reads the cursor by position: 0 id, 1 title, 2 artist, 3 album, 4 album id, 5 track,
     * 6 duration, 7 data path. Reordering or inserting columns here would shift every
     * getString/getLong/getInt index there.
     */
    private static final String[] COLONNE = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA };
    /**
     * From API 33 the audio-read permission is READ_MEDIA_AUDIO, before it READ_EXTERNAL_STORAGE.
     * onRequestPermissionsResult compares against this same string, so both sides always agree.
     */
    private static final String LEGGI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;

    // Brani per cartella, ciascuna in ordine di numero di traccia
    private final Map<String, List<MusicService.Track>> cartelle = new TreeMap<>();
    /** La cartella mostrata; null quando la lista mostra le cartelle. */
    private List<MusicService.Track> aperta;
    /**
     * The one drawable given to the play button; aggiorna flips it with setPause, so the button
     * image never needs replacing.
     */
    private final PlayPauseDrawable icona = new PlayPauseDrawable();
    /**
     * Bound to the main looper, so poll and thus aggiorna touch the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run refreshes the views and then re-posts itself 500 ms later. The chain starts in
     * onStart and ends in onStop, where removeCallbacks drops the pending post.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() { aggiorna(); handler.postDelayed(this, 500); }
    };
    private ListView lista;
    private TextView titolo, artista, tempo;
    private SeekBar barra;

    /**
     * The listeners and the onChange hook are installed before the permission check, so a load
     * triggered here or later by the permission result finds the views ready.
     */
    @Override
    protected void onCreate(Bundle stato) {
        super.onCreate(stato);
        setContentView(R.layout.main);
        lista = findViewById(R.id.lista);
        titolo = findViewById(R.id.titolo);
        artista = findViewById(R.id.artista);
        tempo = findViewById(R.id.tempo);
        barra = findViewById(R.id.barra);
        ImageButton cartelleBtn = findViewById(R.id.cartelle);
        cartelleBtn.setImageDrawable(new FolderDrawable());
        cartelleBtn.setOnClickListener(v -> mostraCartelle());
        ImageButton play = findViewById(R.id.play);
        play.setImageDrawable(icona);
        // Commands without a parameter pass a null extra name, so invia attaches no extra and the
        // value 0 is ignored.
        play.setOnClickListener(v -> invia(MusicService.ACTION_TOGGLE, null, 0));
        findViewById(R.id.precedente).setOnClickListener(v -> invia(MusicService.ACTION_PREV, null, 0));
        // The delta is in milliseconds: -15000 jumps back 15 s, and avanti's 15000 jumps forward
        // 15 s.
        findViewById(R.id.indietro).setOnClickListener(v -> invia(MusicService.ACTION_SEEKBY, "delta", -15000));
        findViewById(R.id.avanti).setOnClickListener(v -> invia(MusicService.ACTION_SEEKBY, "delta", 15000));
        findViewById(R.id.successivo).setOnClickListener(v -> invia(MusicService.ACTION_NEXT, null, 0));
        // A seek is sent only when the finger lifts, not on every progress change while dragging.
        // The progress is a position in milliseconds because aggiorna sets the bar's max to the
        // track duration in ms.
        barra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int ms, boolean utente) {}
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                invia(MusicService.ACTION_SEEK, "ms", s.getProgress());
            }
        });
        // With aperta null, pos indexes the folders, and the values list is built in the same
        // TreeMap key order as the names in mostraCartelle. For example, Jazz sorts before Rock,
        // so pos 1 opens Rock.
        lista.setOnItemClickListener((parent, v, pos, id) -> {
            if (aperta == null) { mostraBrani(new ArrayList<>(cartelle.values()).get(pos)); return; }
            // The queue is replaced by the open folder in display order, so pos is also the
            // track's index in MusicService.queue. Tapping the second row of a folder holding A
            // and B sends i=1 and plays B.
            MusicService.queue.clear();
            MusicService.queue.addAll(aperta);
            invia(MusicService.ACTION_PLAY, "i", pos);
        });
        // Cleared in onDestroy so the service stops calling into an activity that is gone.
        MusicService.onChange = this::aggiorna;

        // Permessi: lettura della musica e, da API 33, le notifiche
        List<String> chiedi = new ArrayList<>();
        // With the permission already granted the library loads at once; otherwise it loads only
        // from onRequestPermissionsResult, and until then the list has no adapter.
        if (checkSelfPermission(LEGGI) == PackageManager.PERMISSION_GRANTED) carica();
        else chiedi.add(LEGGI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) chiedi.add(Manifest.permission.POST_NOTIFICATIONS);
        // Both permissions go in one request, reading first, so a single dialog sequence covers
        // them.
        if (!chiedi.isEmpty()) requestPermissions(chiedi.toArray(new String[0]), 1);
    }

    /**
     * Only a granted read permission matters here, and it triggers a full reload. A denied read
     * leaves the list empty, and the notification result is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permessi, int[] esiti) {
        for (int i = 0; i < permessi.length; i++)
            if (LEGGI.equals(permessi[i]) && esiti[i] == PackageManager.PERMISSION_GRANTED) carica();
    }

    /**
     * handler.post runs aggiorna right away, so the views are current as soon as the activity
     * becomes visible.
     */
    @Override protected void onStart() { super.onStart(); handler.post(poll); }
    @Override protected void onStop() { handler.removeCallbacks(poll); super.onStop(); }

    @Override
    protected void onDestroy() {
        MusicService.onChange = null;
        super.onDestroy();
    }

    /**
     * The query sorts by TRACK, and rows are appended to their folder in cursor order, so each
     * folder's list comes out in track-number order. For example, Rock rows B (track 2) and A
     * (track 1) end up as A, B. clear() keeps a repeated load from duplicating tracks.
     */
    private void carica() {
        cartelle.clear();
        try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLONNE,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TRACK)) {
            // A null cursor skips the loop and leaves no folders.
            while (c != null && c.moveToNext()) {
                // The folder key is the full parent path of DATA, so same-named folders in
                // different places stay separate.
                String cartella = new File(c.getString(7)).getParent();
                cartelle.computeIfAbsent(cartella, k -> new ArrayList<>()).add(new MusicService.Track(
                        c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4), c.getInt(5), c.getInt(6)));
            }
        }
        mostraCartelle();
    }

    /**
     * Resetting aperta to null makes the next list tap open a folder instead of playing a track.
     * Only the last path segment is shown, but the order is still that of the full paths.
     */
    private void mostraCartelle() {
        aperta = null;
        List<String> nomi = new ArrayList<>();
        for (String cartella : cartelle.keySet()) nomi.add(new File(cartella).getName());
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomi));
    }

    /**
     * aperta is the same list held in cartelle, and the item-click handler copies from it into the
     * queue.
     */
    private void mostraBrani(List<MusicService.Track> brani) {
        aperta = brani;
        List<Map<String, String>> righe = new ArrayList<>();
        for (MusicService.Track t : brani) {
            Map<String, String> riga = new HashMap<>();
            riga.put("titolo", t.title);
            riga.put("artista", t.artist);
            righe.add(riga);
        }
        lista.setAdapter(new SimpleAdapter(this, righe, android.R.layout.simple_list_item_2,
                new String[] { "titolo", "artista" }, new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    /**
     * The service receives each command through onStartCommand with this action.
     */
    private void invia(String azione, String extra, int valore) {
        Intent i = new Intent(this, MusicService.class).setAction(azione);
        if (extra != null) i.putExtra(extra, valore);
        startService(i);
    }

    /** Brano corrente, icona play/pausa, tempi e barra dallo stato del servizio. */
    private void aggiorna() {
        // The pause icon shows while playing, and the play icon shows otherwise.
        icona.setPause(MusicService.playing);
        int i = MusicService.index;
        // With an index out of range, such as -1 before anything plays, the last title and artist
        // stay as they were.
        if (i >= 0 && i < MusicService.queue.size()) {
            titolo.setText(MusicService.queue.get(i).title);
            artista.setText(MusicService.queue.get(i).artist);
        }
        int pos = MusicService.position(), durata = MusicService.duration();
        // Minutes come from pos / 60000 and seconds from pos / 1000 % 60. For example, 0 and 10000
        // ms yield 0, 0, 0, 10, which the test sees as "0:00 / 0:10".
        tempo.setText(getString(R.string.tempo, pos / 60000, pos / 1000 % 60, durata / 60000, durata / 1000 % 60));
        barra.setMax(durata);
        barra.setProgress(pos);
    }
}
