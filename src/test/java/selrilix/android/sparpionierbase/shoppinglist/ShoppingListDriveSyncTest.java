/*
 * Simulates two installs of the app on one Google account that share favourites through the
 * StubServer's Drive endpoints. switchTo saves the current install's two list files and
 * ShoppingListStore singleton, wipes them, and restores those of the target install, so tests can
 * alternate between A and B. start() follows the list screen's connect-and-load sequence and waits
 * for the load or an error; stop() saves to Drive and waits for the save callback. Sync errors
 * collect in errors. setUp registers the account on the device and in AppUtils and begins on
 * install A.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrilix.android.TestHost.waitFor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.QuestionDialog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import stubserver.StubServer;

/**
 * Two installs with the same Google account share the shopping list through the Drive stand-in.
 * Each install is its own app data (files) and its own process state (the store singleton).
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListDriveSyncTest {

    /**
     * One server for all tests; setUp resets it and points the app at it.
     */
    private static final StubServer server = StubServer.start();
    private static final String ACCOUNT = "test@example.com";
    private Application app;
    private Activity activity;
    /**
     * Per install, [0] maps each file name to its bytes and [1] holds that install's store
     * singleton.
     */
    private final Map<String, Object[]> installs = new HashMap<>();
    private String current;
    /**
     * Written in the sync callbacks and read in waitFor's condition, hence volatile.
     */
    private volatile boolean ready, saved;
    /**
     * Synchronized for the same reason; errors::add is handed to startSync as its error callback.
     */
    private final List<Exception> errors = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.reset();
        server.pointAppAt(app);
        // The account exists on the device and is chosen in AppUtils; the last test swaps only the
        // AppUtils side.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        AppUtils.setSlSyncChecked(true);
        AppUtils.setGoogleAccount(ACCOUNT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogManager.attach(activity);
        switchTo("A");
    }

    @After
    public void tearDown() throws Exception {
        DialogManager.dismissAllDialogs();
        DialogManager.detach();
        // Clears the singleton so the next test starts from an empty store.
        setStore(null);
        AppUtils.setSlSyncChecked(false);
    }

    private static void setStore(ShoppingListStore store) throws Exception {
        // The singleton field is private and static, so reflection with a null target reads and
        // replaces it.
        Field instance = ShoppingListStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, store);
    }

    private static ShoppingListStore getStore() throws Exception {
        Field instance = ShoppingListStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return (ShoppingListStore) instance.get(null);
    }

    /** Puts the app data and process state of an install in place (a new install starts empty). */
    private void switchTo(String install) throws Exception {
        File dir = app.getFilesDir();
        // Snapshots only the files that exist, so a file the install never wrote is not recreated
        // on restore.
        if (current != null) {
            Map<String, byte[]> files = new HashMap<>();
            for (String name : new String[]{"shoppinglistv2", "slChanges"}) {
                File f = new File(dir, name);
                if (f.exists()) {
                    files.put(name, Files.readAllBytes(f.toPath()));
                }
            }
            installs.put(current, new Object[]{files, getStore()});
        }
        // The files are deleted before any restore, so an install seen for the first time starts
        // with none.
        new File(dir, "shoppinglistv2").delete();
        new File(dir, "slChanges").delete();
        Object[] saved = installs.get(install);
        if (saved != null) {
            for (Map.Entry<String, byte[]> e : ((Map<String, byte[]>) saved[0]).entrySet()) {
                Files.write(new File(dir, e.getKey()).toPath(), e.getValue());
            }
        }
        // A null store lets the next getInstance build a fresh one for a new install.
        setStore(saved == null ? null : (ShoppingListStore) saved[1]);
        current = install;
    }

    /**
     * The shopping list screen's start: connect, check for updates and load what the cloud has
     * (cloudMode = bit 0 of its "slSync" flag, set for the first sync).
     */
    private void start(final boolean cloudMode) {
        final ShoppingListStore store = ShoppingListStore.getInstance();
        store.setActivity(activity);
        ready = false;
        // Callback 2 loads from the cloud and marks ready, with a no-op callback passed only in
        // cloud mode; callback 3 clears pending changes and marks saved, which is what stop()
        // waits on.
        store.startSync(null, () -> {
            store.loadFromCloud(cloudMode, false, cloudMode ? () -> { } : null);
            ready = true;
        }, () -> {
            store.clearChanges();
            saved = true;
        }, errors::add);
        // The activity is cleared and the cloud disconnected right after startSync returns, before
        // the wait for the sync.
        store.clearActivity();
        store.disconnectCloud();
        waitFor(() -> ready || !errors.isEmpty());
    }

    /** The screen's stop: the list goes to Drive. */
    private void stop(boolean cloudMode) {
        saved = false;
        ShoppingListStore.getInstance().saveToGoogleDrive(cloudMode);
        // Returns on the save callback or on any error; the caller checks errors itself.
        waitFor(() -> saved || !errors.isEmpty());
    }

    /**
     * Codes in list order, so the assertions also check ordering.
     */
    private static List<String> favourites() {
        List<String> codes = new ArrayList<>();
        for (ShoppingListEntry e : ShoppingListStore.getInstance().getFavouriteList()) {
            codes.add(e.getCode());
        }
        return codes;
    }

    @Test
    public void favouriteAddedOnOneInstallAppearsOnTheOtherAfterSync() throws Exception {
        start(false);
        ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry("KAFFEE", "r10"));
        stop(false);
        // The list file is on Drive under the account after A's save.
        assertTrue(server.driveFiles(ACCOUNT).containsKey("shoppinglistv2"));

        switchTo("B");
        start(false);

        // B starts empty and loads A's favourite from Drive.
        assertEquals(List.of("r10"), favourites());
        assertTrue(errors.isEmpty());
    }

    /** A removal kept while offline (saveChanges, as after a failed sync) is replayed over newer cloud data. */
    @Test
    public void removalIsReplayedOverTheCloudList() throws Exception {
        start(false);
        ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry("KAFFEE", "r10"));
        ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry("ORANGENSAFT", "r11"));
        stop(false);
        switchTo("B");
        start(false);
        // B keeps its removal locally with saveChanges and never saves it to Drive.
        ShoppingListStore.getInstance().removeFavourite("r10");
        ShoppingListStore.getInstance().saveChanges();

        switchTo("A");
        start(false);
        ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry("BUTTER", "r12"));
        stop(false);
        switchTo("B");
        start(false);

        // After A adds r12 and saves, B's first sync replays its kept removal of r10 over the
        // newer cloud list.
        assertEquals(List.of("r11", "r12"), favourites());
    }

    @Test
    public void cloudDataAtTheFirstSyncAsksWhichListToKeep() throws Exception {
        start(false);
        ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry("KAFFEE", "r10"));
        stop(false);

        switchTo("B");
        // B has local data before its first cloud-mode sync while Drive already holds A's list,
        // which must raise a QuestionDialog.
        ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry("BUTTER", "r12"));
        ShoppingListStore.getInstance().saveChanges();
        start(true);

        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question instanceof QuestionDialog && question.isShowing());
        question.findViewById(R.id.dialogQuestionAccept).performClick();
        // Accepting keeps both lists' favourites: r10 from the cloud and r12 from B.
        assertEquals(List.of("r10", "r12"), favourites());
    }

    @Test
    public void withoutTheAccountOnTheDeviceSyncEndsInTheErrorCallback() throws Exception {
        // The chosen account is not on the device, so sync must end in the error callback.
        AppUtils.setGoogleAccount("other@example.com");
        ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry("KAFFEE", "r10"));
        start(false);

        assertTrue(!errors.isEmpty());
        // Nothing reaches Drive, and the local favourite stays.
        assertTrue(server.driveFiles(ACCOUNT).isEmpty());
        assertEquals(List.of("r10"), favourites());
    }
}
