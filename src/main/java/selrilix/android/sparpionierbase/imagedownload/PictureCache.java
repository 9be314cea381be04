package selrilix.android.sparpionierbase.imagedownload;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

/**
 * Process-wide cache of downloaded ad images, keyed by resource ID and persisted as JSON in the
 * app's cache directory.
 */
public class PictureCache {
    // Instanz des Cache
    private static PictureCache instance = null;
    // Einträge
    private HashMap<String, AdImage> entries = new HashMap<String, AdImage>();
    // Dateiname und dateipfad in den persistiert werden soll
    private String fileName = "PictureCache";
    private File cacheDir = null;


    private PictureCache() {
        this.cacheDir = AppUtils.getAppContext().getCacheDir();
        // Loading in the constructor means the first getInstance() call already returns the
        // entries stored on disk.
        this.loadFromFile();
    }

    public static PictureCache getInstance() {
        //Der Cache wird  bei erstmaligem Aufruf erzeugt.
        if (PictureCache.instance == null) {
            PictureCache.instance = new PictureCache();
        }
        return PictureCache.instance;
    }

    /** Schreibt den Anzeigencache in die dazu angelegte Datei */
    private void saveToFile() {
        // Datei holen
        File file = new File(this.cacheDir, this.fileName);

        //Entries ins json konvertieren und speichern
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            Gson json = new Gson();
            // The whole map is written each time, so the file always mirrors the current in-memory
            // entries.
            String daten = json.toJson(entries);
            fos.write(daten.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Liest die gespeicherten Anzeigen aus dem Speicher ein wenn vorhanden. */
    public synchronized void loadFromFile() {
        // Datei holen
        File file = new File(this.cacheDir, this.fileName);

        if (!file.exists()){
            AppLog.warn(this, "File ist nicht da.");
        } else {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] text = new byte[fis.available()];
                fis.read(text);
                fis.close();

                Gson gson = new Gson();
                Type typea = new TypeToken<HashMap<String, AdImage>>(){}.getType();
                // Gson returns null for an empty file, which is handled below instead of being
                // merged.
                HashMap<String, AdImage> anzahl = gson.fromJson(new String(text, AppUtils.UTF8_CHARSET), typea);
                if(anzahl==null){
                    AppLog.debug(this, "Es sind keine Daten im Speicher");
                }else{
                    // The stored entries are merged into the current map, not swapped in, so
                    // entries already in memory and absent from the file are kept.
                    this.entries.putAll(anzahl);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    /** Fügt die angegebenen Anzeigen hinzu und speichert die Anzeigen-Liste im Speicher */
    public synchronized void addAll(List<AdImage> searchResult) {

        for (AdImage element : searchResult){
            // A duplicate resource ID replaces the older entry.
            this.entries.put(element.getResourceId(), element);
        }
        this.saveToFile();
    }
    /** Liefert die Anzahl an Anzeigen im Cache zurück */
    public int size() {
        return this.entries.size();
    }

    /** Gibt zurück ob eine Anzeige mit der angegebenen ID im Cache vorhanden ist */
    public boolean contains(String imageId) {
        return entries.containsKey(imageId);
    }

    /** Liefert alle Anzeigen des Caches zurück */
    public List<AdImage> getAll() {
        // A copy is returned, so callers can change the list without touching the cache.
        return new ArrayList<AdImage>(this.entries.values());
    }

    public List<AdImage> getByType(AdImage.AdCategory type){
        List<AdImage> entrys = new ArrayList<AdImage>();
        for (String imgname : entries.keySet()){
            AdImage f = entries.get(imgname);
            if(f.getCategory() == type)    entrys.add(f);
        }
        return entrys;
    }

    public synchronized void removeBlacklisted(List<String> blacklist) {
        AppLog.debug(this, "Entferne " + blacklist.size() + " Bilder aufgrund von BlackList.");
        for (String imgname : blacklist){
            this.entries.remove(imgname);
        }
        this.saveToFile();
    }

    /**
     * Entfernt alle abgelaufenen Anzeigen aus dem Cache
     */
    public void removeExpired() {
        Calendar todayCal = Calendar.getInstance();

        Calendar calendar = Calendar.getInstance(); //initializing the calendar
        // The loop works on a copy of the keys, so removing entries inside it does not throw a
        // ConcurrentModificationException.
        ArrayList<String> listKeys = new ArrayList();
        listKeys.addAll(this.entries.keySet());
        for (String imgname : listKeys) {
            String tillDate = this.entries.get(imgname).getTillDate();
            if(tillDate != null){
                // The tillDate is read as "day.month.year" split on a literal dot. For example,
                // "31.12.24" becomes 31 December 2024.
                String[] parts = tillDate.split(Pattern.quote("."));
                int year = Integer.parseInt(parts[2]);
                // Two-digit years are taken as 20xx.
                if (year < 2000) year = year +2000;
                int month = Integer.parseInt(parts[1])-1; //januar und so
                int day = Integer.parseInt(parts[0]);
                // The ad stays valid through the last second of its end day and is removed only
                // once that moment has passed.
                calendar.set(year, month, day, 23, 59, 59);
                if(calendar.before(todayCal))this.entries.remove(imgname);
            }
        }
        this.saveToFile();
    }
}
