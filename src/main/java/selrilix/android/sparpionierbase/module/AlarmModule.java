package selrilix.android.sparpionierbase.module;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Html;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.AppConfig;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.TermsOfUseDialog;
import selrilix.android.sparpionierbase.dialog.Update2Dialog;
import selrilix.android.sparpionierbase.dialog.UpdateDialog2;
import selrilix.android.sparpionierbase.main.InstallationIdStore;
import selrilix.android.sparpionierbase.main.AppGlobals.AppUtils;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.network.general.AppCheckRequest;
import selrilix.android.sparpionierbase.network.general.TermsAcceptRequest;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

/**
 * The Alarm Module contains functions that should be executed when an app first starts up
 * and also manages the terms of use dialog.
 *
 */
public class AlarmModule {

	public interface AlarmModuleListener {
        /**
         * Return true if the terms should be shown
         */
        default boolean shouldShowTerms(Integer termsVersion, Integer acceptedVersion, boolean isAcceptanceUnknown) { return onModuleResult(termsVersion, acceptedVersion, isAcceptanceUnknown); }

        /**
         * Called when the user postpones a required update.
         */
		default void onCancelled() { onClose(); }

        /**
         * Called when the app may go on, also after the terms were declined or could not be loaded.
         */
		default void onTermsAccepted() { onContinue(); }

        /**
         * Called when the configuration could not be loaded but the terms were accepted before.
         */
		default void onTermsDeclined() { onRetry(); }

        /**
         * Called when the server recorded the acceptance or the terms need not be shown.
         */
        default void onAcceptanceRecorded() { onContinue(); }

        /**
         * Called when the user chooses to update the application.
         */
		default void onUpdateRequired() { onRate(); }

		// The names the start screen implements; the terms flow above calls them.
		boolean onModuleResult(Integer message, Integer button, boolean serviceImportant);
		void onClose();
		void onRetry();
		void onContinue();
		void onQuit();
		void onRate();
	}

	/**
	 * Holds the terms title and text and the "acceptedTermsofuse" flag across starts.
	 */
	private ContextCache termsPrefs = new ContextCache("TermOfUseAcceptance");
	private AppCheckRequest accountSession;
	private TermsAcceptRequest acceptanceService;
	private CharSequence titleText;
	private CharSequence bodyText;

	// current application version
	private int versionCode;

    private final AlarmModuleListener listener;

    private final boolean enforceVersion;

	private AppConfig config;

	/**
	 * Create a new instance and register the listeners for the
	 * configuration and acceptance requests.
	 */
	public AlarmModule(AlarmModuleListener listener, boolean enforceVersion) {

        this.listener = listener;
        this.enforceVersion = enforceVersion;

        accountSession= new AppCheckRequest();
        acceptanceService = new TermsAcceptRequest();

        ContextCache tokenPrefs = new ContextCache("Token");
        tokenPrefs.delete(); // invalidate the stored token

		termsPrefs.load(AppUtils.getAppContext());

		// remeber current version
		try {
			// If the lookup fails, versionCode stays 0 and counts as older than any positive
			// minimum version.
			versionCode = AppUtils.getAppContext().getPackageManager().getPackageInfo(AppUtils.getAppContext().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Config arrives here, then server lists, installation id and terms texts are stored
		// before the terms check runs.
		accountSession.setResponseListener(new ResponseListener<AppConfig>() {

			@Override
			public void onSuccess(AppConfig config, boolean cached) {
				// remember config

				AlarmModule.this.config = config;

				// nominatim servers
				ServerConfig.setNominatimServers(config.getNominatimServerList());

				// tile servers
				ServerConfig.setTileServers(config.getTileServerList());

				// remember (for later) fallback tile servers
				ServerConfig.setFallbackTileServers(config.getSecondTileServerList());

				try {
					InstallationIdStore.setInstallationId(AppUtils.getAppContext(), config.getAuthId());
				} catch (IOException e) {
					// An IOException aborts the callback here, before the terms are stored or
					// checked.
					throw new RuntimeException(e);
				}

				// set and show terms of use
				String t = config.getTermsOfUseTitle() == null ? ""
						: config.getTermsOfUseTitle().trim();
				String b = config.getTermsOfUseText() == null ? "" : config
						.getTermsOfUseText().trim();

				// check if configuration contains valid terms of use
				// else get default content from strings.xml
				t = t.isEmpty() ? AppUtils.getAppContext().getString(R.string.text_termsofuse_title) : t;
				// Null or blank server texts fall back to the string resources.
				b = b.isEmpty() ? AppUtils.getAppContext().getText(R.string.text_termsofuse).toString() : b;

				titleText = t;
				bodyText = b;

				// save these terms so we can re-use them later
				termsPrefs.put("termsofuse_title", titleText);
				termsPrefs.put("termsofuse", bodyText);
				termsPrefs.save();

                if (!checkTermsConfig(config)) {
                    listener.onTermsAccepted();
                }

			}

			@Override
			public void onFailure(String fail, boolean cached) {
				// show dialog

				String string = AppUtils.getAppContext().getString(R.string.remote_error_server_unavailable);

                // With no config, the stored acceptance decides. If the terms were never accepted,
                // an error dialog is shown and its dismissal still lets the app continue.
                if (!checkTermsConfig(null)) {
                    // The failure text is compared with the server-unavailable string to choose
                    // which message to show.
                    if (fail.equals(string)) {
                        DialogManager.showResourceMessage(R.string.dialog_no_TOS_no_server_title, R.string.dialog_no_TOS_no_server_text, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                listener.onTermsAccepted();
                            }
                        });
                    } else {
                        DialogManager.showResourceMessage(R.string.dialog_no_TOS_no_internet_title, R.string.dialog_no_TOS_no_internet_text, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                listener.onTermsAccepted();
                            }
                        });
                    }
                } else {
                    listener.onTermsDeclined();
                }
			}
		});

		acceptanceService.setResponseListener(new ResponseListener<Integer>() {

			@Override
			public void onSuccess(Integer response, boolean cached) {
				// user has accepted the terms
				DialogManager.dismissCurrent();
				// The acceptance is stored only after the server confirmed it.
				termsPrefs.put("acceptedTermsofuse", true);
				termsPrefs.save();
                listener.onAcceptanceRecorded();
			}

			@Override
			public void onFailure(String fail, boolean cached) {
				// proceed as if user has accepted the terms of use
				DialogManager.dismissCurrent();
                // The user continues once the connection-error dialog is dismissed.
                DialogManager.showConnectionError(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onTermsAccepted();
                    }
                });
			}
		});

	}

	/**
	 * Checks if a google play account is configured on the current device.
	 * If an account is configured the status request is sent.
	 *
	 * @return true if Account has been found
	 */
	public boolean hasGoogleAccount() {
		AccountManager manager = AccountManager.get(AppUtils.getAppContext());
		// obtain list of accounts if type is GOOGLE
		Account[] list = manager.getAccountsByType("com.google");

		if (list.length == 0) {
			// no account found
			return false;
		} else {
            // The status request is sent only when at least one Google account exists.
            accountSession.requestStatus();
            return true;
		}
	}

	public boolean hasAccount() { return hasGoogleAccount(); }

	public int getMessageId() { return getTermsVersion(); }

	public String getMessageText() { return getTermsUrl(); }

    /**
     * if not yet loaded returns 0, else the agreed TermOf UseVersion
     */
	public int getTermsVersion() {
		// 0 when no config is loaded or it carries no message id.
		if (config!=null && config.getMessageId() != null) {
			return config.getMessageId();
		} else {
			return 0;
		}
	}

    /**
     * if not yet loaded returns "", else the URL for showing the terms.
     */
	public String getTermsUrl() {
		if (config!=null && config.getMessage() != null) {
			return config.getMessage();
		} else {
			return "";
		}
	}

    /**
     * Without a configuration returns whether the terms were accepted before,
     * else runs the version and terms checks.
     *
     * @return true if the terms were accepted before or the configuration was handled here
     */
	private boolean checkTermsConfig(AppConfig config) {
        // Probes the stored flag. If reading it as Boolean throws JsonSyntaxException, the value
        // is overwritten with true.
        boolean recycled = false;
        try {
            termsPrefs.get("acceptedTermsofuse", false, Integer.class);
        } catch (JsonSyntaxException ex ) {
        }
        try {
            termsPrefs.get("acceptedTermsofuse", false, Boolean.class);
        } catch (JsonSyntaxException ex ) {
            recycled = true;
        }
        if (recycled) {
            // stored value is no boolean: treat the terms as accepted
            termsPrefs.put("acceptedTermsofuse", true);
            termsPrefs.save();
        }

        if (config==null) {
            return isTermsAccepted();
        } else {

            int minAppVersion = config.getMinAppVersion();
            int lastAppVersion = config.getLatestAppVersion();
            Integer lastTermsOfUse = config.getAcceptedTermsOfUse();
            Integer newTermsOfUse = config.getLastTermsOfUse();

            // Example with min 10 and latest 12: version 11 offers an update and still shows the
            // terms. Version 9 shows only the mandatory update. Version 12 or higher goes straight
            // to the terms.
            if (enforceVersion) {
                // version check
                if (versionCode >= minAppVersion && versionCode < lastAppVersion) {
                    // should update
                    confirmTermsUpdate(config);
                    return true; // the terms follow once the update is postponed
                } else if (versionCode < minAppVersion) {
                    // must update
                    showUpdateDialog();
                    return true; // do no more than that from this stage on.
                }
                // else: its all OK - run through!
            }
            showTermsDialog(lastTermsOfUse, newTermsOfUse, termsPrefs.get("acceptedTermsofuse", Boolean.class, Boolean.FALSE));
            return true;
        }


	}


    /**
     * null safe
     *
     * @return true if terms of use is accepted by user, false if not.
     */
	private boolean isTermsAccepted() {
		// terms of use known from previous requests?
		boolean acceptedTermsOfUse = termsPrefs.get("acceptedTermsofuse", Boolean.class, Boolean.FALSE);
		return acceptedTermsOfUse;
	}


	/**
	 * The listener decides whether to show the terms. If it declines, the acceptance counts as
	 * recorded.
	 */
	private void showTermsDialog(final Integer lastTermsOfUse, final Integer newTermsOfUse, boolean acceptedTermsOfUse) {

		if (listener.shouldShowTerms(lastTermsOfUse, newTermsOfUse, acceptedTermsOfUse)) {
			DialogManager.showOptionalDialog(
					titleText,
					Html.fromHtml(bodyText.toString()),
					new TermsOfUseDialog.TermsListener() {

						@Override
						public void onAccept() {
							// user has accepted the terms of use
                            DialogManager.dismissCurrent();
                            // The progress dialog stays up while the request runs. Cancelling it
                            // stores acceptance locally and continues.
                            DialogManager.showCustomDialog(AppUtils.getAppContext().getText(R.string.dialog_accepting_termsofuse_title),
                                    AppUtils.getAppContext().getText(R.string.dialog_accepting_termsofuse), new BaseDialog.CancelCallback() {
                                        @Override
                                        public void onCancelled(Activity activity) {
                                            acceptanceService.cancelAll();
                                            termsPrefs.put("acceptedTermsofuse", true);
                                            termsPrefs.save();
                                            listener.onTermsAccepted();
                                        }
                                    });

                            acceptanceService.acceptTerms(newTermsOfUse);
						}

						@Override
						public void onDeny() {
                            // Declining stores false but still lets the app continue.
                            termsPrefs.put("acceptedTermsofuse", false);
                            termsPrefs.save();
			                listener.onTermsAccepted();
						}
					});

		} else {
            listener.onAcceptanceRecorded();
        }
	}

	private void showUpdateDialog() {
		DialogManager.showDialog(new Update2Dialog.Update2Listener() {

			// accepted update
			public void onUpdate() {
				requestUpdate();
			}

			// denied update
			public void onLater() {
				DialogManager.dismissCurrent();
				listener.onCancelled();
			}
		});
	}

	private void confirmTermsUpdate(final AppConfig config) {
		DialogManager.showDialog(new UpdateDialog2.UpdateListener() {
			@Override
			public void onUpdate() {
				requestUpdate();
			}

			@Override
			public void onLater() {
				DialogManager.dismissCurrent();
				// make sure this is accepted the next time
				config.setLatestAppVersion(versionCode);
                checkTermsConfig(config);
            }

		});

	}

	private void requestUpdate() {
        listener.onUpdateRequired();
	}
}
