/*
 * Keeps a map of string keys to JSON strings in memory and persists it as one encrypted file in
 * the app's private file area. load must run before save or clear, because it alone stores the
 * Context they write with, and it replaces the map. get and put encode values with Gson using the
 * date format yyyy/MM/dd HH:mm:ss. The cipher, AES by default and DES when asked, has to match
 * between load and save. The methods that read or write the map lock on the instance.
 */
package selrilix.android.sparpionierbase.cache;

import android.content.Context;
import android.util.Log;

import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Speichert Objekte als JSON verschlüsselt in einer privaten App-Datei. Benötigt "Context" zum
 * Lesen/Schreiben.
 */
public class ContextCache {

    private String fileName;
    private Map<String, String> entries;
    private Context context;
    /**
     * Only a completed readFile sets this; an early return on a read error leaves it false.
     */
    private boolean loaded;

    public ContextCache(String fileName) {
        this.fileName = fileName;
        entries = new HashMap<>();
    }

    public boolean isLoaded() {
        return(loaded);
    }

    /**
     * Lädt die Datei mit dem Context.
     */
    public void load(Context context, boolean useDes) {
        this.context = context;
        readFile(useDes);
    }

    /**
     * Same as load(context, false): the file is read with AES.
     */
    public void load(Context context) {
        this.context = context;
        readFile(false);
    }

    private synchronized void readFile(boolean useDes) {
        // The map is cleared first, so a read that fails before decoding leaves entries null
        // rather than keeping the old map. get then returns null, and save writes an empty map.
        entries = null;
        // File.length() is 0 for a missing file, so a first run skips reading and ends with an
        // empty map.
        long fileSize = context.getFileStreamPath(fileName).length();
        if (fileSize > 0L) {
            // The buffer is one int-indexed array, so a file over Integer.MAX_VALUE bytes is
            // refused.
            if(fileSize <= Integer.MAX_VALUE) {
                FileInputStream inputStream;
                byte[] buffer = new byte[(int)fileSize];
                try {
                    inputStream = context.openFileInput(fileName);
                }
                catch(FileNotFoundException e) {
                    AppLog.error(this, "Lesen fehlgeschlagen, da Datei " + fileName + " nicht gefunden");
                    return;
                }
                try {
                    inputStream.read(buffer);
                    inputStream.close();
                }
                catch(IOException e) {
                    AppLog.error(this, "Konnte Datei " + fileName + " nicht lesen oder FileInputStream nicht schließen");
                    return;
                }
                String jsonString;
                if(useDes) {
                    jsonString = DesCipher.decrypt(buffer);
                }
                else {
                    // A failed decrypt yields null, and Gson returns null for null input, so the
                    // check below turns that case into an empty map.
                    jsonString = AesCipher.decrypt(buffer);
                }
                Gson gson = new Gson();
                entries = gson.fromJson(jsonString, new TypeToken<HashMap<String, String>>() {
                }.getType());
            }
            else {
                AppLog.error(this, "Lesen fehlgeschlagen, da Datei " + fileName + " zu groß");
                return;
            }
        }
        if (entries == null) {
            entries = new HashMap<>();
        }
        loaded = true;
    }

    public void save() {
        // Writes with AES, matching load(Context).
        save(false);
    }

    public synchronized void save(boolean useDes) {
        Map<String, String> safeEntries;
        if(entries == null) {
            // Nicht geladen: wenigstens eine leere Liste schreiben.
            safeEntries = new HashMap<>();
        }
        else {
            safeEntries = entries;
        }
        FileOutputStream outputStream;
        try {
            // MODE_PRIVATE truncates and replaces the file. context is null unless load ran, so
            // this call needs a prior load.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        }
        catch(FileNotFoundException e) {
            AppLog.error(this, "Schreiben fehlgeschlagen, da Datei " + fileName + " nicht gefunden");
            return;
        }
        Gson gson = new Gson();
        byte[] encrypted;
        try {
            if(useDes) {
                encrypted = DesCipher.encrypt(gson.toJson(safeEntries));
            }
            else {
                encrypted = AesCipher.encrypt(gson.toJson(safeEntries));
            }
            if(encrypted.length <= Integer.MAX_VALUE) {
                outputStream.write(encrypted);
                outputStream.close();
            }
            else {
                AppLog.error(this, "Schreiben fehlgeschlagen, da Datei " + fileName + " sonst zu groß");
            }
        } catch (IOException e) {
            AppLog.error(this, "Konnte Datei " + fileName + " nicht schreiben oder FileOutputStream nicht schließen");
        }
    }

    /**
     * Dekodiert mit dem Datumsformat "yyyy/MM/dd HH:mm:ss", bei Fehlschlag mit dem Standard-Datumsformat.
     */
    public <T> T get(String key, Type type) {
        return(get(key, true, type));
    }

    public synchronized <T> T get(String key, boolean forDates, Type type) {
        T object = null;
        if(entries != null) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm:ss").create();
            // With forDates, a JsonSyntaxException from the custom format is retried with a plain
            // Gson, e.g. a date written in Gson's default format fails the slash pattern but
            // parses on the retry. If both attempts fail, the result is null.
            if(forDates == true) {
                try {
                    object = gson.fromJson(entries.get(key), type);
                }
                catch(JsonSyntaxException e) {
                    // Fallback: mit dem Standard-Datumsformat dekodieren.
                    AppLog.warn(this, "File " + fileName + ", Key " + key + ": Json-Decode failed with Type " + type + ". Trying default Date format.");
                    gson = new Gson();
                    try {
                        object = gson.fromJson(entries.get(key), type);
                    }
                    catch(JsonSyntaxException ee) {
                        AppLog.error(this, "Json-Decode also failed with default Date format.\nJSON is: " + entries.get(key));
                        object = null;
                    }
                }
            }
            else {
                // Without forDates, a syntax error is not caught and propagates to the caller.
                object = gson.fromJson(entries.get(key), type);
            }
        }
        return(object);
    }

    public <T> T get(String key, Type type, T defaultValue) {
        T cachedObject = get(key, type);
        // A stored JSON null and a missing key both give null, so both yield defaultValue.
        return(cachedObject != null ? cachedObject : defaultValue);
    }

    /**
     * Kodiert mit dem Datumsformat "yyyy/MM/dd HH:mm:ss".
     */
    public <T> void put(String key, T object) {
        put(key, object, null);
    }

    /**
     * @param type Kann "null" sein, wenn toJson() automatisch erkennen kann.
     */
    public synchronized <T> void put(String id, T object, Type type) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm:ss").create();
        String jsonString;
        // A null type lets Gson use the runtime class, which loses generic parameters such as a
        // List's element type.
        if(type == null) {
            jsonString = gson.toJson(object);
        }
        else {
            jsonString = gson.toJson(object, type);
        }
        // Only the in-memory map changes; nothing reaches the file until save.
        entries.put(id, jsonString);
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    /**
     * The empty map is written at once with AES, whichever cipher load used.
     */
    public synchronized void clear() { entries = new HashMap<>(); save(); }

    public void delete() {
        Context theContext;
        if(context == null) {
            // A cache that was never loaded has no Context, so the application context is used to
            // locate the file.
            theContext = AppUtils.getAppContext();
        }
        else {
            theContext = context;
        }
        if(theContext.getFileStreamPath(fileName).delete() == false) {
            AppLog.warn(this, "Konnte Datei " + fileName + " nicht löschen");
        }
    }

    public synchronized void restore(byte[] data) {
        // Decryption is always AES, so data must come from the AES form of this cache's file. The
        // map is replaced but neither saved nor marked loaded.
        final String dataAsString = AesCipher.decrypt(data);
        Gson gson = new Gson();
        entries = gson.fromJson(dataAsString, new TypeToken<HashMap<String, String>>() {
        }.getType());
        Log.d("datasync", "mOptionList is null: " + (entries == null));
        if (entries == null) {
            entries = new HashMap<>();
        }
    }

}
