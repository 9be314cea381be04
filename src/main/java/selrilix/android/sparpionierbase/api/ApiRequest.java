/*
 * Base for typed backend calls: submit adds the installation id and app version to the form, then
 * starts a ServerRequestTask whose callback records the reply, or an error wrapper, on the worker
 * thread and passes it to deliver once the task finishes. Each submit gets an increasing request
 * id, and deliver marks a reply stale when a later one was already delivered. deliver routes to
 * the listener's onSuccess or onFailure, passing answers through transform and consumeResult,
 * which subclasses may override. If no listener is set when a reply arrives, the reply is dropped.
 */
package selrilix.android.sparpionierbase.api;

import android.content.Context;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.InstallationIdStore;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class ApiRequest<TResponse> {

	private final String url;
	private final Type responseType;
	private final boolean exitOnError;
	private final Thread.UncaughtExceptionHandler uncaughtHandler;
	private final Thread thread;
	private final Throwable throwable;
	
	protected ResponseListener<TResponse> listener;

	/**
	 * Taken at construction and used for the installation id, the base URL preferences and the
	 * default error text.
	 */
	private Context context = AppUtils.getAppContext();
	
	/**
	 * Set by cancelAll and cleared by the next submit, or by the first result that deliver drops
	 * because of it.
	 */
	private boolean cancelled = false;
    private boolean fallbackOnError = true;
	private int requestCounter = 0;
	/**
	 * Highest request id delivered so far; it starts at -1 so that the first reply, id 0, is not
	 * stale.
	 */
	private int lastRequestId = -1;

	private List<ServerRequestTask<TResponse>> tasks = new ArrayList<ServerRequestTask<TResponse>>();

	private String installId = null;
	
	public class Result {
		private ResponseWrapper<TResponse> response;
		private int requestId;
		
		public Result(ResponseWrapper<TResponse> response, int requestId) {
			this.response = response;
			this.requestId = requestId;
		}

		public ResponseWrapper<TResponse> getResponse() {
			return response;
		}

		public int getRequestId() {
			return requestId;
		}
	}

	protected ApiRequest(String endpoint, Type responseType, boolean exitOnError, Thread.UncaughtExceptionHandler handler, Thread thread, Throwable throwable) {
		// The base URL comes from the server_settings preferences, so a changed backend_url only
		// affects requests built after the change.
		this.url = getBaseUrl() + "requestV3/" + endpoint;
		this.responseType = responseType;
		this.exitOnError = exitOnError;
		this.uncaughtHandler = handler;
		this.thread = thread;
		this.throwable = throwable;
	}
	
	protected ApiRequest(String endpoint, Type responseType) {
		this(endpoint, responseType, false, null, null, null);
	}

	public String getInstallId() {
		// Cached lazily; while the store yields null, the lookup is repeated on every call.
		if (installId == null) {
			installId = InstallationIdStore.getInstallationId(context);
		}

		return installId;
	}
	
	/**
	 * Führt einen Server Request aus.
	 * 
	 * @param params
	 * @return 1 bei erfolgreicher Ausführung, -1 im Fehlerfall
	 */
	public int submit(FormParams params) {
		if (params == null) params = new FormParams();

		// Without an installation id no task is started and the caller gets -1.
		if (getInstallId() == null) return -1;

		// set replaces any earlier value under these names, so caller params cannot override them.
		params.set("a", getInstallId());
		params.set("version", Integer.toString(AppUtils.getAppVersionCode()));
		
		// The task starts itself in its constructor; requestCounter++ hands it the current count,
		// so requests get ids 0, 1, 2 in submit order.
		final ServerRequestTask<TResponse> task = new ServerRequestTask<TResponse>(new ServerRequestTask.ResultCallback<TResponse>() {

			int requestId;
			ResponseWrapper<TResponse> response = null;

			@Override
			public void onResponse(ResponseWrapper<TResponse> response, int requestId) {
				this.requestId = requestId;
				this.response = response;
				
				// With exitOnError, any reply ends the process through the given handler or with
				// exit code 2, and this runs on the task's worker thread.
				if (exitOnError) {
					if (uncaughtHandler != null) {
						uncaughtHandler.uncaughtException(thread, throwable);
					} else {
						System.exit(2);
					}
				}
			}
			
			@Override
			public void onError(String errorMessage, int requestId) {
				this.requestId = requestId;
				if(errorMessage == null) errorMessage = context.getString(R.string.error_default);
				
				// The null answer and page "invalid" send this wrapper down the failure path in
				// deliver.
				this.response = new ResponseWrapper<TResponse>(errorMessage, null, "invalid");
				
				if (exitOnError) {
					if (uncaughtHandler != null) {
						uncaughtHandler.uncaughtException(thread, throwable);
					} else {
						System.exit(2);
					}
				}
			}
			
			@Override
			public void onFinished() {
				// Runs on the main thread after the worker finishes, so the response and id stored
				// by onResponse or onError are in place.
				Result r = new Result(response, requestId);
				deliver(r);

				tasks.remove(getTask());
			}
			
		}, url, responseType, requestCounter++, params);
		
		tasks.add(task);
		// A new submit re-enables delivery after cancelAll.
		cancelled = false;
		
		return 1;
	}

	public int deliver(FormParams params) { return submit(params); }

	/**
	 * Cancels the running tasks and makes deliver drop the next finished result.
	 */
	public void cancelAll() {
		cancelled = true;
		for (ServerRequestTask<TResponse> task : tasks) {
			task.cancel(true);
		}
	}

	protected String getBaseUrl() {
		return context.getSharedPreferences("server_settings", Context.MODE_PRIVATE).getString("backend_url", "https://backend.example/");
	}

	public void setListener(ResponseListener<TResponse> listener) {
		this.listener = listener;
	}

	public void setResponseListener(ResponseListener<TResponse> listener) { setListener(listener); }

	public void cancel() { cancelAll(); }
	
	/**
	 * Hook for subclasses; the default passes the answer through consumeResult, whose default
	 * returns it unchanged.
	 */
	protected TResponse transform(TResponse response, boolean stale) {
		return consumeResult(response, stale);
	}

	protected TResponse consumeResult(TResponse response, boolean stale) { return response; }

	/** Called when a reply carries no result, before the listener hears of it. */
	protected void failed() { }
	
	/**
	 * Returns true only when the listener received a non-null transformed answer.
	 */
	private boolean deliver(Result entry) {
		boolean success = false;

		if (cancelled) {
			cancelled = false;
			return success;
		}
		
		if (listener == null) return success;
		
		// Example: ids 0 and 1 are submitted and 1 returns first, so lastRequestId becomes 1; when
		// 0 arrives, 0 <= 1 marks it stale.
		boolean stale = entry.getRequestId() <= lastRequestId;
		if (!stale) lastRequestId = entry.getRequestId();
		
		// A reply that could not be parsed reaches the listener as a null success.
		if (entry.getResponse() == null) {
			AppLog.warn(this, "entry.getResponse() ist null");
			listener.onSuccess(null, stale);

		} else {
			if (
					entry.getResponse().getAnswer() == null ||
					entry.getResponse().getPage().equals("invalid")) {
				// Es gab kein Ergebnis oder kein Einsprungspunkt wurde gefunden
				
				failed();
				AppLog.warn(this, "entry.getResponse().answer ist null?: "+(entry.getResponse().getAnswer() == null)+" oder ...Reso.page ist invalid: "+entry.getResponse().getPage().equals("invalid"));
				
				// When fallbackOnError is on and the navigator handles the message, the listener
				// is not told.
				if (!fallbackOnError || !AppUtils.getNavigator().handleErrorMessage(entry.getResponse().getMessage(), stale)) {
					listener.onFailure(entry.getResponse().getMessage(), stale);
				}

				AppLog.error(this, entry.getResponse().getMessage());

			} else {
				TResponse transformed = transform(entry.getResponse().getAnswer(), stale);
				
				// A transform that returns null suppresses the listener call.
				if (transformed != null) {
					listener.onSuccess(transformed, stale);
					success = true;
				}
			}
		}

		return success;
	}
	
}
