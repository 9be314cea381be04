/*
 * Text view that shows a randomly picked text, left drawable and click link taken from styled XML
 * arrays, with one shared index so the three entries stay paired. readAttributes loads the arrays,
 * then tries text, drawable and link in that order. The first array with items picks the index,
 * and the later arrays are applied at that same index. A link opens on click, either as a store
 * listing built from a package id when its play-store flag is set, or as a plain URI.
 */
package selrilix.android.sparpionierbase.views;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;

import java.util.Random;

public class RandomTextView extends TextView {

    private CharSequence[] texts;
    private int[] drawableIds;
    private CharSequence[] links;
    private boolean[] playStoreFlags;
    private OnClickListener clickListener;
    /**
     * This is -1 when no array had items; otherwise it is the index shared by text, drawable and
     * link.
     */
    private int selectedIndex;

    public RandomTextView(Context context) {
        super(context);

        readAttributes(null);
    }

    public RandomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    public RandomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RandomTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(attrs);
    }

    /**
     * Read and process stylable attributes
     *
     * @param attrs the set
     */
    private void readAttributes(AttributeSet attrs) {
        // Without attributes nothing is loaded, so the arrays stay null and no click listener is
        // set.
        if (attrs != null) {
            selectedIndex = -1;
            TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RandomTextView, 0, 0);

            // Recycling in finally returns the TypedArray even if reading throws.
            try {
                loadPlayStoreFlags(attributes.getResourceId(
                        R.styleable.RandomTextView_isPlayStoreLink, -1));
                texts = attributes.getTextArray(R.styleable.RandomTextView_textArray);
                setCompoundDrawableArray(attributes.getResourceId(
                        R.styleable.RandomTextView_drawableArrayLeft, -1));
                links = attributes.getTextArray(R.styleable.RandomTextView_linkArray);
            } finally {
                attributes.recycle();
            }
            // Example: with three texts and a random pick of 1, drawable 1 and link 1 are applied.
            // With no texts, a drawable is picked at random and its index chooses the link.
            selectedIndex = pickRandomText();
            if (selectedIndex == -1)
                selectedIndex = pickRandomDrawable();
            else
                showDrawable(selectedIndex);
            if (selectedIndex == -1)
                selectedIndex = pickRandomLink();
            else
                applyLink(selectedIndex);
        }
    }

    /**
     * Load array from XML resource ID
     *
     * @param resourceId ID of the text array
     */
    private void setTextArray(int resourceId) {
        texts = getResources().getTextArray(resourceId);
    }

    /**
     * Pick a random text from current text array
     *
     * @return index of chosen text
     */
    public int pickRandomText() {
        int index = -1;
        // Each call creates a new Random, and nextInt(n) yields 0 to n-1, so the index is always
        // valid for texts.
        if (texts != null && texts.length != 0) {
            Random rInt = new Random();

            index = rInt.nextInt(texts.length);
            showText(index);
        }
        return index;
    }

    public int showText(int index) {
        if (texts != null && texts.length != 0)
            setText(texts[index]);
        else
            index = -1;
        return index;
    }

    private void setCompoundDrawableArray(int resourceId) {
        // -1 is the default passed when the attribute is absent, so nothing is loaded.
        if (resourceId == -1)
            return;
        TypedArray array = getResources().obtainTypedArray(resourceId);
        drawableIds = new int[array.length()];

        // An entry that is not a resource becomes -1.
        for (int i = 0; i < array.length(); i++)
            drawableIds[i] = array.getResourceId(i, -1);
        array.recycle();
    }

    /**
     * Pick a random drawable from current drawable array
     *
     * @return index of chosen drawable
     */
    public int pickRandomDrawable() {
        int index = -1;
        if (drawableIds != null && drawableIds.length != 0) {
            Random rInt = new Random();

            index = rInt.nextInt(drawableIds.length);
            showDrawable(index);
        }
        return index;
    }

    public int showDrawable(int index) {
        // Only the left drawable is set; the top, right and bottom slots are cleared.
        if (drawableIds != null && drawableIds.length != 0)
            setCompoundDrawablesWithIntrinsicBounds(drawableIds[index], 0, 0, 0);
        else
            index = -1;
        return index;
    }

    private void setLinkArray(int resourceId) {
        links = getResources().getTextArray(resourceId);
    }

    public int pickRandomLink() {
        int index = -1;
        if (links != null && links.length != 0) {
            Random rInt = new Random();

            index = rInt.nextInt(links.length);
            applyLink(index);
        }
        return index;
    }

    /**
     * Returns -1 without touching the click listener when no links are loaded.
     */
    public int applyLink(int index) {
        if (links != null && links.length != 0) {
            // An empty link clears the click listener, so the view ignores taps.
            if (links[index].length() == 0)
                clickListener = null;
            else {
                final int linkIndex = index;
                clickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String link = null;
                        boolean startIntent = false;
                        // A flagged link holds a package id. The market URI is tried first, and if
                        // no app can handle it, the https web listing is opened instead.
                        if (playStoreFlags != null && playStoreFlags[linkIndex]) {
                            link = "market://details?id=" + links[linkIndex];
                            try {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            } catch (ActivityNotFoundException anfe) {
                                link = "https://play.google.com/store/apps/details?id=" + links[linkIndex];
                                startIntent = true;
                            }
                        } else {
                            link = links[linkIndex].toString();
                            startIntent = true;
                        }
                        if (startIntent)
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                };
            }
            setOnClickListener(clickListener);
        } else
            index = -1;
        return index;
    }

    private void loadPlayStoreFlags(int resourceId) {
        if (resourceId == -1)
            return;
        int[] flags = getResources().getIntArray(resourceId);
        playStoreFlags = new boolean[flags.length];
        // Any non-zero integer marks the link at the same index as a package id.
        for (int i = 0; i < flags.length; i++)
            playStoreFlags[i] = flags[i] != 0;
    }
}
