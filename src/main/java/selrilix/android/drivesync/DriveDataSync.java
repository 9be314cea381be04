/*
 * Keeps a fixed set of named files in sync with the Drive app data folder through the Drive v2
 * client. The constructor registers each file name with an empty state map in fileStates and
 * builds the Drive client on a background thread. connect lists the matching app-folder files and
 * downloads newer content into those maps. checkForUpdates walks the change feed after
 * largestChangeId and downloads newer versions, and saveFiles uploads local app files by inserting
 * or updating them. Each worker thread holds lock while it uses driveService and fileStates, and
 * listeners run through activity.runOnUiThread, so they fire only while an activity is set.
 */
package selrilix.android.drivesync;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import selrilix.android.callback.DataCallback;
import selrilix.android.callback.DoneCallback;
import selrilix.android.callback.ErrorCallback;
import selrilix.android.callback.ReadyCallback;

import selrilix.android.changelog.CacheEntryComparator;
import selrilix.android.changelog.ChangeRecord;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance tracks the titles given at construction; that set of keys in fileStates never grows
 * afterwards, and every Drive title handled later is looked up in it.
 */
public class DriveDataSync {

    private Context context;
    private String accountName;
    /**
     * Holds the per-title modified date and version written by putMetadata, plus the change ID
     * written by checkForUpdates. buildAppFolderQuery reads it to narrow listings. The
     * ChangeRecord passed to connectWithMetadata only supplies its change ID and is not stored
     * here.
     */
    private ChangeRecord metadataStore = new ChangeRecord();
    /**
     * Maps a Drive title to the local file name read when saving; a title without an entry is read
     * from a local file of the same name.
     */
    private Map<String, String> fileNameMap = new HashMap<String, String>();
    private Drive driveService;
    /**
     * Per-title state with the keys "FILE_ID", "DOWNLOAD_URL", "CONTENT", "VERSION" and
     * "MODIFIED_DATE"; its size also caps how many changes checkForUpdates collects.
     */
    private Map<String, Map<String, Object>> fileStates = new HashMap<String, Map<String, Object>>();
    /**
     * Shared by the connection, save and update-check threads so their Drive calls and fileStates
     * edits do not interleave.
     */
    private final Object lock = new Object();
    private ReadyCallback updateListener;
    private DoneCallback savedListener;
    private DataCallback contentListener;
    private ErrorCallback errorListener;
    /**
     * Set when putMetadata downloads content or checkForUpdates finds newer files; getUpdates
     * clears it after handing out content.
     */
    private boolean hasUpdates = false;
    /**
     * Taken from the supplied metadata and overwritten with largestChangeId each time
     * getFileContents hands out content.
     */
    private Long lastSyncedChangeId; // zuletzt synchronisierte Änderung
    private Activity activity;
    /**
     * Gates error handling: above 0 the error listener is called, above 1 the authorization intent
     * is also launched; it stays 0 unless setAuthAttempts is called.
     */
    private int authAttempts = 0;
    /**
     * Highest change ID processed so far; checkForUpdates requests changes starting one above it.
     */
    private Long largestChangeId; // aktuell synchronisierte Änderung
    /**
     * Request code used when starting the authorization intent, so the activity can match the
     * result in onActivityResult.
     */
    private static final int REQUEST_AUTHORIZATION = 2107;

    /**
     * Initialisiert die für eine Google-Drive-Synchronisation notwendigen Komponenten und Daten.
     *
     * @param context Anwendungskontext
     * @param activity aktuelle UI-Activity (für Autorisierung)
     * @param accountName gewünschter Google-Drive-Accountname (kann null sein)
     * @param defaultFileName Dateiname der Standard-Datei
     * @param moreFileNames optionale weitere Dateinamen
     */
    public DriveDataSync(Context context, Activity activity, String accountName, String defaultFileName, String... moreFileNames) {

        this.context = context;
        this.activity = activity;
        this.accountName = accountName;
        // Every name becomes a key with an empty state map; a name given twice collapses into one
        // entry.
        fileStates.put(defaultFileName, new HashMap<String, Object>());

        for(String s : moreFileNames) {
            fileStates.put(s, new HashMap<String, Object>());
        }

        // Builds only the client, without listing files, so a later connect finds driveService
        // already set and skips straight to fetching.
        initDriveObject();
    }

    public DriveDataSync(Context context, String accountName, String defaultFileName, String... moreFileNames) {
        // With no activity, the content, saved and update listeners cannot fire until setActivity
        // supplies one.
        this(context, null, accountName, defaultFileName, moreFileNames);
    }

    /**
     * Ordnet einem alten Dateinamen einen neuen zu. Damit ist es möglich, den Namen der im Anwendungsverzeichnis
     * vorliegenden Datei, die gespeichert werden soll, zu verändern.
     *
     * @param oldKey der ursprüngliche Dateiname
     * @param newKey der neue Dateiname
     */
    public void putFileName(String oldKey, String newKey) {
        // saveFileToDrive uploads under the title oldKey but reads the local file newKey; e.g.
        // putFileName("notes.txt", "notes2.txt") uploads local notes2.txt as Drive title
        // notes.txt.
        fileNameMap.put(oldKey, newKey);
    }

    /**
     * Setzt den Listener, der nach der Prüfung auf Änderungen auf Google Drive
     * aufgerufen wird.
     *
     * @param callback Callback beim Updaten
     */
    public void setUpdateListener(ReadyCallback callback) {
        updateListener = callback;
    }

    /**
     * Setzt den Listener, der nach dem Speichern der Dateien aufgerufen wird.
     *
     * @param callback Callback beim Speichern
     */
    public void setSavedListener(DoneCallback callback) {
        savedListener = callback;
    }

    /**
     * Setzt den Listener, der beim Holen des Dateiinhalts aufgerufen wird.
     *
     * @param callback Callback beim Dateiinhaltabholen
     */
    public void setContentListener(DataCallback callback) {
        contentListener = callback;
    }

    /**
     * Setzt den Listener, der beim Auftreten eines Fehlers gerufen wird (nur wenn authAttempts > 0).
     *
     * @param callback Callback bei Fehler
     */
    public void setErrorListener(ErrorCallback callback) {
        errorListener = callback;
    }

    public void connect() {
        // Passing null leaves largestChangeId unchanged, so update checks continue from wherever
        // they were.
        connectWithMetadata(null);
    }

    /**
     * Verbindet die Anwendung mit Google Drive.
     *
     * @param metadataStore Metadaten mit der zuletzt bekannten Änderungs-ID (kann null sein)
     */
    public void connectWithMetadata(ChangeRecord metadataStore) {
        startDriveConnection(metadataStore, false);
    }

    /**
     * Initialisiert die Drive-Service-Komponente für den angegebenen Google-Drive-Account (accountName, kann null sein)
     * und holt bei onlyInit == false anschließend die Dateidaten.
     */
    public void startDriveConnection(ChangeRecord metadataStore, final boolean onlyInit) {
        // Only supplied metadata moves both IDs, so a following checkForUpdates starts just after
        // its stored change.
        if(metadataStore != null) {
            this.lastSyncedChangeId = metadataStore.getChangeId();
            largestChangeId = lastSyncedChangeId;
        }

        // Drive requests block on the network, so the whole connect sequence runs on its own
        // thread; the constructor returns before the client exists.
        new Thread("DS_connectToGoogleDrive") {
            public void run() {
                synchronized (lock) {

                    // The client is built once per instance; every later call through here reuses
                    // it.
                    if (driveService == null) {
                        // The drive.appdata scope is what allows the "appfolder" parent used in
                        // the listing query and in inserts.
                        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(
                                "https://www.googleapis.com/auth/drive.file", "https://www.googleapis.com/auth/drive.appdata"));

                        Log.d("DataSync", "mGoogleAccount: " + (accountName == null ? "null" : accountName));

                        if(accountName != null)
                            credential.setSelectedAccountName(accountName);

                        String appName = null;

                        PackageManager pm = context.getPackageManager();
                        try {
                            // A failed label lookup leaves appName null, and the builder then
                            // keeps its default application name.
                            ApplicationInfo ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                            appName = (ai != null ? (String)pm.getApplicationLabel(ai) : null);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential);

                        if(appName != null) {
                            Log.d("DataSync", "Name der App: " + appName);
                            builder = builder.setApplicationName(appName);
                        }

                        // Einstellung "drive_root_url": anderer Drive-Server als der Standard des Clients
                        String rootUrl = context.getSharedPreferences("server_settings", Context.MODE_PRIVATE).getString("drive_root_url", null);
                        // Without the preference the client talks to its built-in default server.
                        if(rootUrl != null)
                            builder = builder.setRootUrl(rootUrl);

                        driveService = builder.build();
                    }

                    Log.d("DataSync", "nur Driveobjekt initialisieren: " + onlyInit);

                    // initDriveObject passes true, so construction only builds the client; connect
                    // passes false and also lists and downloads the files.
                    if(!onlyInit)
                        fetchAppFolderFiles();
                }
            }
        }.start();

    }

    /**
     * Bereitet die Client-Komponente für Google Drive vor.
     */
    public void initDriveObject() {
        startDriveConnection(null, true);
    }

    public void onResume() {

    }

    /**
     * Holt von Google Drive die benötigten Daten, um etwa die Datei-IDs zu bestimmen.
     */
    private void fetchAppFolderFiles() {
        // Runs under lock on the connection thread. Each page of results goes to putMetadata,
        // which downloads content only for versions newer than the cache. Any failure is passed to
        // handleError and the method returns before the content listener is called.
        Log.d("DataSync", "retrieveFileData");
        try {
            // The query from buildAppFolderQuery limits results to app-folder files whose titles
            // are tracked, and where metadata exists, to those modified since then.
            Drive.Files.List request = driveService.files().list().setQ(buildAppFolderQuery());

            do {
                com.google.api.services.drive.model.FileList list = request.execute();
                List<com.google.api.services.drive.model.File> files = list.getItems();

                Log.d("DataSync", "Dateien im Appordner (Anzahl: " + files.size() + ")");

                putMetadata(files);

                // A null or empty next-page token ends the loop after the last page.
                request.setPageToken(list.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        } catch (Exception e) {
            handleError(e, "Fehler beim Holen der Datei(en)");

            return;
        }


        // getFileContents is called with no names here, so the listener receives every tracked
        // title, and fetched content is removed from the state maps once handed out.
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (contentListener != null)
                        contentListener.onDataLoaded(getFileContents());
                }
            });
        }

    }

    /**
     * Lädt von einer URL Daten herunter.
     *
     * @param url Zieldatei
     * @return die gelesen Daten als Byte-Array
     */
    private byte[] downloadFileContent(String url) {
        // Returns null for a null or empty URL and for a failed request or read; otherwise the
        // whole body as a byte array.
        byte[] result = null;

        if (url != null && url.length() > 0) {

            List<Byte> received = new ArrayList<Byte>();
            HttpResponse response;

            try {
                // Uses the Drive client's request factory so the download carries the same
                // credential as the API calls.
                response = driveService.getRequestFactory().buildGetRequest(new GenericUrl(url)).execute();
            } catch (IOException e) {
                handleError(e, "Fehler beim Runterladen des Dateiinhalts");

                return result;
            }

            InputStream in;

            try {
                in = response.getContent();

                int data;
                while ((data = in.read()) != -1) {
                    received.add((byte) data);
                }
            } catch (IOException e) {
                // A read failure is only logged, not passed to handleError, so the error listener
                // is not told about it.
                Log.d("DataSync", "Fehler beim Holen des Inhalts oder beim Lesen des Inputstream", e);

                return result;
            }

            // Bytes are first collected one by one into a List<Byte> because the body length is
            // not known in advance, then copied into an array of the final size.
            result = new byte[received.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = received.get(i);
            }

            try {
                in.close();
            } catch (IOException e) {
                Log.d("DataSync", "Fehler beim Schließen des Inputstreams", e);
            }

            Log.d("DataSync", "downloadFile: Bytearraygröße: " + result.length);
        }

        return result;
    }

    /**
     * Ändert oder beantragt das Anlegen einer Datei oder mehrerer Datein in bzw. auf Google Drive. Anschließend wird der DoneCallback notifiziert.
     *
     * @param filenames Liste der Dateinamen, die gespeichert werden sollen
     */
    public void saveFiles(final String... filenames) {
        // Saving runs on its own thread under lock, so it waits for any connect or update check in
        // progress.
        new Thread("DS_saveFiles") {
            @Override
            public void run() {

                // A null array does nothing at all, and the saved listener is not called either.
                if(filenames != null) {
                    synchronized (lock) {

                        Log.d("DataSync", "Speichere Datei");
                        Log.d("DataSync", "Arraygröße: " + filenames.length);

                        for(String filename: filenames) {

                            Log.d("DataSync", "file: " + filename);

                            // A known FILE_ID, from an earlier listing or insert, means the Drive
                            // file exists and is updated; otherwise a new one is inserted.
                            if(fileStates.get(filename).get("FILE_ID") != null)
                                saveFileToDrive(filename, true);
                            else
                                saveFileToDrive(filename, false);
                        }

                        // The boolean result of saveFileToDrive is not checked, so the saved
                        // listener runs after the loop whether or not each upload succeeded.
                        if(activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (savedListener != null)
                                        savedListener.onDone();
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Aktualisiert oder beantragt das Anlegen einer Datei auf Google Drive.
     *
     * @param name Dateiname der Datei
     * @param update Bei true wird die Datei aktualisiert, bei false erzeugt
     * @return Bei true erfolgreiche Speicherung, false sonst
     */
    private boolean saveFileToDrive(final String name, boolean update) {

        // Uploads one tracked title and records the version returned by Drive; any exception goes
        // to handleError and yields false.
        try {
            Log.d("DataSync", "saveFileInApp: update is true: " + update);

            String driveFileId = (String)fileStates.get(name).get("FILE_ID");
            com.google.api.services.drive.model.File body = null;

            // ist update? -> Variable update
            if(update) {
                // For an update the current Drive metadata is fetched first and sent back
                // unchanged, so title and parents stay as they are.
                body = driveService.files().get(driveFileId).execute();
            } else {
                body = new com.google.api.services.drive.model.File();
                body.setTitle(name);
                body.setMimeType("text/plain");
                // "appfolder" is the Drive alias for the application data folder, matching the
                // listing query.
                body.setParents(Collections.singletonList(new com.google.api.services.drive.model.ParentReference().setId("appfolder")));
            }

            String filenameVal = fileNameMap.get(name);
            filenameVal = (filenameVal == null ? name : filenameVal);

            // getFileStreamPath resolves the name inside the app's private files directory.
            File f = context.getFileStreamPath(filenameVal);
            FileContent mediaContent = new FileContent("text/plain", f);
            body = (com.google.api.services.drive.model.File) (update ?
                            driveService.files().update(driveFileId, body, mediaContent) :
                            driveService.files().insert(body, mediaContent)
            ).execute();

            // On an update these entries stay in the existing state map; on an insert they land in
            // the old map, which is replaced below.
            fileStates.get(name).put("VERSION", (body.getVersion()));
            fileStates.get(name).put("MODIFIED_DATE", body.getModifiedDate().toStringRfc3339());
            Log.d("DataSync", "neu/aktualisiert: fileVersion: " + body.getVersion());

            // For an insert a fresh map replaces the old one, so it keeps only URL, ID and
            // version; MODIFIED_DATE and any unread CONTENT from the old map are dropped.
            Map<String, Object> metadata = update ? fileStates.get(name) : new HashMap<String, Object>();

            if(!update) {
                metadata.put("DOWNLOAD_URL", body.getDownloadUrl());
                metadata.put("FILE_ID", body.getId());
                metadata.put("VERSION", body.getVersion());
            }

            fileStates.put(name, metadata);
            Log.d("DataSync", "saveFileInApp: fertig!");

            return true;
        } catch (Exception e) {
            handleError(e, "Aktualisierung oder Anlegen der Datei schlug fehl.");

            return false;
        }
    }

    /**
     * Holt alle Änderungen seit der zuletzt bekannten Änderung (largestChangeId) und übernimmt neuere Dateiversionen.
     */
    public void checkForUpdates() {

        // Runs under lock on its own thread; on success it updates state and the change ID, then
        // notifies the update listener on the UI thread.
        new Thread("DS_checkForUpdatedFilesInGoogleDrive") {
            public void run() {

                synchronized (lock) {

                    Log.d("DataSync", "aktuell mLargestChangeId : " + (largestChangeId == null ? "null" : largestChangeId.toString()));

                    try {
                        List<com.google.api.services.drive.model.Change> allchanges = new ArrayList<com.google.api.services.drive.model.Change>();

                        // Request aufbauen
                        Drive.Changes.List request = driveService.changes().list().setIncludeDeleted(false);

                        // Starting at largestChangeId + 1 skips the change already processed; with
                        // null the feed is read from its beginning.
                        if (largestChangeId != null) {
                            request.setStartChangeId(largestChangeId + 1);
                        }
                        Long maxServerChangeId = null;
                        do {
                            com.google.api.services.drive.model.ChangeList changes;

                            changes = request.execute();
                            if (changes.isEmpty()) Log.d("DataSync", "changes: ist leer");
                            if (changes.getItems() != null) {
                                allchanges.addAll(changes.getItems());
                                Log.d("DataSync", "changes.getItems().size(): " + changes.getItems().size());
                            }
                            // Keeps the largest value reported across all pages; <= means an equal
                            // value simply replaces itself.
                            if (changes.getLargestChangeId() != null && (maxServerChangeId == null || maxServerChangeId.compareTo(changes.getLargestChangeId()) <= 0)) {
                                maxServerChangeId = changes.getLargestChangeId();
                            }

                            Log.d("DataSync", "PageToken: " + (changes.getNextPageToken() == null ? "null" : changes.getNextPageToken()));
                            request.setPageToken(changes.getNextPageToken());

                        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

                        // Änderungen sortieren; ausgewertet wird vom Listenende her
                        Collections.sort(allchanges, new CacheEntryComparator());
                        List<com.google.api.services.drive.model.File> changes = new ArrayList<com.google.api.services.drive.model.File>();

                        Log.d("DataSync", "Anzahl aller Änderungen: " + allchanges.size());

                        // Titel, die bereits übernommen wurden
                        List<String> inList = new ArrayList<String>();

                        // Scans from the end of the sorted list and stops once one file per
                        // tracked title has been collected, e.g. after 2 hits when two titles are
                        // tracked.
                        for(int i = allchanges.size() - 1; i >= 0 && changes.size() < fileStates.size(); i--) { // letzte Änderung zuerst
                            com.google.api.services.drive.model.Change c = allchanges.get(i);

                            // break, not continue: a change without a file ends the whole scan,
                            // leaving older changes unexamined.
                            if(c.getFile() == null) // Änderung ohne Dateiobjekt
                                break;

                            String title = c.getFile().getTitle();

                            // A missing title likewise ends the scan rather than skipping one
                            // entry.
                            if(title == null)
                                break;

                            Log.d("DataSync", "c: titel: " + title);

                            // nur bekannte, noch nicht übernommene Dateien
                            if(fileStates.containsKey(title) && !inList.contains(title)) {

                                Log.d("DataSync", "c: modificationDate: " + c.getModificationDate().toStringRfc3339());

                                Long fileVersion = c.getFile().getVersion(), version = (Long)fileStates.get(title).get("VERSION");

                                Log.d("DataSync", "c: version: " + fileVersion);

                                // nur neuere Versionen übernehmen (oder wenn eine Version unbekannt ist)
                                if(version == null || fileVersion == null || fileVersion.compareTo(version) > 0) {

                                    changes.add(c.getFile());
                                    inList.add(title);

                                    Log.d("DataSync", "change: id: " + c.getId());
                                    Log.d("DataSync", "change: file: version: " + fileVersion);
                                }
                            }
                        }

                        // Never clears an earlier flag, so unread updates from before stay visible
                        // to getUpdates.
                        hasUpdates = hasUpdates || (changes.size() > 0);

                        Log.d("DataSync", "Anzahl Dateien mit Änderungen: " + changes.size());
                        Log.d("DataSync", "nach holen der Updates: jetzt mLargestChangeId: " + maxServerChangeId);

                        // putMetadata compares versions against the cache again and downloads
                        // content for the files it accepts.
                        putMetadata(changes);

                        // Metadaten speichern
                        metadataStore.setChangeId(maxServerChangeId);

                        if(maxServerChangeId != null)
                            largestChangeId = maxServerChangeId;

                        // Without an activity the update listener is not called, although state
                        // and change IDs have already been updated.
                        if(activity != null) {
                            // Listener auf dem UI-Thread benachrichtigen
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("DataSync", "onupdategottenlistener is null: " + (updateListener == null));

                                    if (updateListener != null)
                                        updateListener.onReady();
                                }
                            });
                        }


                    } catch (Exception e) {
                        // On failure neither largestChangeId nor the update listener is touched;
                        // the next check retries from the same change ID.
                        handleError(e, "Fehler beim Holen der letzten Änderungen");
                    }
                }
            }
        }.start();

    }

    /**
     * Erzeugt einen Query fürs Holen der "appfolder"-Metadaten (Dateiname, ID, Version und Änderungsdatum).
     *
     * @return Query-String
     */
    private String buildAppFolderQuery() {
        // Builds "'appfolder' in parents and (...)" with one clause per tracked title joined by "
        // or "; order follows the HashMap's iteration. Example: "'appfolder' in parents and (title
        // = 'a.txt' or (title = 'b.txt' and modifiedDate >= 'D'))" when only b.txt has a stored
        // date D.
        Iterator<String> it = fileStates.keySet().iterator();

        StringBuilder query = new StringBuilder(100);

        if(it.hasNext()) {
            query.append("'appfolder' in parents and (");

            String obj = it.next();

            // A title with a stored entry only matches files modified at or after that date; a
            // file at exactly that date is still listed, and putMetadata's version check then
            // skips it.
            if(!metadataStore.hasEntries() || metadataStore.getEntries().get(obj) == null)
                query.append("title = '" + obj + "'");
            else {
                query.append("(title = '").append(obj).append("' and modifiedDate >= '")
                        .append(metadataStore.getEntries().get(obj).getDate()).append("')");
            }
        }

        // The first title is handled apart so that only the following ones get the " or " prefix.
        while(it.hasNext()) {
            String obj = it.next();

            if(!metadataStore.hasEntries() || metadataStore.getEntries().get(obj) == null)
                query.append(" or title = '" + obj + "'");
            else {
                query.append(" or (title = '").append(obj).append("' and modifiedDate >= '")
                        .append(metadataStore.getEntries().get(obj).getDate()).append("')");
            }
        }

        query.append(")");

        return query.toString();
    }

    /**
     * Speichert die Metadaten sowie den Dateiinhalt aus der aktuelle Routine ab.
     *
     * @param appFolderEntries aktuelle Metadaten der Google-Drive-Daten
     */
    private void putMetadata(List<com.google.api.services.drive.model.File> appFolderEntries) {
        // Called under lock from fetchAppFolderFiles and checkForUpdates; every entry's title is
        // expected to be a tracked key, as both callers ensure through their query or filter.
        Log.d("DataSync", "putMetadata…: Thread: " + Thread.currentThread().getId());

        for(com.google.api.services.drive.model.File entry : appFolderEntries) {
            Long versionCache = (Long)fileStates.get(entry.getTitle()).get("VERSION");
            Long version = entry.getVersion();

            // Skips only when both versions are known and the cache is at least as new; e.g.
            // cached 4 and entry 4 skip, while cached null always downloads.
            if(versionCache != null && version != null && versionCache >= version)
                continue;

            Log.d("DataSync", "Datei: " + entry.getTitle());
            Log.d("DataSync", "ID: " + entry.getId());
            Log.d("DataSync", "Version: " + version);
            Log.d("DataSync", "Modified Date: " + entry.getModifiedDate().toStringRfc3339());


            Map<String, Object> list = fileStates.get(entry.getTitle());

            list.put("FILE_ID", entry.getId());
            list.put("DOWNLOAD_URL", entry.getDownloadUrl());
            // A failed download stores null here, yet the entry still counts as an update.
            list.put("CONTENT", downloadFileContent(entry.getDownloadUrl()));
            hasUpdates = true; // auch beim ersten Holen (connect) sind die Daten neu
            list.put("VERSION", version);
            list.put("MODIFIED_DATE", entry.getModifiedDate().toStringRfc3339());

            // Recording the date and version here is what lets the next buildAppFolderQuery narrow
            // that title to newer files.
            metadataStore.putEntry(entry.getTitle(), entry.getModifiedDate().toStringRfc3339(), version);
        }

    }

    /**
     * Gibt den tatsächlichen Dateiinhalt aus der Information der bei Google Drive vorliegenden Daten zurück.
     *
     * @param filenames Liste der lokalen Dateinamen, deren Inhalt zurückgegeben werden soll
     * @return Map von Orginialdateinamen auf Dateiinhalt
     */
    private Map<String, byte[]> getFileContents(String... filenames) {
        // With no names every tracked title is returned; titles without downloaded content map to
        // null.
        Log.d("DataSync", "getFileContents: Thread: " + Thread.currentThread().getId());
        Log.d("DataSync", "getFileContents: Länge: " + filenames.length + " (wenn 0, dann hole alles)");
        // falls kein Filename angegeben wurde, soll alles zurückgegeben werden
        if(filenames.length == 0)
            filenames = fileStates.keySet().toArray(new String[fileStates.size()]);

        Map<String, byte[]> resultMap = new HashMap<String, byte[]>();

        for(String filename : filenames) {
            // remove, not get: each downloaded content is handed out once, and a second call
            // returns null for that title until a newer version is downloaded.
            resultMap.put(filename, (byte[])fileStates.get(filename).remove("CONTENT"));
            Log.d("DataSync", "getFileContents: for: " + filename);
        }

        lastSyncedChangeId = largestChangeId;

        return resultMap;
    }

    /**
     * Liest die Inhalte der aktuellen Dateien aus. Diese werden zurückgegeben und als gesichert angenommen (hasUpdates = false).
     *
     * @param filenames Liste der Dateien, die zurückgegeben werden sollen (optional; leer = alle)
     * @return die Daten, wenn aktuelle neue aus der Cloud geholt wurden und bisher nicht ausgelesen wurden
     */
    public Map<String, byte[]> getUpdates(String... filenames) {
        // Returns null while no update is pending; otherwise the content of the requested titles,
        // or of all of them for an empty argument.
        Map<String, byte[]> result = null;

        Log.d("DataSync", "hasUpdates? " + hasUpdates);
        Log.d("DataSync", "länge: " + filenames.length + " (wenn 0, dann hole alles)");

        if (hasUpdates) {
            result = getFileContents(filenames);
            // Cleared even when only some titles were requested; content of the others stays in
            // the state maps until another getFileContents call removes it.
            hasUpdates = false;
        }

        return result;
    }



    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity a) {
        this.activity = a;
    }

    /**
     * Returns the live instance, so the caller sees later putMetadata and change ID writes.
     */
    public ChangeRecord getShownFilesMetadata() {
        Log.d("DataSync", "getShownFilesMetadata");
        return metadataStore;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * Static so callers can match onActivityResult without holding an instance.
     */
    public static int getActivityRequestCode() {
        return REQUEST_AUTHORIZATION;
    }

    /**
     * Called on whichever worker thread failed, so the error listener also runs on that thread,
     * not on the UI thread.
     */
    private void handleError(Exception e, String meldung) {
        if(e instanceof SecurityException) {
            Log.d("DataSync", "SecurityException, angeblich fehlen permissions MANAGE_ACCOUNTS und USE_CREDENTIALS");
        }
        else if(e instanceof UserRecoverableAuthIOException) {
            Log.d("DataSync", "app hat keine erlaubnis für den zugriff", e);

            // The consent screen opens only after setAuthAttempts set a value of 2 or more and an
            // activity is set; its result arrives with REQUEST_AUTHORIZATION.
            if(authAttempts > 1 && activity != null)
                activity.startActivityForResult(((UserRecoverableAuthIOException)e).getIntent(), REQUEST_AUTHORIZATION);
        }
        else if(e instanceof UnknownHostException) {
            Log.d("DataSync", "UnknownHostException: keine Internetverbindung");
        } else
            Log.d("DataSync", meldung, e);

        // Every error type, including the ones only logged above, reaches the listener once
        // authAttempts is positive.
        if(errorListener != null && authAttempts > 0) {
            Log.d("DataSync", "onError()");
            errorListener.onError(e);
        }
    }

    /**
     * 0 keeps errors to logging, 1 also notifies the error listener, and 2 or more additionally
     * launches the authorization intent for recoverable auth errors.
     */
    public void setAuthAttempts(int attempts) {
        authAttempts = attempts;
    }

}
