/*
 * Runs the app's startup as a numbered chain of checks, then opens the main screen built by the
 * subclass. advanceLevel raises level and starts the next step. Each step calls advanceLevel again
 * when it ends, either directly or through callbacks from dialogs, the location guard, the
 * first-use messages, the alarm module, the pro-status request or onActivityResult. A step that
 * ends while the activity is paused is held in pendingRestart and resumed by onResume. Before the
 * chain starts, onCreate migrates stored data and cancels alarms set under receiver class names
 * the app no longer uses.
 */
package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.R;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import selrilix.android.sparpionierbase.ads.ResponseFlags;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.network.general.ProStatusRequest;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.MessageDialog.MessageDialogListener;
import selrilix.android.sparpionierbase.imagedownload.MDownloadService;
import selrilix.android.sparpionierbase.location.LocationGuard;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.module.AlarmModule;
import selrilix.android.sparpionierbase.module.AlarmModule.AlarmModuleListener;
import selrilix.android.sparpionierbase.module.FirstUseMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class StartActivityBase extends android.support.v7.app.AppCompatActivity {
	// Konstanten - Level
	private static final int PLAY_SERVICES = -1;
	private static final int PERMISSIONS = 0;
	
	/**
	 * Holds the startup flags: introduction version, showIntro, migration markers and the prefs
	 * passed to the GPS check and the first-use messages.
	 */
	private ContextCache startPrefs = new ContextCache("StartActivity");
	private ContextCache optionPrefs = new ContextCache("Options");
	private FirstUseMessages serviceLauncher = new FirstUseMessages();
	private LocationGuard connectionGate;
	private AlarmModule alarmModule;
	
	private int currentTab = 0;
	private String elTabValue = "0";
	/**
	 * Reference point for the splash minimum: the main screen is posted no earlier than 2500 ms
	 * after this time.
	 */
	private long startTime;
	
	private int level = -2;
	protected boolean paused = false;
	/**
	 * Set when a step ends during a pause; onResume clears it and performs the deferred advance.
	 */
	private boolean pendingRestart = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		startTime = System.currentTimeMillis();
		currentTab = getIntent().getIntExtra("tab", 0);
		
		if(getIntent().hasExtra("elTab")) {
			elTabValue = getIntent().getStringExtra("elTab");
		}else{
			elTabValue = "0";
		}
		
		startPrefs.load(this);
		
		migrateData();
		cancelOldAlarms();
		
		//Speichert die Zeit des ersten Nutzens der App
		optionPrefs.load(this);
		
		// The first-start time is written only when absent, so later starts keep the original
		// value.
		if (optionPrefs.get("erster Start der App",Long.class) == null) {
			
			optionPrefs.put("erster Start der App",System.currentTimeMillis());
			
			optionPrefs.save(); 
		}
		
		//Wenn wir von Angeboten kommen und wir nicht auf der letzten Activity sind, dann zeige Root-Activity an
		if (getIntent().getStringExtra("from") != null && !isTaskRoot() && getIntent().getStringExtra("offerDetail") != null) {
			// When the activity is not the task root and both the from and offerDetail extras are
			// present, the whole level chain is skipped. The main screen then opens directly,
			// without the Startup extra.
			Intent serviceIntent = buildMainIntent();
			serviceIntent.removeExtra("Startup");
			
			startActivity(serviceIntent);
			finish();
		}else{
		
			// Handed to the location guard and the first-use messages as their way to move the
			// chain on; each call advances one level.
			Runnable startupCompleted = new Runnable() {
				@Override
				public void run() {
					advanceLevel();
					
				}
			};
			
			connectionGate = new LocationGuard(this, startupCompleted);
	
			// Retry and continue advance the chain, close and quit end the activity, rate opens
			// the store page, and module results go to the subclass.
			alarmModule = new AlarmModule(new AlarmModuleListener() {
				@Override
				public boolean onModuleResult(Integer message, Integer button, boolean serviceImportant) {
					return StartActivityBase.this.handleModuleResult(message, button, serviceImportant);
				}
	
				@Override
				public void onClose() {
					finish();
				}
	
				@Override
				public void onRetry() {
					advanceLevel();
				}
	
				@Override
				public void onContinue() {
					advanceLevel();
				}
	
				@Override
				public void onQuit() {
					finish();
				}

				@Override
				public void onRate() {
					AppUtils.openPlayStore(StartActivityBase.this, AppUtils.getAppContext().getPackageName());
				}
			}, true);
			
			serviceLauncher.setup(startPrefs, startupCompleted);
			
			level = -2;
			advanceLevel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		DialogManager.attach(this);
		paused = false;
		
		if (pendingRestart) {
			pendingRestart = false;
			advanceLevel();
		}
	}
	
	@Override
	public void onPause() {
		paused = true;
		DialogManager.detach();
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		level = 0;
		
		super.onDestroy();
	}

	
	/**
	 * Moves the chain one level forward. The order is: -1 Play services, 0 GET_ACCOUNTS
	 * permission, 1 account, 2 alarm-module message, 3 GPS, 4 tutorial flag, 5 download service, 6
	 * pro status, 7 subclass readiness; any higher level opens the main screen. While paused, the
	 * increment is deferred, not dropped.
	 */
	private void advanceLevel() {
		if (paused) {
			pendingRestart  = true;
			AppLog.debug(this, "Level " + level + " finished while paused.");
		}else{
			level++;
			
			AppLog.debug(this, "Starting Level " + level);
			
			if (level == PLAY_SERVICES) {
				checkPlayServices();
			}else if (level == PERMISSIONS) {
				checkPermissions();
			}else if (level == 1) {
				checkAccount();
			}else if (level == 2) {
				serviceLauncher.showMessage(alarmModule.getMessageId(), alarmModule.getMessageText());
			}else if (level == 3) {
				connectionGate.checkGpsWithPrefs(true, startPrefs);
			}else if (level == 4) {
				Integer versionConfig = getResources().getInteger((R.integer.version_introduction));
				Integer liveVersion = (Integer) startPrefs.get("version_introduction", Integer.class);
				
				// If the resource version is newer than the stored one, the tutorial is forced.
				// For example, resource 3 with stored 2 or nothing sets showTutorial true and
				// stores 3.
				if (liveVersion == null || liveVersion < versionConfig) {
					optionPrefs.load(getApplicationContext());
					
					optionPrefs.put("showTutorial", true);
					optionPrefs.save();
					
					startPrefs.put("version_introduction", versionConfig);
					startPrefs.save();
					
					advanceLevel();
				}else{
					optionPrefs.load(getApplicationContext());
					
					// With an up-to-date version, showTutorial becomes true only when it was never
					// stored, and false on every later start.
					if (optionPrefs.get("showTutorial",Boolean.class) == null) {
						optionPrefs.put("showTutorial",true);
					}else{
						optionPrefs.put("showTutorial",false);
					}
					
					optionPrefs.save();
					
					advanceLevel();
				}
			}else if (level == 5) {
				// The download service is started, and the chain moves on without waiting for it.
				Intent intent = new Intent(this,MDownloadService.class);
				startService(intent);
				advanceLevel();
			}else if (level == 6) {
				checkProStatus();
			}else if (level == 7) {
				
				runWhenReady(new Runnable() {
						
					@Override
					public void run() {
						advanceLevel();	
					}
				});
				
			}else{
				
				// Keeps the splash up for at least 2500 ms after onCreate. After 900 ms the launch
				// waits 1600 ms; after 3000 ms the max gives 0 and it is posted at once.
				long delayTime = Math.max(2500L - (System.currentTimeMillis()-startTime), 0L);
				
				Runnable startMain = new Runnable() {
					@Override
					public void run() {
						launchMain();
					}
				};
				
				Handler launch = new Handler();
				
				if (delayTime > 0) {
					launch.postDelayed(startMain, delayTime);
				}else{
					launch.post(startMain);
				}
			}
		}
	}
	
	private void launchMain() {
		Intent serviceIntent = buildMainIntent();
		
		// showIntro defaults to true, so the first launch goes through the information activity
		// with the main intent, and the flag is stored as false for later starts.
		boolean tutorialNow = startPrefs.get("showIntro",Boolean.class,true);
		
		if(tutorialNow) {
			startPrefs.put("showIntro", false);
			startPrefs.save();
			
			AppUtils.startInformationActivity(StartActivityBase.this, serviceIntent);
		}else{
			startActivity(serviceIntent);
		}
		
		finish();
	}
	
	/**
	 * @param r Das Runnable, das gestartet werden soll, wenn Startup vollständig abgeschlossen ist.
	 */
	protected abstract void runWhenReady(Runnable r);
	
	/**
	 * Receives the pro-status response and the runnable that advances the chain; the chain stays
	 * at level 6 until the implementation runs it.
	 */
	protected abstract void runWithSession(Runnable r, ResponseFlags response);
	
	protected abstract boolean handleModuleResult(Integer message, Integer button, boolean serviceImportant);
	
	protected abstract Intent createLaunchIntent();
	
	private void checkPermissions() {
		// Level 0 advances only once GET_ACCOUNTS is granted. Otherwise an explanation is shown,
		// and dismissing it raises the system request with code 1.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
		
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			DialogManager.showMessageResWithListener(R.string.dialog_permission_not_granted_title,R.string.dialog_permission_not_granted, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ActivityCompat.requestPermissions(StartActivityBase.this, new String[] {Manifest.permission.GET_ACCOUNTS}, 1);
				}
			});
		}else{
			advanceLevel();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {			
			// A denial with no rationale to show means the system will not ask again, so the user
			// is offered the app settings page (request code 2). Any other outcome, an empty grant
			// array included, re-runs checkPermissions, which advances on a grant or explains
			// again.
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
				DialogManager.showChoiceDialogRes(R.string.dialog_permission_denied_title, R.string.dialog_permission_denied, R.string.dialog_permission_denied_button, new MessageDialogListener() {
					
					@Override
					public void onCloseClicked() {
						checkPermissions();
					}
					
					@Override
					public void onButtonClicked() {
						startActivityForResult(appSettingsIntent(), 2);
					}
				});
			}else{
				checkPermissions();
			}
		}
	}
	
	public static Intent appSettingsIntent() {
		Intent intent = new Intent();
	    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    Uri uri = Uri.fromParts("package", AppUtils.getAppContext().getPackageName(), null);
	    intent.setData(uri);
	    
	    return intent;
	}
	
	private void checkAccount() {
		// Only the missing-account case is handled here; each dismissal of the dialog repeats the
		// check.
		if (!alarmModule.hasAccount()) {
			DialogManager.showMessageResWithListener(R.string.dialog_no_account_title,R.string.dialog_no_account, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					checkAccount();
				}
			});
		}
	}
	
	private void checkProStatus() {
		
		final ProStatusRequest psr = new ProStatusRequest();
		
		final Runnable advance = new Runnable() {
			@Override
			public void run() {
				advanceLevel();
			}
		};
		
		// Every outcome leads to the same advance runnable. Failures run it directly; successes
		// hand it with the response to runWithSession, premium ones only after the notice dialog
		// is dismissed.
		ResponseListener<ResponseFlags> delegate = new ResponseListener<ResponseFlags>() {
			@Override
			public void onSuccess(final ResponseFlags response, boolean cached) {
				if (response.isPremium()) {
					String queryText = response.getQueryText();
					if (queryText == null) {
						queryText = getString(R.string.dialog_test_pro);
					}
					
					DialogManager.showMessageWithListener(Html.fromHtml(getString(R.string.dialog_test_pro_title)), Html.fromHtml(queryText), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							runWithSession(advance, response);
						}
					});
						
				}else{
					runWithSession(advance, response);
				}
				
			}
			
			@Override
			public void onFailure(String throwable, boolean cached) {
				advance.run();
			}
		};
		
		psr.setListener(delegate);
		
		psr.requestStatus();
	}
	
	private void checkPlayServices() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int code = api.isGooglePlayServicesAvailable(this);
		switch (code) {
		case ConnectionResult.SUCCESS:
			advanceLevel();
			break;

		default:
			AppLog.debug(this, "isGooglePlayServicesAvailable status code: " + code);

			// Resolvable errors show the Play services dialog with request code 654, and its
			// result returns through onActivityResult; cancelling the dialog, or an unresolvable
			// error, ends the activity.
			if (api.isUserResolvableError(code)) {
				api.getErrorDialog(this, code, 654,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						}).show();
			} else {
				AppLog.debug(this, "kann nicht durch den nutzer gel\u00f6st werden.");
				finish();
			}
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 12346 || requestCode == 29999){
			advanceLevel();
		}else if (requestCode == 2) {
			DialogManager.dismissCurrent();
			checkPermissions();
		}else if (requestCode == 654) {
			// Stepping back one level makes the following advance repeat the Play services check.
			// onActivityResult is delivered before onResume, so while paused is still set the
			// advance waits for onResume, and the lowered level is kept.
			level--;
			advanceLevel();
		}else{
			finish();
		}
	}
	
	private Intent buildMainIntent() {
		Intent serviceIntent = createLaunchIntent();
		
		String from = getIntent().getStringExtra("from");
		if (from != null){
			serviceIntent.putExtra("from",from);
			serviceIntent.putExtra("offerDetail",getIntent().getStringExtra("offerDetail"));
		}
		
		serviceIntent.putExtra("tab", currentTab);
		serviceIntent.putExtra("elTab", elTabValue);
		
		// Startup true is set on every intent built here; the direct offer path in onCreate
		// removes it again.
		serviceIntent.putExtra("Startup", true);
		
		// FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK, which
		// is added in both cases below.
		if (getIntent().getBooleanExtra("clearTop", false)) {
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}else{
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		
		serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
		return serviceIntent;
	}
	
	private void migrateData() {
		startPrefs.load(this);
		
		// Daten-Updates
		boolean dontEncryptMessages = startPrefs.get("Daten schon richtig verschl\u00fcsselt", Boolean.class, false);
		
		// Runs once: each regular file in the app's files directory except the installation id
		// file is loaded with the true flag and saved again. The marker is then stored, so later
		// starts skip this step.
		if (!dontEncryptMessages) {
			// Daten verschlüssen
			
			for (File fileToEncrypt : this.getFilesDir().listFiles()) {
				if (!fileToEncrypt.getName().equals(InstallationId.getFileName()) && fileToEncrypt.isFile()) {
					
					ContextCache cc = new ContextCache(fileToEncrypt.getName());
					
					cc.load(this, true);
					cc.save();
				}
			}
			
			startPrefs.put("Daten schon richtig verschl\u00fcsselt", true);
			startPrefs.save();
		}
		
		// installationId re-encryt
		
		boolean installationIdEncrypted = startPrefs.get("INSTALLATION schon richtig verschl\u00fcsselt", Boolean.class, false);
		
		// The installation id is rewritten through InstallationIdStore, with a random UUID when
		// none exists. On IOException the marker stays unset, so the step is tried again on the
		// next start.
		if (!installationIdEncrypted) {
			
			try {
				String oldId = InstallationId.getInstallationId(this);
				
				if (oldId == null) {
					// Keine alte InstallationID da, also wird eine neue erstellt.
					oldId = UUID.randomUUID().toString();
				}
				
				InstallationIdStore.setInstallationId(this, oldId);
				
				startPrefs.put("INSTALLATION schon richtig verschl\u00fcsselt", true);
				startPrefs.save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Alte Alarme unter früheren Receiver-Klassennamen abbrechen
	private void cancelOldAlarms(){
		// These two caches are cleared on every start, not only the first.
		ContextCache oldShoppingAlarm = new ContextCache("ShoppingListTimeAlarm");
		oldShoppingAlarm.load(this);
		oldShoppingAlarm.clear();
		
		ContextCache oldNotifAlarm = new ContextCache("NotificationListTimeAlarm");
		oldNotifAlarm.load(this);
		oldNotifAlarm.clear();
		
		ContextCache startAct = new ContextCache("StartActivity");
		startAct.load(this);
		
		// The marker makes the cancel loop run once; it is written again on every start
		// regardless.
		if (!startAct.get("changedNotifAlarmManagers", Boolean.class, false)) {
			
			// Builds eight pairs: four receiver class names, each with request codes 0 and 1.
			List<List<String>> cancelAlarms = new ArrayList<List<String>>();
			
			// ShoppingAlarmManager// mit PkgName alte ALarm Manager
			for(int i = 0;i<2;i++){
				List<String> newAlarm = new ArrayList<String>();
				newAlarm.add("selrilix.android.sparpionier.module.alarm.ShoppingListTimeAlarmReceiver");
				newAlarm.add(Integer.toString(i));
				cancelAlarms.add(newAlarm);
			}
			
			// Notif Alarm Manager with package name
			for(int i = 0;i<2;i++){
				List<String> newAlarm = new ArrayList<String>();
				newAlarm.add("selrilix.android.sparpionier.module.alarm.NotificationTimeAlarmReceiver");
				newAlarm.add(Integer.toString(i));
				cancelAlarms.add(newAlarm);
			}
			
			// ShoppingAlarmManager ohne PkgName
			for(int i = 0;i<2;i++){
				List<String> newAlarm = new ArrayList<String>();
				newAlarm.add("selrilix.android.sparpionier.module.ShoppingListTimeAlarmReceiver");
				newAlarm.add(Integer.toString(i));
				cancelAlarms.add(newAlarm);
			}
			
			// Notif Alarm Manager ohne PkgName
			for(int i = 0;i<2;i++){
				List<String> newAlarm = new ArrayList<String>();
				newAlarm.add("selrilix.android.sparpionier.module.NotificationTimeAlarmReceiver");
				newAlarm.add(Integer.toString(i));
				cancelAlarms.add(newAlarm);
			}
			
			AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			for(int i = 0; i < cancelAlarms.size();i++){
				// AlarmManager.cancel matches a pending broadcast by the intent's component and
				// the request code, so the intent is rebuilt with the package name, class name and
				// code each alarm used.
				Intent intent = new Intent()
			    .setClassName("selrilix.android.sparpionier", cancelAlarms.get(i).get(0));
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						getApplicationContext(), Integer.parseInt(cancelAlarms.get(i).get(1)), intent,
	                    PendingIntent.FLAG_UPDATE_CURRENT);
				
				alarmManager.cancel(pendingIntent);
			}
		}
		
		startAct.put("changedNotifAlarmManagers",true);
		startAct.save();
	}
}
