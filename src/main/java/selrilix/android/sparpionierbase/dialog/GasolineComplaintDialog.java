/*
 * Builds the dialog for reporting a wrong detail about a gas station offer and hands the finished
 * Complaint to a listener. A spinner lists every Complaint.ComplaintType in enum order, so a
 * spinner position is also an index into ComplaintType.values(). Choosing a type shows or hides
 * the correction field and sets its hint. Submitting checks the input against the rule for that
 * type and builds a Complaint from the stored offer. sendComplaint then dismisses through
 * DialogManager before calling the listener.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.GasStationDetail;
import selrilix.android.sparpionierbase.gasoline.Complaint;

public class GasolineComplaintDialog extends BaseDialog
{

    public interface ComplaintListener
    {
        void onComplaintReady(Complaint complaint);
    }

    /**
     * Kept together with offer so createForActivity can rebuild the same dialog for another
     * activity.
     */
    private ComplaintListener listener;
    private GasStationDetail offer;

    public GasolineComplaintDialog(Activity activity, GasStationDetail offer, ComplaintListener listener)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(R.layout.dialog_gasoline_complaint);
        this.listener = listener;
        this.offer = offer;

        final EditText correctionField = (EditText) findViewById(R.id.complaintCorrection);
        findViewById(R.id.dialogComplaintClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogManager.dismissCurrent();
            }
        });

        final Spinner spinner = (Spinner) findViewById(R.id.complaintTypeSpinner);
        // The labels come from gasolineTypeNames in values() order; both spinner handlers rely on
        // position N meaning values()[N].
        ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.textview_spinner, gasolineTypeNames());
        adapter.setDropDownViewResource(R.layout.textview_spinner_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Complaint.ComplaintType selectedType = Complaint.ComplaintType.values()[position];
                // The two status types carry no correction value, so the field is hidden and
                // submit sends the type alone.
                if (selectedType.equals(Complaint.ComplaintType.wrongStatusOpen) || selectedType.equals(Complaint.ComplaintType.wrongStatusClosed))
                {
                    correctionField.setVisibility(View.GONE);
                } else if (selectedType.equals(Complaint.ComplaintType.wrongPriceE5) || selectedType.equals(Complaint.ComplaintType.wrongPriceE10) || selectedType.equals(Complaint.ComplaintType.wrongPriceDiesel))
                {
                    correctionField.setVisibility(View.VISIBLE);
                    correctionField.setHint(activity.getString(R.string.hint_wrongPrice));
                } else
                {
                    correctionField.setVisibility(View.VISIBLE);
                    // Each remaining type needs a string resource named "hint_" plus its enum
                    // name, e.g. wrongPetrolStationPostcode looks up
                    // hint_wrongPetrolStationPostcode.
                    int hintId = activity.getResources().getIdentifier("hint_" + selectedType.name(), "string", activity.getPackageName());
                    correctionField.setHint(activity.getString(hintId));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing...
            }
        });

        findViewById(R.id.submitComplaint).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The type is read again from the spinner's current position instead of being
                // cached from onItemSelected.
                Complaint.ComplaintType selectedType = Complaint.ComplaintType.values()[spinner.getSelectedItemPosition()];
                if (selectedType.equals(Complaint.ComplaintType.wrongStatusOpen) || selectedType.equals(Complaint.ComplaintType.wrongStatusClosed))
                {
                    sendWithoutInput(selectedType);
                } else if (selectedType.equals(Complaint.ComplaintType.wrongPriceE5) || selectedType.equals(Complaint.ComplaintType.wrongPriceE10) || selectedType.equals(Complaint.ComplaintType.wrongPriceDiesel))
                {
                    String input = correctionField.getText().toString().trim();
                    // A decimal comma is accepted: "1,459" becomes "1.459", which passes
                    // isValidPrice and parses to 1.459f.
                    input = input.replace(',', '.');
                    if (isValidPrice(input))
                    {
                        sendWithPrice(selectedType, Float.valueOf(input));
                    } else
                    {
                        showToast(R.string.wrongPriceFormat);
                    }
                } else if (selectedType.equals(Complaint.ComplaintType.wrongPetrolStationPostcode))
                {
                    String input = correctionField.getText().toString().trim();
                    if (isValidPostcode(input))
                    {
                        sendWithText(selectedType, input);
                    } else
                    {
                        showToast(R.string.wrongPostcodeFormat);
                    }
                } else if (selectedType.equals(Complaint.ComplaintType.wrongPetrolStationHouseNumber))
                {
                    String input = correctionField.getText().toString().trim();
                    if (isValidHouseNumber(input))
                    {
                        sendWithText(selectedType, input);
                    } else
                    {
                        showToast(R.string.wrongHouseNumberFormat);
                    }
                } else{
                    // Types without a specific rule accept any text, including an empty string
                    // after trimming.
                    String input = correctionField.getText().toString().trim();
                    sendWithText(selectedType, input);
                }
            }
        });
    }

    @Override
    public BaseDialog createForActivity(Activity activity)
    {
        return new GasolineComplaintDialog(activity, offer, listener);
    }

    private String[] gasolineTypeNames()
    {
        Complaint.ComplaintType[] complaintTypes = Complaint.ComplaintType.values();
        String[] result = new String[complaintTypes.length];
        for (int index = 0; index < complaintTypes.length; index++)
        {
            result[index] = complaintTypes[index].toString();
        }
        return result;
    }

    /**
     * Accepts exactly five characters in the form digit, dot, three digits. "1.459" passes; "1.45"
     * fails on length; "14.59" fails because index 1 is not a dot.
     */
    private boolean isValidPrice(String input)
    {
        if (input.length() == 5)
        {
            for (int index = 0; index < 5; index++)
            {
                if (index == 1 && input.charAt(index) != '.')
                {
                    return false;
                } else if (index != 1 && !isDigit(input.charAt(index)))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts exactly five ASCII digits, so "01067" passes and "1067" or "0106a" fail.
     */
    private boolean isValidPostcode(String input){
        if (input.length() == 5)
        {
            for (int index = 0; index < 5; index++)
            {
                if (!isDigit(input.charAt(index)))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only the first character is checked: "12a" passes, "a12" fails, and an empty string fails.
     */
    private boolean isValidHouseNumber(String input){
        if (input.length() != 0){
            return isDigit(input.charAt(0));
        }
        return false;
    }

    private void sendWithoutInput(Complaint.ComplaintType type)
    {
        Complaint complaint = new Complaint(offer, type);
        sendComplaint(complaint);
    }

    private void sendWithPrice(Complaint.ComplaintType type, float newPrice)
    {
        Complaint complaint = new Complaint(offer, type, newPrice);
        sendComplaint(complaint);
    }

    private void sendWithText(Complaint.ComplaintType type, String newText){
        Complaint complaint = new Complaint(offer, type, newText);
        sendComplaint(complaint);
    }

    /**
     * The dialog is dismissed before the listener runs, so the listener sees it already closed.
     */
    private void sendComplaint(Complaint complaint)
    {
        DialogManager.dismissCurrent();
        listener.onComplaintReady(complaint);
    }

    /**
     * Matches only '0' to '9', because '/' sits just below '0' and ':' just above '9' in ASCII;
     * other Unicode digits are rejected.
     */
    private boolean isDigit(char c)
    {
        return c > '/' && c < ':';
    }

    private void showToast(int message)
    {
        // Shows a long toast on the owning activity, using a string resource id.
        Toast.makeText(getActivity(), getActivity().getString(message), Toast.LENGTH_LONG).show();
    }

}
