/*
 * Starts the platform speech recognizer through an intent and routes its answer back to a
 * caller-supplied callback. All state is static: the list of recognizer activities is looked up
 * once and kept, and each start overwrites the stored callbacks, so only the latest request gets
 * an answer. The host activity must forward its onActivityResult here. Results then go straight to
 * the list callback or, without one, through deliverResults, which picks one text or asks the user
 * to choose.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.ListDialog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class SpeechRecognizerHelper {

    public interface SpeechResultCallback {
        void onResult(boolean success, String text);
    }

    public interface SpeechListCallback {
        void onResults(List<String> results);
    }

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static int requestCode = 1234;

    private static SpeechResultCallback resultCallback;
    private static SpeechListCallback listCallback;

    private static List<ResolveInfo> resolvedActivities = null;

    /**
     * Queries only while the cached list is null. After the first call the same list is reused,
     * even if recognizers are installed or removed later.
     */
    private static void queryRecognizers(Activity activity) {
        if (resolvedActivities == null) {
            PackageManager pm = activity.getPackageManager();
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            resolvedActivities = pm.queryIntentActivities(intent, 0);
        }
    }

    public static boolean isAvailable(Activity activity) {
        queryRecognizers(activity);

        return !resolvedActivities.isEmpty();
    }

    public static void startRecognition(Activity activity, String prompt, SpeechResultCallback callback) {
        startRecognitionWithList(activity, prompt, callback, null);
    }

    public static void startRecognitionWithList(Activity activity, String prompt, SpeechResultCallback callback, SpeechListCallback callback2) {
        resultCallback = callback;
        listCallback = callback2;

        if (!isAvailable(activity)) {
            // callback must be non-null, since it is called directly when no recognizer exists.
            resultCallback.onResult(false, "Gerät unterstützt Funktion nicht");
            Toast.makeText(activity, R.string.text_microphone_notavailable, Toast.LENGTH_LONG).show();
        } else {
            try {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Asks for up to 10 candidate transcripts, which are the entries deliverResults
                // may offer in its selection dialog.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);

                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                // On this path only a toast is shown; the callback is not called.
                Toast.makeText(activity, R.string.text_microphone_notavailable,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and non-OK results are ignored, so the callback then gets no answer.
        if (requestCode == SpeechRecognizerHelper.requestCode && resultCode == android.app.Activity.RESULT_OK) {
            ArrayList<String> results = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (listCallback == null)
                deliverResults(results);
            else
                listCallback.onResults(results);
        }
    }

    private static void deliverResults(final List<String> results) {
        // new Handler() binds to the calling thread's looper, so the result is delivered in a
        // later message on that thread rather than inside onActivityResult.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Exactly one candidate succeeds at once. Two or more open a selection dialog, and
                // the tapped entry is reported. A null or empty list reports failure with the
                // no-results text.
                if (results == null || results.size() != 1) {
                    if (results != null && results.size() > 1) {
                        // several candidates: let the user pick one
                        ListDialog.ListDialogListener selectionList = new ListDialog.ListDialogListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                DialogManager.dismissCurrent();
                                resultCallback.onResult(true, results.get(position));
                            }

                            @Override
                            public void onConfirmed() {
                            }
                        };
                        DialogManager.showSelectionDialog(AppUtils.getAppContext().getText(R.string.text_microphone_suggestionlist_title), results, selectionList);
                    } else {
                        resultCallback.onResult(false, AppUtils.getAppContext().getString(R.string.text_microphone_suggestionlist_noresults));
                    }
                } else {
                    resultCallback.onResult(true, results.get(0));
                }
            }
        });
    }
}
