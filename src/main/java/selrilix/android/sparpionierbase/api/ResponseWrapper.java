/*
 * Server reply envelope with message, typed answer and page name; ApiRequest treats a null answer
 * or the page "invalid" as failure and otherwise passes the answer on.
 */
package selrilix.android.sparpionierbase.api;

import com.google.gson.annotations.SerializedName;

class ResponseWrapper<TResponse> {
	@SerializedName("msg")
	private final String message;
	@SerializedName("answer")
	private final TResponse answer;
	@SerializedName("page")
	private final String page;

	public ResponseWrapper(String message, TResponse answer, String page) {
		this.message = message;
		this.answer = answer;
		this.page = page;
	}

	public String getMessage() {
		return message;
	}

	public TResponse getAnswer() {
		return answer;
	}

	public String getPage() {
		return page;
	}
}
