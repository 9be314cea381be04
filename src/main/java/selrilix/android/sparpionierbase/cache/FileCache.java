/*
 * Keeps a map of string keys to JSON strings and stores it, AES-encrypted through AesCipher, in
 * one file under the app's cache directory. put and get touch only the in-memory map; load
 * replaces the map from the file, and save overwrites the file with it. Gson here uses its default
 * date format, so values are not interchangeable with ContextCache's. Both the directory and the
 * file are looked up through the application context on every call.
 */
package selrilix.android.sparpionierbase.cache;

import android.content.Context;

import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Verwendet FileSystem, um Objekte in einer Datei zu speichern.
 */
public class FileCache {

    private String fileName;
    private Map<String, String> entries;

    public FileCache(String fileName) {
        this.fileName = fileName;
        entries = new HashMap<>();
    }

    public void load() {
        // A missing file keeps the current map, which starts empty.
        if (!getFile().exists()) {
            AppLog.debug(this, "Datei " + fileName + " wurde nicht gefunden.");
            // Datei existiert nicht.
        } else {
            File entryPath = getFile();
            byte[] buffer = new byte[(int) entryPath.length()];
            FileInputStream inputStream;
            try {
                inputStream = new FileInputStream(entryPath);
                inputStream.read(buffer);
                inputStream.close();
                // Entschluesseln
                String jsonString = AesCipher.decrypt(buffer);
                Gson gson = new Gson();
                entries = gson.fromJson(jsonString, new TypeToken<HashMap<String, String>>() {
                }.getType());
            } catch (IOException e) {
                AppLog.errorWithThrowable(this, "Datei wurde nicht gefunden. - Exception", e);
                e.printStackTrace();
            }
            // A failed decrypt gives null, and Gson maps null input to null, so an undecryptable
            // file ends as an empty map.
            if (entries == null) {
                entries = new HashMap<>();
            }
        }
    }

    public void save() {
        // Android may clear the cache directory, so it is recreated before writing.
        if (!getCacheDirectory().exists()) {
            getCacheDirectory().mkdirs();
        }
        File entriesPath = getFile();
        try {
            FileOutputStream outputStream = null;
            // false means overwrite, not append, so each save replaces the whole file.
            outputStream = new FileOutputStream(entriesPath, false);
            // JSon String erstellen
            Gson gson = new Gson();
            String jsonString = gson.toJson(entries);
            // Verschluesseln
            byte[] encrypt = AesCipher.encrypt(jsonString);
            // Aufs Dateisystem schreiben
            outputStream.write(encrypt);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.errorWithThrowable(this, "Daten für " + fileName + " können nicht gespeichert werden - Exception", e);
        }
    }

    /**
     * Gibt das Objekt mit dieser ID als den gegebenen Typ zurück.
     * Wenn das Dekodieren fehlschlägt, wird "null" zurückgegeben.
     */
    public <T> T get(String id, Type type) {
        Gson gson = new Gson();
        T object = null;
        try {
            // A missing id gives null JSON and so a null result; any decode error is swallowed and
            // also gives null.
            object = gson.fromJson(entries.get(id), type);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Speichert das übergebene Objekt als JSON unter der ID in der Liste.
     */
    public <T> void put(String id, T object) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(object);
        entries.put(id, jsonString);
    }

    public File getFile() {
        return new File(getCacheDirectory(), fileName);
    }

    private File getCacheDirectory() {
        Context context = AppUtils.getAppContext();
        return context.getCacheDir();
    }
}
