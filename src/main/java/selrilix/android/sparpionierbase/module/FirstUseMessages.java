/*
 * Shows each one-off message dialog at most once and keeps the ids of shown messages in the
 * preferences cache. setup must run before showMessage, because showMessage reads both the cache
 * and the callback. Every path of showMessage ends in onComplete: it runs at once when nothing is
 * shown, or from the dialog's update action.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.Update3Dialog;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FirstUseMessages {
    private ArrayList<Integer> messageIds;
    private ContextCache preferences;

    private Runnable onComplete;

    public void setup(ContextCache preferences, Runnable onComplete) {
        this.preferences = preferences;
        this.onComplete = onComplete;
    }

    public void showMessage(int messageId, String message) {
        //noinspection unchecked
        Type listType = new TypeToken<ArrayList<Integer>>() {}.getType();

        messageIds = (ArrayList<Integer>) preferences.get("messageIDs", listType);

        Boolean notFirstUse = (Boolean) preferences.get("not first use of app", Boolean.class);
        // A missing flag means it was never stored, so this first call only records the flag and
        // shows no message; messages can appear from the next call on.
        if(notFirstUse == null) {
            preferences.put("not first use of app", true);
            preferences.save();
            onComplete.run();
        } else {
            if(messageIds == null) {
                messageIds = new ArrayList<>();
            }

            // Ids below 10 are never shown. For example, id 7 runs onComplete at once, while id 12
            // is shown on the first call and skipped on every later call.
            if (messageId < 10 || messageIds.contains(messageId)) {
                onComplete.run();
                return;
            }

            // The id is saved before the dialog appears, so the message counts as shown even if
            // its update action never fires.
            messageIds.add(messageId);

            preferences.put("messageIDs", messageIds);
            preferences.save();

            DialogManager.showOptionalDialogZ(message, new Update3Dialog.Update3Listener() {
                @Override
                public void onUpdate() {
                    DialogManager.dismissCurrent();
                    onComplete.run();
                }
            });
        }
    }
}
