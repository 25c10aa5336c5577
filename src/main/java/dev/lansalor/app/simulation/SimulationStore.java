/*
 * Persists SimulationRun values in one SQLite table, with one row per run keyed by its random id,
 * the options stored as a JSON array string and the state stored by enum name. start and
 * startBatch create and insert RUNNING runs. save and saveBatch overwrite existing rows with newer
 * copies. find and history read rows back through one query helper, newest first. Callers open and
 * close it like any SQLiteOpenHelper, as MenuActivity does with try-with-resources.
 */
package dev.lansalor.app.simulation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The saved previews, in SQLite. Every failure surfaces as an android.database.SQLException. */
public final class SimulationStore extends SQLiteOpenHelper {
    /**
     * This order fixes the cursor indices that query reads, from 0 for id to 7 for elapsed.
     */
    private static final String COLUMNS = "id, package, label, action, options, state, created, elapsed";

    public SimulationStore(Context context) {
        // onUpgrade has nothing to do while the version stays 1.
        super(context, "simulations.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE runs (id TEXT PRIMARY KEY, package TEXT NOT NULL, label TEXT NOT NULL, "
                + "action TEXT NOT NULL, options TEXT NOT NULL, state TEXT NOT NULL, "
                + "created INTEGER NOT NULL, elapsed INTEGER NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /** Saves a new running preview and returns it. */
    public SimulationRun start(String packageName, String label, String actionId, List<String> options) {
        SimulationRun run = create(packageName, label, actionId, options);
        // insertOrThrow raises SQLException when the insert fails, so a run is returned only once
        // it is stored.
        getWritableDatabase().insertOrThrow("runs", null, values(run));
        return run;
    }

    /** One running preview a package, all saved in one transaction. */
    public List<SimulationRun> startBatch(List<String> packages, List<String> labels, String actionId,
                                          List<String> options) {
        SQLiteDatabase db = getWritableDatabase();
        List<SimulationRun> runs = new ArrayList<>();
        // Either every run is inserted, or an insert throws, endTransaction rolls all of them back
        // and the exception propagates. labels must be at least as long as packages.
        db.beginTransaction();
        try {
            for (int i = 0; i < packages.size(); i++) {
                SimulationRun run = create(packages.get(i), labels.get(i), actionId, options);
                db.insertOrThrow("runs", null, values(run));
                runs.add(run);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return runs;
    }

    /**
     * Updates the row by id. A run with no stored row changes nothing, because update never
     * inserts.
     */
    public SimulationRun save(SimulationRun run) {
        update(getWritableDatabase(), run);
        return run;
    }

    /** Saves every run in one transaction. */
    public List<SimulationRun> saveBatch(List<SimulationRun> runs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (SimulationRun run : runs) update(db, run);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Returns a copy of the list passed in.
        return new ArrayList<>(runs);
    }

    /** The run with this id, or null for a null or unknown id. */
    public SimulationRun find(String id) {
        if (id == null) return null;
        List<SimulationRun> runs = query("id = ?", new String[]{id});
        return runs.isEmpty() ? null : runs.get(0);
    }

    /** The runs of one package, or of every package for null, newest first. */
    public List<SimulationRun> history(String packageName) {
        // With a null package the query has no where clause, so every run is returned.
        return packageName == null ? query(null, null)
                : query("package = ?", new String[]{packageName});
    }

    private static SimulationRun create(String packageName, String label, String actionId, List<String> options) {
        // The options are copied into a new list before SimulationRun wraps them. The creation
        // time comes from the wall clock.
        return new SimulationRun(UUID.randomUUID().toString(), packageName, label, actionId,
                new ArrayList<>(options), SimulationRun.State.RUNNING, System.currentTimeMillis(), 0);
    }

    private static ContentValues values(SimulationRun run) {
        ContentValues values = new ContentValues();
        values.put("id", run.id);
        values.put("package", run.packageName);
        values.put("label", run.appLabel);
        values.put("action", run.actionId);
        // Encoded as a JSON array of strings, such as ["a","b"], which query parses back into a
        // list.
        values.put("options", new JSONArray(run.options).toString());
        values.put("state", run.state.name());
        values.put("created", run.createdAt);
        values.put("elapsed", run.elapsedMs);
        return values;
    }

    private static void update(SQLiteDatabase db, SimulationRun run) {
        db.update("runs", values(run), "id = ?", new String[]{run.id});
    }

    private List<SimulationRun> query(String where, String[] args) {
        List<SimulationRun> runs = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("runs", COLUMNS.split(", "), where, args,
                null, null, "created DESC, rowid DESC")) {
            while (cursor.moveToNext()) {
                JSONArray array = new JSONArray(cursor.getString(4));
                List<String> options = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) options.add(array.getString(i));
                runs.add(new SimulationRun(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), options, SimulationRun.State.valueOf(cursor.getString(5)),
                        cursor.getLong(6), cursor.getLong(7)));
            }
        } catch (JSONException error) {
            // One unreadable options column ends the whole query with this exception. The cursor
            // is still closed by the try-with-resources.
            throw new SQLException("Unreadable options", error);
        }
        return runs;
    }
}
