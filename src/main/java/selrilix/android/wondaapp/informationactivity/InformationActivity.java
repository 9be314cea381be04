/*
 * Runs an onboarding flow driven entirely by intent extras. onCreate reads colors, timings, page
 * arrays and the next destination. It then either plays a welcome screen, where an overlay fades
 * out and a continue text fades in after a delay, or goes straight to the walkthrough.
 * continueButtonClick builds a ViewPager of images with titles, descriptions, dot indicators and a
 * layout mode for each page. A page-change listener keeps these in step through applyState.
 * finishButtonClick fades in a finish view, starts the next activity if one was given, and closes
 * this one.
 */
package selrilix.android.wondaapp.informationactivity;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InformationActivity extends Activity
{
    public enum ChangeMode
    {
        //the image is never hidden and the texts are not clickable
        NOT_CHANGEABLE,

        //the imageView is visible at the start but can be hidden by clicking on it or the button
        CHANGEABLE_VISIBLE,

        //the imageView is hidden at the start but can be shown by clicking on it or the button
        CHANGEABLE_INVISIBLE,
    }

    /**
     * Static, so every instance shares it and the most recent onCreate decides it. It is set from
     * the COLOR extra when present and from the theme's primary color otherwise.
     */
    private static int accentColor;

    private TextView continueTextView;

    private Bundle nextExtras;
    private Intent nextIntent;

    /**
     * These three are set only when the welcome animation runs, and stay 0 otherwise. The finish
     * fade then uses a duration of 0.
     */
    private int fadeDuration;
    private int startDelay;
    private int textColorDuration;

    private View overlayView;

    //values from the information flow
    private int[] imageResIds;
    private String[] titles;
    private String[] descriptions;
    private ChangeMode[] changeModes;
    /**
     * The value -1 means no small image, and the default image views are then left as they are.
     */
    private int imageRes;
    /**
     * When true, the last page is forced to NOT_CHANGEABLE and tapping its image finishes the
     * flow.
     */
    private boolean lastPageFinishes;

    private LinearLayout collapsedLayout;
    private LinearLayout expandedLayout;
    private Button expandButton;

    private TextView bigText;
    private TextView collapsedBigText;
    private TextView bodyText;
    private TextView collapsedBodyText;
    private ViewPager viewPager;

    private static final String logTag = InformationActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information_activity);

        Intent intent = getIntent();

        // hasExtra is checked instead of relying on a default, because any int, 0 included, is a
        // valid color.
        boolean useCustomColor = intent.hasExtra("COLOR");
        if (useCustomColor)
        {
            accentColor = intent.getIntExtra("COLOR", 0);
            findViewById(R.id.sliding_information_line1).setBackgroundColor(accentColor);
            findViewById(R.id.sliding_information_line2).setBackgroundColor(accentColor);
            findViewById(R.id.sliding_information_divider).setBackgroundColor(accentColor);
            ((TextView) findViewById(R.id.sliding_information_continue)).setTextColor(accentColor);
        }
        else
        {
            accentColor = resolvePrimaryColor();
        }


        boolean showStartAnimation = intent.getBooleanExtra("d", false);
        if (showStartAnimation)
        {
            // The defaults are a 1000 ms overlay fade, a 3000 ms wait before the continue text
            // appears, and a 1500 ms text fade.
            fadeDuration = intent.getIntExtra("a", 1000);
            startDelay = intent.getIntExtra("c", 3000);
            textColorDuration = intent.getIntExtra("b", 1500);

            String welcome = intent.getStringExtra("e");
            String welcomeTo = intent.getStringExtra("f");
            int imageId = intent.getIntExtra("g", -1);

            TextView welcomeToTextView = (TextView) findViewById(R.id.moving_stuff_welcome_to);
            if (useCustomColor)
                welcomeToTextView.setTextColor(accentColor);
            TextView welcomeTextView = (TextView) findViewById(R.id.moving_stuff_welcome_text);
            ImageView imageView = (ImageView) findViewById(R.id.moving_stuff_image);

            welcomeToTextView.setText(welcome);
            welcomeTextView.setText(welcomeTo);
            imageView.setImageResource(imageId);
        }

        // A class given under "h" wins, and the ready-made intent under "j" is used only when no
        // class was passed.
        Class<?> nextClass = (Class<?>) intent.getSerializableExtra("h");
        if (nextClass != null)
            nextIntent = new Intent(this, nextClass);
        else
            nextIntent = intent.getParcelableExtra("j");
        nextExtras = intent.getBundleExtra("i");
        imageResIds = intent.getIntArrayExtra("k");
        titles = intent.getStringArrayExtra("l");
        descriptions = intent.getStringArrayExtra("m");
        // A serialized enum array comes back as Object[], so it is copied into a ChangeMode[]. The
        // "n" extra must be present, and every element must be a ChangeMode.
        Object[] obj = (Object[]) intent.getSerializableExtra("n");
        changeModes = Arrays.copyOf(obj, obj.length, ChangeMode[].class);
        imageRes = intent.getIntExtra("o", -1);
        lastPageFinishes = intent.getBooleanExtra("p", false);
        // The last page gets a fixed layout, because a tap on its image finishes the flow.
        if (lastPageFinishes && changeModes.length != 0)
            changeModes[changeModes.length - 1] = ChangeMode.NOT_CHANGEABLE;

        // Without the welcome animation, the walkthrough is built at once and the welcome screen
        // is hidden.
        if (showStartAnimation)
        {
            fadeOutOverlay();
            fadeInContinueText();
        }
        else
        {
            continueButtonClick(null);
        }
    }

    @SuppressLint("InlinedApi")
    private int resolvePrimaryColor()
    {
        TypedValue typedValue = new TypedValue();
        // From Lollipop on, the framework attribute is used. Older versions look up an app-level
        // attribute with the same name. If neither resolves, the result is the TypedValue default
        // of 0.
        int resid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? android.R.attr.colorPrimary
                : getResources().getIdentifier("colorPrimary", "attr", getPackageName());
        getTheme().resolveAttribute(resid, typedValue, true);
        return typedValue.data;
    }

    @SuppressLint("NewApi")
    private void fadeOutOverlay()
    {
        overlayView = findViewById(R.id.overlay);

        int to = ContextCompat.getColor(this, R.color.background_transparent);
        // ValueAnimator needs API 11, so older devices jump straight to the end state.
        if (Build.VERSION.SDK_INT > 10)
        {
            int from = ContextCompat.getColor(this, R.color.information_activity_background);

            ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            animation.setDuration(fadeDuration);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    overlayView.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });
            animation.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Hiding the overlay after the fade stops it from covering the content
                    // underneath.
                    overlayView.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationCancel(Animator animation) { }
            });
            animation.start();
        }
        else
        {
            overlayView.setBackgroundColor(to);
            overlayView.setVisibility(View.GONE);
        }
    }

    private void fadeInContinueText()
    {
        //text animation

        continueTextView = (TextView) findViewById(R.id.moving_stuff_continue_text_view);


        // The Handler is created on the main thread, so the delayed code runs there after
        // startDelay milliseconds.
        new Handler().postDelayed(new Runnable()
        {
            @SuppressLint("NewApi")
            @Override
            public void run()
            {
                // The continue text becomes tappable only once it starts to appear.
                continueTextView.setClickable(true);
                int to = accentColor;
                if (Build.VERSION.SDK_INT > 10)
                {
                    // Clearing the alpha byte keeps the hue and starts fully transparent, so
                    // 0xFF3366CC fades in from 0x003366CC.
                    int from = to & 0x00FFFFFF;
                    ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
                    animation.setDuration(textColorDuration);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            continueTextView.setTextColor((Integer) animation.getAnimatedValue());
                        }
                    });
                    animation.start();
                }
                else
                {
                    continueTextView.setTextColor(to);
                }
            }
        }, startDelay);
    }

    /**
     * Builds the walkthrough from the arrays read in onCreate. titles, descriptions and
     * changeModes are indexed by page, so they need at least as many entries as imageResIds, and
     * page 0 must exist. With no change modes, it finishes right away.
     */
    public void continueButtonClick(View v)
    {
        if (changeModes.length == 0)
        {
            finishButtonClick(null);
            return;
        }

        if (imageRes != -1)
        {
            ImageView imageViewNotExpanded = (ImageView) findViewById(R.id.sliding_information_small_image_not_expanded);
            ImageView imageViewExpanded = (ImageView) findViewById(R.id.sliding_information_small_image_expanded);

            imageViewNotExpanded.setImageResource(imageRes);
            imageViewExpanded.setImageResource(imageRes);
        }
        collapsedLayout = (LinearLayout) findViewById(R.id.sliding_information_not_expanded);
        expandedLayout = (LinearLayout) findViewById(R.id.sliding_information_expanded);
        expandButton = (Button) findViewById(R.id.sliding_information_button_expand_down);
        bigText = (TextView) findViewById(R.id.sliding_information_big_text);
        collapsedBigText = (TextView) findViewById(R.id.sliding_information_big_text_not_expanded);
        bodyText = (TextView) findViewById(R.id.sliding_information_text);
        collapsedBodyText = (TextView) findViewById(R.id.sliding_information_text_not_expanded);
        viewPager = (ViewPager) findViewById(R.id.sliding_information_view_pager);

        int pages = imageResIds.length;
        List<ImageView> imageViewList = new ArrayList<>();

        LinearLayout circleLayout = (LinearLayout) findViewById(R.id.sliding_information_circles);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final int circleSize = Math.round(getResources().getDimension(R.dimen.sliding_information_circle_size));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(circleSize, circleSize);
        // The right margin equals the circle size, so the gap between dots is one dot wide. With 8
        // px dots there is an 8 px gap.
        layoutParams.setMargins(0, 0, circleSize, 0);

        for (int i = 0; i < pages; i++)
        {
            ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.small_circle, circleLayout, false);
            // The last dot keeps its inflated params, so no gap trails the row.
            if (i != pages - 1)
                imageView.setLayoutParams(layoutParams);

            imageViewList.add(imageView);
            circleLayout.addView(imageView);
        }

        // The array is final, so the page listener can capture it and recolor the dots.
        final ImageView[] circles = imageViewList.toArray(new ImageView[pages]);

        bigText.setText(titles[0]);
        collapsedBigText.setText(titles[0]);

        bodyText.setText(descriptions[0]);
        // The collapsed preview is the first 15 characters plus " ...". "Save money every day"
        // becomes "Save money ever ...". Text shorter than that is kept whole.
        String cl = descriptions[0].substring(0, Math.min(15, descriptions[0].length()));
        cl = cl + " ...";
        collapsedBodyText.setText(cl);
        // Only this first selected dot is tinted with the accent color. Later selections in the
        // listener use the drawable as loaded.
        GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.small_circle_selected);
        gradientDrawable.setColor(accentColor);
        circles[0].setImageDrawable(gradientDrawable);

        //if the first view is used, it could be changeable, not changeable, etc.
        applyState(changeModes[0]);

        // The adapter gets lastPageFinishes so that a tap on the last image calls
        // finishButtonClick.
        viewPager.setAdapter(new ImagePagerAdapter(lastPageFinishes, imageResIds, this));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int i)
            {
                bigText.setText(titles[i]);
                collapsedBigText.setText(titles[i]);
                bodyText.setText(descriptions[i]);
                // After a swipe, the preview takes up to 25 characters, not the 15 used for page
                // 0.
                String collapsedText = descriptions[i].substring(0, Math.min(25, descriptions[i].length()));
                collapsedText = collapsedText + " ...";
                collapsedBodyText.setText(collapsedText);
                // Every dot is reset on each change, so exactly one shows as selected.
                for (int j = 0; j < circles.length; j++)
                {
                    if (j == i)
                        circles[j].setImageDrawable(ContextCompat.getDrawable(InformationActivity.this, R.drawable.small_circle_selected));
                    else
                        circles[j].setImageDrawable(ContextCompat.getDrawable(InformationActivity.this, R.drawable.small_circle_unselected));
                }

                //apply the mode of the current page like changeable, not changeable, etc.
                applyState(changeModes[i]);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        viewPager.setCurrentItem(0);

        // The welcome screen is swapped for the walkthrough screen.
        findViewById(R.id.moving_stuff).setVisibility(View.GONE);
        findViewById(R.id.sliding_information).setVisibility(View.VISIBLE);
    }

    /**
     * Each mode resets the expansion state, so a toggle made on one page does not carry over to
     * the next.
     */
    private void applyState(ChangeMode mode)
    {
        switch (mode)
        {
            case NOT_CHANGEABLE:
            {
                setExpanded(false);
                expandButton.setVisibility(View.GONE);
                bigText.setClickable(false);
                collapsedBigText.setClickable(false);
                break;
            }
            case CHANGEABLE_VISIBLE:
            {
                setExpanded(false);
                expandButton.setVisibility(View.VISIBLE);
                bigText.setClickable(true);
                collapsedBigText.setClickable(true);
                break;
            }
            case CHANGEABLE_INVISIBLE:
            {
                setExpanded(true);
                expandButton.setVisibility(View.VISIBLE);
                bigText.setClickable(true);
                collapsedBigText.setClickable(true);
                break;
            }
        }
    }

    /**
     * true shows collapsedLayout and hides expandedLayout, and false does the reverse.
     */
    private void setExpanded(boolean isExpanded)
    {
        if (isExpanded)
        {
            expandedLayout.setVisibility(View.GONE);
            collapsedLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            expandedLayout.setVisibility(View.VISIBLE);
            collapsedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the finish view from transparent to the activity background over fadeDuration, making
     * it visible when the fade starts. On API 10 and below it does nothing.
     */
    @SuppressLint("NewApi")
    public void showFinishView()
    {
        final View finishView = findViewById(R.id.sliding_information_finish_view);

        int to = ContextCompat.getColor(this, R.color.information_activity_background);
        if (Build.VERSION.SDK_INT > 10)
        {
            int from = ContextCompat.getColor(this, R.color.background_transparent);
            ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            animation.setDuration(fadeDuration);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    finishView.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });
            animation.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    finishView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) { }
                @Override
                public void onAnimationEnd(Animator animation) { }
                @Override
                public void onAnimationCancel(Animator animation) { }
            });
            animation.start();
        }
    }

    public void finishButtonClick(View v)
    {
        showFinishView();

        // Without a class or intent extra, the activity just finishes.
        if (nextIntent != null)
        {
            //if the destination activity is already running, it clears all activities between
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (nextExtras != null)
                nextIntent.putExtra("i", nextExtras);
            startActivity(nextIntent);
        }
        finish();
    }

    public void toggleFullscreenClick(View v)
    {
        Log.d(logTag, "togglefullscreenclick");
        // The expand button or the big title calls setExpanded(true). Any other view wired to this
        // handler calls setExpanded(false).
        if (v.getId() == R.id.sliding_information_button_expand_down || v.getId() == R.id.sliding_information_big_text)
            setExpanded(true);
        else
            setExpanded(false);
    }
}
