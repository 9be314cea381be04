/*
 * Shows a problem-report form with three inputs. A spinner offers options from a string array, a
 * comment field follows the chosen option in hint and visibility, and a market rating spinner
 * appears for one option only. reportData is serialized to JSON into a hidden text view and read
 * back when sending. Send passes option, comment, JSON and an optional rating to an
 * ErrorReportRequest and swaps this form for a loading dialog whose cancel cancels the request.
 * The request listener then swaps the loading dialog for a success or failure message.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.network.general.ErrorReportRequest;

public class ErrorReportDialog extends BaseDialog {

    private int titleRes;
    private int optionsRes;
    private int hintsRes;
    private Object reportData;
    private ErrorReportRequest reporter = new ErrorReportRequest();
    /**
     * Spinner position that reveals the market rating spinner and adds a rating to the report;
     * every other position sends a null rating.
     */
    private int otherOptionIndex = 8;

    /**
     * optionsRes and hintsRes are string-array ids read as parallel arrays. hints needs an entry
     * for each option position and at least one, since hints[0] is read immediately.
     */
    public ErrorReportDialog(Activity activity, int titleRes, int optionsRes, int hintsRes, Object reportData) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.titleRes = titleRes;
        this.optionsRes = optionsRes;
        this.hintsRes = hintsRes;
        this.reportData = reportData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_errorreport);
        TextView title = (TextView) findViewById(R.id.dialogReportErrorTitle);
        title.setText(titleRes);

        final Spinner spinner = (Spinner) findViewById(R.id.dialogReportErrorSpinner);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.textview_spinner);
        adapter.setDropDownViewResource(R.layout.textview_spinner_dropdown);
        final String[] opitons = getActivity().getResources().getStringArray(optionsRes);
        final String[] hints = getActivity().getResources().getStringArray(hintsRes);
        final String[] rateMarket = getActivity().getResources().getStringArray(R.array.errorReportRateMarket);
        final Spinner marketRatingSpinner = (Spinner) findViewById(R.id.dialogReportErrorMarketRatingSpinner);
        final ArrayAdapter<String> ratingAdapter = new ArrayAdapter<String>(getActivity(), R.layout.textview_spinner);
        ratingAdapter.setDropDownViewResource(R.layout.textview_spinner_dropdown);

        for (String r : rateMarket)
            ratingAdapter.add(r);

        marketRatingSpinner.setAdapter(ratingAdapter);

        for (String s : opitons)
            adapter.add(s);
        spinner.setAdapter(adapter);

        final EditText comment = (EditText) findViewById(R.id.dialogReportErrorComment);
        comment.setHint(hints[0]);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view,
                                       int pos, final long id) {
                comment.setHint(hints[pos]);

                // An empty hint hides the comment box. Example: if hints[2] is empty, choosing the
                // third option hides the box, though send still reads its text.
                if (hints[pos].equals(""))
                    comment.setVisibility(View.GONE);
                else
                    comment.setVisibility(View.VISIBLE);

                if (pos == otherOptionIndex)
                    marketRatingSpinner.setVisibility(View.VISIBLE);
                else
                    marketRatingSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        final TextView dataText = (TextView) findViewById(R.id.dialogReportErrorMessage4);
        // Gson turns reportData into JSON once, here. The hidden view only holds that string until
        // the send button reads it.
        com.google.gson.Gson g = new com.google.gson.Gson();
        dataText.setVisibility(View.GONE);
        dataText.setText(g.toJson(reportData));

        ImageView close = (ImageView) findViewById(R.id.dialogReportErrorClose);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogManager.dismissCurrent();
            }
        });

        // Applies the position-0 visibility rule up front, so the initial state matches a
        // selection of the first option.
        if (hints[0].equals(""))
            comment.setVisibility(View.GONE);

        EditText nofocus = (EditText) findViewById(R.id.dialogReportErrorNoFocus);
        nofocus.setInputType(InputType.TYPE_NULL);


        TextView button = (TextView) findViewById(R.id.dialogReportErrorButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position indexes opitons directly, which works because the adapter was
                // filled from that array in the same order.
                String optionText = opitons[spinner.getSelectedItemPosition()];
                String commentText = comment.getText().toString();
                String dataString = dataText.getText().toString();
                String rating = null;

                if (spinner.getSelectedItemPosition() == otherOptionIndex)
                    rating = rateMarket[marketRatingSpinner.getSelectedItemPosition()];

                // The request starts first. dismissCurrent then removes this form so the loading
                // dialog replaces it instead of covering it.
                reporter.sendReport(optionText, commentText, dataString, rating);
                DialogManager.dismissCurrent();
                DialogManager.showCustomDialogRes(titleRes, R.string.dialog_error_report_process, new CancelCallback() {
                    @Override
                    public void onCancelled(Activity a) {
                        reporter.cancelAll();
                    }
                });
            }
        });
        // Registered during onCreate, before send can be pressed. Result 0 counts as success and
        // any other value as failure. Both branches and onFailure first dismiss the top, expected
        // to be the loading dialog, then show a message.
        reporter.setListener(new ResponseListener<Integer>() {
            @Override
            public void onSuccess(Integer response, boolean fromCache) {
                if (response == 0) {
                    DialogManager.dismissCurrent();
                    DialogManager.showMessageRes(titleRes, R.string.dialog_error_report_success);
                } else {
                    DialogManager.dismissCurrent();
                    DialogManager.showMessageRes(R.string.dialog_error_report_fail_title,
                            R.string.dialog_error_report_fail);
                }
            }

            @Override
            public void onFailure(String reason, boolean fromCache) {
                DialogManager.dismissCurrent();
                DialogManager.showMessageRes(R.string.dialog_error_report_fail_title,
                        R.string.dialog_error_report_fail);
            }
        });
    }

    /**
     * Rebuilds from the constructor arguments alone, so a selection or typed comment is not
     * carried to the new activity. The copy also gets its own ErrorReportRequest.
     */
    @Override
    public BaseDialog createForActivity(Activity activity) {
        return new ErrorReportDialog(activity, titleRes, optionsRes, hintsRes, reportData);
    }
}
