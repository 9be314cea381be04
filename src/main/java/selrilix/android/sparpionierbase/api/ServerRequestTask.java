/*
 * Runs one authenticated form POST on an AsyncTask worker thread. doInBackground reads an OAuth
 * token from a file-backed cache shared by all tasks, fetching one through the Google account
 * manager when absent, adds it to the form, posts the form and parses the JSON envelope, reporting
 * through the callback's onResponse or onError on that worker thread. A reply with the wrong-token
 * message triggers one refresh and a second post. onPostExecute runs on the main thread, may show
 * a dialog for token failures, and calls onFinished last, after any such dialog is closed.
 */
package selrilix.android.sparpionierbase.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.FileCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.QuestionDialog;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.InstallationIdStore;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import java.net.HttpURLConnection;

public class ServerRequestTask<TResponse> extends AsyncTask<Void, Void, Exception> {

    /**
     * Receives a task's outcome: onResponse or onError from the worker thread, then onFinished
     * from the main thread.
     */
    public static abstract class ResultCallback<TResponse> {
        private ServerRequestTask<TResponse> task;

        /**
         * Private, so only the task constructor binds itself, which lets getTask identify the task
         * inside the callbacks.
         */
        private void setTask(ServerRequestTask<TResponse> task) {
            this.task = task;
        }

        public final ServerRequestTask<TResponse> getTask() {
            return task;
        }

        public abstract void onResponse(ResponseWrapper<TResponse> response, int requestId);

        public abstract void onError(String message, int requestId);

        public abstract void onFinished();
    }

    /**
     * Sends one ping to the host named in the server_settings preferences and treats exit code 0
     * as online; it blocks until ping ends, and an exec failure or interrupt counts as offline.
     */
    private static boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process pingProcess = runtime.exec("/system/bin/ping -c 1 " + AppUtils.getAppContext().getSharedPreferences("server_settings", Context.MODE_PRIVATE).getString("online_check_host", "8.8.8.8"));
            int exitValue = pingProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }

        return false;
    }

    private static String userAgent = null;
    /**
     * Loaded when the class initializes and written under a lock on itself after each fetch; its
     * "token" entry holds the current token.
     */
    private static final FileCache tokenCache = new FileCache("tokenCache");

    static {
        // The user agent carries the installation id and stays fixed unless initUserAgent is
        // called again.
        initUserAgent();

        synchronized (tokenCache) {
            tokenCache.load();
        }
    }

    private String url;
    private ResultCallback<TResponse> callback;
    private int requestId;
    private FormParams params;
    private final Type responseType;

    /**
     * Uses the first Google account on the device; the token is stored and saved to file so that
     * later tasks and runs reuse it.
     */
    public static void fetchGoogleToken() throws AccountsException, GoogleAuthException, IOException {
        AccountManager accountManager = AccountManager.get(AppUtils.getAppContext());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        // No account is reported as AccountsException, which refreshToken maps to the no-account
        // error and onPostExecute to a dialog.
        if (accounts.length == 0) throw new AccountsException();

        String accessToken = GoogleAuthUtil.getTokenWithNotification(AppUtils.getAppContext(), accounts[0],
                "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com",
                new Bundle());

        synchronized (tokenCache) {
            tokenCache.put("token", accessToken);
            tokenCache.save();
        }
    }

    /**
     * Constructing the task starts it: execute runs last, so AsyncTask needs this constructor on
     * the main thread, and every field is set before the worker reads it.
     */
    public ServerRequestTask(ResultCallback<TResponse> callback, String url, Type responseType, int requestId, FormParams params) {
        this.url = url;
        this.callback = callback;
        this.requestId = requestId;
        this.params = params;
        // Binding before execute makes getTask valid in every callback.
        this.callback.setTask(this);
        this.responseType = responseType;

        execute((Void[]) null);
    }

    /**
     * Returns the exception onPostExecute should handle, or null, and each failure branch first
     * reports an error text through onError. An IOException while a ping succeeds becomes
     * PlayServicesBlockedException.
     */
    private Exception refreshToken() {
        Exception exception = null;

        try {
            fetchGoogleToken();
        } catch (IOException e) {
            exception = e;

            callback.onError(AppUtils.getAppContext().getString(R.string.remote_error_general), requestId);

            if (isOnline()) {
                AppLog.info(this, "Play-Services blocked");
                exception = new PlayServicesBlockedException();
            } else {
                AppLog.info(this, "Play-Services IO Exception");
            }

        } catch (AccountsException e) {
            exception = e;

            callback.onError(AppUtils.getAppContext().getString(R.string.remote_error_no_account), requestId);

        } catch (Exception e) {

            // The exception is not returned here, so doInBackground finds no token and ends
            // without a dialog.
            callback.onError(AppUtils.getAppContext().getString(R.string.remote_error_play_services), requestId);
        }

        return exception;
    }

    @Override
    protected Exception doInBackground(Void... p) {
        String token = null;

        Exception exception;

        // Allows at most two posts: the first wrong-token reply refreshes the token and retries,
        // and the second reports a general error.
        int attempts = 2;
        while (true) {
            token = (String) tokenCache.get("token", String.class);
            if (token == null) {
                exception = refreshToken();
                if (exception != null) return exception;
            }

            // Read again because refreshToken may have stored a new token; if there is still none,
            // the fetch failed without an exception to return.
            token = (String) tokenCache.get("token", String.class);
            if (token == null) return null;
            // set replaces the token used on a previous pass of the loop.
            params.set("oauth_token", token);

            String rawJson = "";
            String errorMessage;

            try {
                rawJson = postRequest();
                errorMessage = null;
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }

            // When the device is online, the server-unavailable text replaces the message built in
            // postRequest; offline, that message is kept.
            if (errorMessage != null) {
                if (isOnline()) {
                    callback.onError(AppUtils.getAppContext().getString(R.string.remote_error_server_unavailable), requestId);
                } else {
                    callback.onError(errorMessage, requestId);
                }

                return null;
            }

            ResponseWrapper<TResponse> response = parseResponse(rawJson);

            // Anything but the exact wrong-token message, including an unparseable reply passed on
            // as null, goes to onResponse.
            if (response == null || !"Authentifizierung fehlgeschlagen. Falsches Token.".equals(response.getMessage())) {
                callback.onResponse(response, requestId);
                return null;
            }

            attempts--;

            if (attempts == 0) {
                callback.onError(AppUtils.getAppContext().getString(R.string.remote_error_general), requestId);
                return null;
            }

            AppLog.info(this, "Wrong Token. Renewing...");
            // The new token replaces the cached one, and the loop reads it back on its next pass.
            exception = refreshToken();
            if (exception != null) return exception;
        }
    }

    /**
     * Posts the encoded form to url with 10 s connect and 20 s read timeouts and returns the body;
     * network failures are rethrown as a plain Exception whose message is a localized error chosen
     * by a ping check.
     */
    private String postRequest() throws Exception {

        // create correct endpoint URL
        URL endpoint = null;
        try {
                endpoint = new URL(url);
        } catch (MalformedURLException mex) {
                throw new Exception(AppUtils.getAppContext().getString(R.string.remote_error_general));
        }

        // initiate connection
        HttpURLConnection connection = null;

        try {
                connection = (HttpURLConnection) endpoint.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", userAgent);

                final int length = params.byteLength();
                // Fixed-length mode needs the exact body size, which byteLength computes from the
                // same encoding that writeTo sends.
                connection.setFixedLengthStreamingMode(length);
                connection.setDoOutput(true);

                // Only the last path segment, the endpoint name, appears in the debug log.
                String urlToken = url.substring(url.lastIndexOf('/')+1);
                AppLog.debug(this, urlToken+", Uploading "+length+" Bytes.");

                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
                params.writeTo(out);
                out.close();

                StringBuilder json = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;

                // readLine drops line terminators, so the body is joined without newlines and the
                // logged length counts characters, not bytes.
                while ((line = in.readLine()) != null) {
                        json.append(line);
                }

                AppLog.debug(this, urlToken+", Downloaded "+json.length()+" Bytes.");

                in.close();

                return json.toString();
        } catch (MalformedURLException mE) {
            if (isOnline()) {
                throw new Exception(AppUtils.getAppContext().getString(R.string.remote_error_server_unavailable));
            } else {
                throw new Exception(AppUtils.getAppContext().getString(R.string.remote_error_general));
            }
        } catch (SocketTimeoutException sE) {
            if (isOnline()) {
                throw new Exception(AppUtils.getAppContext().getString(R.string.remote_error_server_unavailable));
            } else {
                throw new Exception(AppUtils.getAppContext().getString(R.string.remote_error_timeout));
            }
        } catch (IOException ioE) {
            if (isOnline()) {
                throw new Exception(AppUtils.getAppContext().getString(R.string.remote_error_server_unavailable));
            } else {
                throw new Exception(AppUtils.getAppContext().getString(R.string.remote_error_general));
            }
        } finally {
                // Runs on both success and failure, so the connection is released before the
                // result or the error leaves.
                if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns null when the text is not a JSON object or answer does not fit responseType; a
     * missing msg, answer or page field becomes null.
     */
    private ResponseWrapper<TResponse> parseResponse(String rawString) {
        try {
            JsonObject rawJson = new JsonParser().parse(rawString).getAsJsonObject();

            String message = rawJson.get("msg") != null ? rawJson.get("msg").getAsString() : null;
            // Only answer is mapped to the generic type, using the Type passed in by ApiRequest
            // because TResponse is erased at runtime.
            TResponse answer = rawJson.get("answer") != null ? new Gson().fromJson(rawJson.get("answer"), responseType) : null;
            String page = rawJson.get("page") != null ? rawJson.get("page").getAsString() : null;

            ResponseWrapper<TResponse> response = new ResponseWrapper<TResponse>(message, answer, page);

            return response;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Dialog branches return early and call onFinished from their listeners, so delivery waits
     * until the user closes the dialog.
     */
    @Override
    protected void onPostExecute(Exception exception) {
        if (exception != null) {
            if (exception instanceof UserRecoverableNotifiedException) {
                DialogManager.showMessageResWithListener(R.string.dialog_getgoogletoken_userrecoverablenotifiedexception_title, R.string.dialog_getgoogletoken_userrecoverablenotifiedexception, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg) {
                        callback.onFinished();
                    }
                });
                AppLog.info(this, "User Recoverable Notified: " + exception.toString());
                return;

            } else if (exception instanceof PlayServicesBlockedException) {
                DialogManager.showProductDialog(R.string.dialog_getgoogletoken_playservicesblockedexception_title, R.string.dialog_getgoogletoken_playservicesblockedexception, R.string.dialog_yes, R.string.dialog_no, new QuestionDialog.QuestionDialogListener() {
                    @Override
                    public void onAccept() {
                        DialogManager.dismissCurrent();

                        // open "data usage summary"
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Targets the system data usage settings screen by component name; if that
                        // screen is absent, a message dialog is shown instead.
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        try {
                            AppUtils.getAppContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            DialogManager.showMessageRes(R.string.dialog_cannotopendatausagesummary_title, R.string.dialog_cannotopendatausagesummary);
                        }
                        callback.onFinished();
                    }

                    @Override
                    public void onDeny() {
                        DialogManager.dismissCurrent();
                        callback.onFinished();
                    }

                });
                return;

            } else if (exception instanceof AccountsException) {
                DialogManager.showMessageResWithListener(R.string.dialog_getgoogletoken_noaccountfound_title, R.string.dialog_getgoogletoken_noaccountfound, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onFinished();
                    }
                });
                return;
            }
        }

        // Reached with no exception, or with one that has no dialog, such as an IOException while
        // offline.
        callback.onFinished();
    }

    /**
     * Public so that the user agent can be rebuilt from the current installation id.
     */
    public static void initUserAgent() {
        userAgent = "Example Vendor/Example App/" + InstallationIdStore.getInstallationId(AppUtils.getAppContext());
    }
}
