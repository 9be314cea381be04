/*
 * Keeps an app-wide stack of dialogs bound to whichever activity is attached at the moment. Every
 * show path ends in a Runnable handed to runWhenAttached, which runs it at once or queues it until
 * the next attach. showDialog hides the current top without firing its dismiss listener and pushes
 * the new dialog. dismissCurrent pops the top and rebuilds the dialog below it for the current
 * activity. attach and detach must alternate: attach rebuilds the top dialog for the new activity
 * and then drains queued actions, while detach hides the top and keeps the stack.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.GasStationDetail;
import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.ads.SpecialOffers;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DialogManager {

    /**
     * Dialogs in opening order, where the last element is the top and the only one meant to be
     * visible. Entries below it were dismissed by hideTop but are kept so dismissCurrent can bring
     * them back.
     */
    private static List<BaseDialog> dialogStack = new LinkedList<BaseDialog>();

    /**
     * Null while no activity is attached; a non-null value lets runWhenAttached run actions
     * immediately and is the activity every dialog constructor here receives.
     */
    private static Activity currentActivity = null;

    /**
     * Actions requested while detached, run first-in first-out by attach.
     */
    private static Queue<Runnable> pendingActions = new LinkedList<Runnable>();

    /**
     * Throws a RuntimeException if an activity is already attached, so a detach must come between
     * any two attach calls.
     */
    public static final void attach(Activity a) {
        if (currentActivity != null)
            throw new RuntimeException();

        currentActivity = a;

        // Recreate the top dialog for the newly attached activity
        if (!dialogStack.isEmpty()) {
            // Only the top dialog is rebuilt: copyFor makes a copy for the new activity, and that
            // copy replaces the old entry at the top. Dialogs further down keep their old activity
            // until dismissCurrent copies them.
            BaseDialog current = dialogStack.get(dialogStack.size() - 1);
            BaseDialog newDialog = current.copyFor(currentActivity);
            newDialog.show();
            dialogStack.remove(current);
            dialogStack.add(newDialog);
        }

        // Queued actions run after the top is restored, so a dialog opened by one of them hides
        // the restored top and stacks above it. With two queued shows, the second ends on top.
        while (!pendingActions.isEmpty())
            pendingActions.poll().run();
    }

    /**
     * Throws a RuntimeException when nothing is attached; the stack itself is kept so the next
     * attach can restore its top.
     */
    public static final void detach() {
        if (currentActivity == null)
            throw new RuntimeException();
        currentActivity = null;

        // Hide the top dialog without triggering its dismiss listener
        if (!dialogStack.isEmpty()) {
            hideTop();
        }
    }

    /**
     * Requires a non-empty stack, which each caller checks first. The entry stays on the stack,
     * and its listener is put back after the silent dismiss.
     */
    private static void hideTop() {
        BaseDialog current = dialogStack.get(dialogStack.size() - 1);
        DialogInterface.OnDismissListener oldListener = current.getDismissListener();
        current.setOnDismissListener(null);
        current.dismiss();
        current.setOnDismissListener(oldListener);
    }

    /**
     * Pushes d and shows it immediately. Every caller in this class runs it inside
     * runWhenAttached, so an activity is attached. No duplicate check is made here; show methods
     * that need one call noDialogOfType first.
     */
    protected static final void showDialog(BaseDialog d) {
        if (!dialogStack.isEmpty()) {
            // hidden like in detach: the covered dialog's listener runs only when it is really closed
            hideTop();
        }
        dialogStack.add(d);
        d.show();
    }

    /**
     * Runs r synchronously when an activity is attached; otherwise it appends r to pendingActions
     * for attach. A request made while detached therefore returns before anything is shown.
     */
    protected static final void runWhenAttached(Runnable r) {
        if (currentActivity != null) {
            r.run();
        } else {
            pendingActions.add(r);
        }
    }

    public static final void showMessage(CharSequence title, CharSequence message) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                showDialog(new MessageDialog2(currentActivity, title, message, null));
            }
        }));
    }

    public static final void showMessageRes(int title, int message) {
        showMessageResWithListener(title, message, null);
    }

    /**
     * Resolves both resource ids right away through the application context, so this works while
     * detached; only creating the dialog is deferred.
     */
    public static final void showMessageResWithListener(int title, int message, DialogInterface.OnDismissListener listener) {
        showMessageWithListener(getText4(title), getText4(message), listener);
    }

    public static final void showMessageCancelable(CharSequence title, CharSequence message, boolean allowCancel) {
        showMessageFull(title, message, null, allowCancel);
    }

    /**
     * Cancel is always disallowed on this path; showMessageCancelable or showMessageFull allow it.
     */
    public static final void showMessageWithListener(CharSequence title, CharSequence message, DialogInterface.OnDismissListener listener) {
        showMessageFull(title, message, listener, false);
    }

    public static final void showMessageFull(CharSequence title, CharSequence message, DialogInterface.OnDismissListener listener, boolean allowCancel) {
        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                showDialog(new MessageDialog2(currentActivity, title,
                        message, listener, allowCancel));
            }
        }));
    }

    public static void showChoiceDialog(CharSequence title, CharSequence message, CharSequence canButtonText, MessageDialog.MessageDialogListener listener) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                showDialog(new MessageDialog(currentActivity, title,
                        message, canButtonText, listener));
            }
        }));
    }

    /**
     * Text is resolved before queuing, unlike showResourceMessage, which resolves it inside the
     * deferred action.
     */
    public static void showChoiceDialogRes(int title, int message, int cancelText, MessageDialog.MessageDialogListener listener) {
        Context c = AppUtils.getAppContext();
        showChoiceDialog(c.getText(title), c.getText(message), c.getText(cancelText), listener);
    }

    /**
     * Shows the connection-error message with a listener that does nothing on dismiss.
     */
    public static final void showEmptyDialog() {
        showConnectionError(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    public static final void showConnectionError(final DialogInterface.OnDismissListener listener) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                showDialog(new MessageDialog2(currentActivity, getText4(R.string.dialog_connection_title),
                        getText4(R.string.dialog_connection), listener));
            }
        }));
    }

    public static final void showResourceMessage(final int title, final int message, final DialogInterface.OnDismissListener listener) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                showDialog(new MessageDialog2(currentActivity, getText4(title),
                        getText4(message), listener));
            }
        }));
    }

    /**
     * The callback is set before showDialog, so it is in place by the time the LoadingDialog is
     * shown.
     */
    public static final void showCustomDialog(final CharSequence title, final CharSequence message, final BaseDialog.CancelCallback callback) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                BaseDialog d = new LoadingDialog(currentActivity, title, message);
                d.setCancelCallback(callback);
                showDialog(d);
            }
        }));
    }

    public static final void showCustomDialogRes(final int title, final int message, final BaseDialog.CancelCallback callback) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                BaseDialog d = new LoadingDialog(currentActivity, getText4(title), getText4(message));
                d.setCancelCallback(callback);
                showDialog(d);
            }
        }));
    }

    public static final void showListDialog(final String type, final List<SpecialOffers.SpecialOffer> offers, final boolean fadingEdges) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                showDialog(new OffersListDialog(currentActivity, type, offers, fadingEdges));
            }
        }));
    }

    public static final void showSelectionDialog(final CharSequence title, final List<String> items, final ListDialog.ListDialogListener listener) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                showDialog(new ListDialog(currentActivity, title, items, listener));
            }
        }));
    }

    /**
     * Opens a TermsOfUseDialog only when none is anywhere on the stack, hidden ones included.
     * Otherwise the request is dropped, and this path never calls listener.
     */
    public static final void showOptionalDialog(final CharSequence title, final CharSequence text, final TermsOfUseDialog.TermsListener listener) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                if (noDialogOfType(TermsOfUseDialog.class))
                    showDialog(new TermsOfUseDialog(currentActivity, title, text, listener));
            }
        }));
    }

    /**
     * Same one-per-stack rule as showOptionalDialog, applied to RatingDialog.
     */
    public static final void showRatingDialog(final RatingDialog.RatingListener listener) {

        runWhenAttached((new Runnable() {
            @Override
            public void run() {
                if (noDialogOfType(RatingDialog.class))
                    showDialog(new RatingDialog(currentActivity, listener));
            }
        }));
    }

    public static final void showProductDialog(int title, int message, int positive, int negative, QuestionDialog.QuestionDialogListener listener) {
        showProductDialogWithCallback(title, message, positive, negative, listener, null);
    }

    /**
     * callback may be null, which is what showProductDialog passes.
     */
    public static final void showProductDialogWithCallback(final int title, final int message, final int positive,
                                                           final int negative, final QuestionDialog.QuestionDialogListener listener, final BaseDialog.CancelCallback callback) {

        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new QuestionDialog(currentActivity, title, message, positive,
                        negative, listener, callback));
            }
        });
    }

    public static final void showQuestionDialog2(final int title, final int message, final int positive,
                                                 final int negative, final QuestionDialog2.QuestionListener listener) {

        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new QuestionDialog2(currentActivity, title, message, positive, negative, listener, null));
            }
        });
    }

    /**
     * Unlike showUpdateDialog, showUpdate2Dialog and showUpdate3Dialog, this makes no duplicate
     * check, so repeated calls stack several UpdateDialog2 instances.
     */
    public static final void showUpdateDialog2(final UpdateDialog2.UpdateListener listener) {

        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new UpdateDialog2(currentActivity, listener));
            }
        });
    }

    public static final void showUpdate2Dialog(final Update2Dialog.Update2Listener listener) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                if (noDialogOfType(Update2Dialog.class))
                    showDialog(new Update2Dialog(currentActivity, listener));
            }
        });
    }

    public static final void showUpdate3Dialog(final String s, final Update3Dialog.Update3Listener listener) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                if (noDialogOfType(Update3Dialog.class))
                    showDialog(new Update3Dialog(currentActivity, s, listener));
            }
        });
    }

    public static final void showUpdateDialog(final UpdateDialog.UpdateDialogListener listener) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                if (noDialogOfType(UpdateDialog.class))
                    showDialog(new UpdateDialog(currentActivity, listener));
            }
        });
    }

    /**
     * The argument named productType fills the dialog's options array id, and locationError fills
     * its hints array id.
     */
    public static final void showFeedbackDialog(final int title, final int productType, final int locationError, final Object reportObj) {

        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                BaseDialog d = new ErrorReportDialog(currentActivity, title, productType, locationError, reportObj);
                showDialog(d);
            }
        });
    }

    public static final void showGpsDialog(CharSequence title, CharSequence message, boolean backAvailable) {
        showGpsDialogWithCallback(title, message, backAvailable, null);
    }

    /**
     * Only one GpsDialog may be on the stack. A null callback is passed through, and GpsDialog
     * replaces it with a no-op.
     */
    public static final void showGpsDialogWithCallback(final CharSequence title, final CharSequence message, final boolean backAvailable, final GpsDialog.Callback callback) {

        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                if (noDialogOfType(GpsDialog.class))
                    showDialog(new GpsDialog(currentActivity, title, message, backAvailable, callback));
            }
        });
    }

    public static final void showGasolineComplaintDialog(GasStationDetail detail, final GasolineComplaintDialog.ComplaintListener listener) {

        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new GasolineComplaintDialog(currentActivity, detail, listener));
            }
        });
    }

    public static final void showSplash(final String productName) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new SearchOnlineDialog(currentActivity, productName));
            }
        });
    }

    public static final void showShoppingListDialog(OfferEntry entry, OfferCountDialog.OfferCountDialogListener listener) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new OfferCountDialog(currentActivity, entry, listener));
            }
        });
    }

    /**
     * Wraps the detail in a new OfferEntry and passes callback in the listener position; the type
     * of callback selects the OfferCountDialog constructor.
     */
    public static final void showShoppingItemDialog(OfferDetail s, final BaseDialog.CancelCallback callback) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new OfferCountDialog(currentActivity, new OfferEntry(s), callback));
            }
        });
    }

    /**
     * Scans the whole stack, not just the top, so a hidden dialog of the type also blocks a new
     * one; isInstance matches subclasses too. Example: with GpsDialog under MessageDialog2,
     * noDialogOfType(GpsDialog.class) returns false.
     */
    protected static final boolean noDialogOfType(Class<?> type) {
        for (BaseDialog dialog : dialogStack) {
            if (type.isInstance(dialog))
                return false;
        }
        return true;
    }

    /**
     * Deferred like the show methods, so a call made while detached closes the top only after the
     * next attach. The popped dialog is dismissed with its listener in place, unlike hideTop.
     */
    public static final void dismissCurrent() {
        runWhenAttached (new Runnable() {
            @Override
            public void run() {
                // On an empty stack both steps are skipped and nothing happens.
                if (!dialogStack.isEmpty()) {
                    BaseDialog current = dialogStack.remove(dialogStack.size() - 1);
                    current.dismiss();
                }

                // Show the previous dialog again
                if (!dialogStack.isEmpty()) {
                    // The dialog below was dismissed by hideTop, so copyFor rebuilds it for the
                    // current activity and the copy is swapped in at the top.
                    BaseDialog current = dialogStack.get(dialogStack.size() - 1);
                    BaseDialog newDialog = current.copyFor(currentActivity);
                    newDialog.show();
                    dialogStack.remove(current);
                    dialogStack.add(newDialog);
                }
            }
        });
    }

    protected static final Activity getActivity() {
        return currentActivity;
    }

    /**
     * Uses the application context, not the attached activity, so text resolves while detached
     * too.
     */
    protected static final CharSequence getText4(int id) {
        return AppUtils.getAppContext().getText(id);
    }

    /**
     * Looks only at the top dialog and reports false for an empty stack.
     */
    public static final boolean isDialogShowing() {
        return dialogStack.isEmpty() ? false : dialogStack.get(dialogStack.size() - 1).isShowing();
    }

    public static void showInfoDialog() {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new InfoAboutSpDialog(getActivity()));
            }
        });
    }


    /**
     * simple selects SmileyInfoDialog, otherwise SmileyInfoDialog2; getActivity returns the same
     * field as currentActivity.
     */
    public static void showStatusDialog(final boolean simple) {

        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                BaseDialog dialog = simple ? new SmileyInfoDialog(getActivity()) : new SmileyInfoDialog2(getActivity());
                showDialog(dialog);
            }
        });
    }

    public static void showAboutDialog() {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new ValidityPeriodDialog(getActivity()));
            }
        });
    }

    public static void showMenuDialog() {

        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new MarketInfoDialog(currentActivity));
            }
        });
    }

    public static void showOfferDialog() {

        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new ProductInfoDialog(currentActivity));
            }
        });
    }

    /**
     * Removes every dialog from the stack; the top one is dismissed.
     */
    public static final void dismissAllDialogs() {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                // Pops from the end, so each dialog is removed and dismissed top first. The stack
                // ends empty, leaving nothing for dismissCurrent to restore.
                while (!dialogStack.isEmpty())
                    dialogStack.remove(dialogStack.size() - 1).dismiss();
            }
        });
    }

    // Other names under which callers open the dialogs above; the listener type picks the dialog.
    public static final void showBoughtDialog(int title, int message, int positive, int negative, QuestionDialog2.QuestionListener listener) {
        showQuestionDialog2(title, message, positive, negative, listener);
    }

    /**
     * Overloads the earlier showProductDialog and is chosen only when the listener's static type
     * is QuestionDialog2.QuestionListener. The same name therefore opens a QuestionDialog2 here
     * but a QuestionDialog in the other overload.
     */
    public static final void showProductDialog(int title, int message, int positive, int negative, QuestionDialog2.QuestionListener listener) {
        showQuestionDialog2(title, message, positive, negative, listener);
    }

    public static final void showQuestionDialog(int title, int message, int positive, int negative, QuestionDialog.QuestionDialogListener listener) {
        showProductDialog(title, message, positive, negative, listener);
    }

    /**
     * The listener's static type selects among these showDialog overloads and the protected
     * showDialog(BaseDialog). Each forwards to the named method and keeps that method's duplicate
     * rule.
     */
    public static final void showDialog(Update2Dialog.Update2Listener listener) {
        showUpdate2Dialog(listener);
    }

    public static final void showDialog(UpdateDialog2.UpdateListener listener) {
        showUpdateDialog2(listener);
    }

    public static final void showDialog(RatingDialog.RatingListener listener) {
        showRatingDialog(listener);
    }

    /**
     * Shares its name with the method taking UpdateDialog.UpdateDialogListener, but this one opens
     * an UpdateDialog2 with no duplicate check.
     */
    public static final void showUpdateDialog(UpdateDialog2.UpdateListener listener) {
        showUpdateDialog2(listener);
    }

    public static final void showOptionalUpdateDialog(UpdateDialog.UpdateDialogListener listener) {
        showUpdateDialog(listener);
    }

    public static final void showOptionalDialogZ(String s, Update3Dialog.Update3Listener listener) {
        showUpdate3Dialog(s, listener);
    }

    public static final void showOptionalDialog(CharSequence title, CharSequence message, BaseDialog.CancelCallback callback) {
        showCustomDialog(title, message, callback);
    }

    /**
     * Opens the offers list, not a message; its List second parameter tells it apart from the
     * CharSequence variant.
     */
    public static final void showMessageCancelable(String type, List<SpecialOffers.SpecialOffer> offers, boolean fadingEdges) {
        showListDialog(type, offers, fadingEdges);
    }

    /**
     * Opens the gasoline complaint dialog; the GasStationDetail argument selects it over the
     * OfferDetail overload.
     */
    public static final void showShoppingItemDialog(GasStationDetail detail, GasolineComplaintDialog.ComplaintListener listener) {
        showGasolineComplaintDialog(detail, listener);
    }
}
