/*
 * Shows a tutorial as a pager of slides, then sends the user to the home screen. onCreate resolves
 * the tutorial from an intent extra, falling back to the "launchTutorial" setting, and routes home
 * at once if there are no slides. Otherwise it wires a page listener and an adapter. The listener
 * updates the page indicator, cross-fades the background and logs each slide view. The adapter
 * inflates one card per slide. A fresh drag on the last slide, or a tap on skip, routes home with
 * the URI taken from the "INTENT_URI" extra.
 */
package com.evrorex.ui.intro;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.TutorialConfig;
import com.evrorex.service.config.transfer.TutorialSlide;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.HomeRouter;

public class IntroActivity extends BaseActivity {

    /**
     * Intent extra key for the id of the tutorial to show; onCreate reads it.
     */
    public static final String TUTORIAL_ID = "tutorial_id";
    public TutorialConfig tutorialConfig;
    public String tutorialId = "";
    /**
     * Keeps the finish event to at most one per activity instance, even though routing home can
     * run many times during a drag.
     */
    private Boolean tutorialFinished = false;

    @Override
    public void onDestroy(){
        super.onDestroy();
        // tutorialConfig is null here only when neither the requested id nor the launchTutorial
        // setting matched a tutorial, and then no close event is logged.
        if (tutorialConfig != null) {
            AnalyticsHelper.logTutorialCloseEvent(getApplicationContext(), tutorialConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro_flipper);

        final IntroFlipper flipper = (IntroFlipper) findViewById(R.id.intro_flipper);

        Uri intentUri = null;
        // Any failure reading or parsing the extra is swallowed, leaving intentUri null, so the
        // tutorial still runs and routing home gets a null URI.
        try {
            if (getIntent() != null)
                if (getIntent().hasExtra("INTENT_URI"))
                    intentUri = Uri.parse(getIntent().getExtras().getString("INTENT_URI"));
        } catch (Exception e) {
        }
        // A final copy is needed because the anonymous listener classes below capture it.
        final Uri finalUri = intentUri;
        try {
            if (getIntent() != null)
                if (getIntent().hasExtra(TUTORIAL_ID)) {
                    // tutorialId keeps its initial "" when the extra is absent.
                    tutorialId = getIntent().getExtras().getString(TUTORIAL_ID);
                }
        } catch (Exception e) {
        }

        flipper.setIntentUri(intentUri);
        flipper.setPagination(true);

        // If the requested id has no match, the id stored under "launchTutorial" in the generic
        // dictionary is tried as a second choice.
        tutorialConfig = Session.getInstance().getConfig().findTutorial(tutorialId);
        if (tutorialConfig == null) {
            //try and load home tutorial
            tutorialId = (String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial");
            tutorialConfig = Session.getInstance().getConfig().findTutorial(tutorialId);
        }

        // A null config, null slides or an empty slide list all lead straight home; the return
        // stops the pager from being set up.
        if (tutorialConfig == null || tutorialConfig.getSlides() == null || tutorialConfig.getSlides().size() == 0) {
            //there is no tutorial to show, so just route to home
            HomeRouter.routeToHome(this, intentUri);
            return;
        }

        //Set up page indicatror
        final PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.page_indicatgor);
        pageIndicator.setPageCount(tutorialConfig.getSlides().size());
        // Mode 0 sets the first slide's background without any fade.
        pageIndicator.setCurrentPage(0);

        //apply initial background to first slide.
        applyBackground(tutorialConfig, 0, 0);

        final TutorialConfig finalTutorialConfig = tutorialConfig;

        // Clears existing child views before the listener and adapter are attached.
        flipper.removeAllViewsInLayout();

        AnalyticsHelper.logTutorialLaunchEvent(getApplicationContext(), finalTutorialConfig);

        flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Set by onPageScrollStateChanged when a drag starts on the last slide, and read by
            // onPageScrolled to decide whether to route home.
            private boolean draggingOnLastSlide = false;

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setCurrentPage(position);
                // Mode 1 asks applyBackground to cross-fade to the newly selected slide's image.
                applyBackground(finalTutorialConfig, position, 1);
                AnalyticsHelper.logTutorialSlideViewEvent(getApplicationContext(), finalTutorialConfig, position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
                Log.d("onPageScrolled", position + " " + positionOffset + " " + positionOffsetPx);

                // With 3 slides, both values must be 2. Dragging back from slide 2 towards slide 1
                // reports position 1, so nothing happens. Dragging past the end keeps position 2
                // on the last page, so routing runs.
                if (flipper.getCurrentItem() == position && position == finalTutorialConfig.getSlides().size() - 1) {
                        // onPageScrolled fires many times during one drag, so routing home can be
                        // triggered repeatedly while the drag lasts.
                        if (draggingOnLastSlide) {
                            HomeRouter.routeToHome(IntroActivity.this, finalUri);
                            if (!tutorialFinished) {
                                tutorialFinished = true;
                                AnalyticsHelper.logTutorialFinishEvent(getApplicationContext(), finalTutorialConfig);
                            }
                        }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("onPageScrollStateChanged", "" + state);
                // Any other state or slide clears it, so only a fresh drag on the last slide counts.
                if (flipper.getCurrentItem() == finalTutorialConfig.getSlides().size() - 1 && state == ViewPager.SCROLL_STATE_DRAGGING) {
                    draggingOnLastSlide = true;
                } else {
                    draggingOnLastSlide = false;
                }
            }
        });


        // Each page object is the inflated card itself, which is why isViewFromObject compares by
        // identity.
        flipper.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return finalTutorialConfig.getSlides().size();
            }

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                TutorialSlide slide = finalTutorialConfig.getSlides().get(position);

                LayoutInflater inflater = getLayoutInflater();
                // The card is inflated without attaching it, then added to the collection
                // explicitly further down.
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.intro_flipper_card, collection, false);

                    ImageView layoutGraphic = (ImageView) layout.findViewById(R.id.layout_graphic);
                Bitmap b = ImageStatic.getInstance().getImage(slide.getFgImage().replace("cache://","").replace("support://",""), IntroActivity.this);
                layoutGraphic.setImageBitmap(b);

                TextView textViewTitle = (TextView) layout.findViewById(R.id.textview_title);
                TextView textViewDescription = (TextView) layout.findViewById(R.id.textview_description);
                // Title and description are templates filled from the generic settings dictionary.
                textViewTitle.setText(TemplateParser.getInstance().parse(slide.getTitle(), Session.getInstance().getConfig().getSettings().getGenericDictionary()));
                textViewDescription.setText(TemplateParser.getInstance().parse(slide.getDescription(), Session.getInstance().getConfig().getSettings().getGenericDictionary()));

                collection.addView(layout);
                // The first slide's view event is logged here, when its card is created; later
                // slides are logged in onPageSelected.
                if (position == 0) {
                    AnalyticsHelper.logTutorialSlideViewEvent(getApplicationContext(), finalTutorialConfig, position);
                }
                return layout;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((RelativeLayout) view);
            }
        });

        View skipView = findViewById(R.id.text_skip);
        // The skip view is optional in the layout, hence the null check.
        if (skipView != null) {
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeRouter.routeToHome(IntroActivity.this, finalUri);
                }
            });
        }


    }

    /**
     * Records which of the two stacked background views gets the next bitmap. Each animated change
     * flips it, so the two views take turns.
     */
    private boolean first = true;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void applyBackground(final TutorialConfig finalTutorialConfig, final int position, final int mode) {
        TutorialSlide slide = finalTutorialConfig.getSlides().get(position);

        // If no bitmap is found, the backgrounds are left as they are.
        Bitmap bm = ImageStatic.getInstance().getImage(slide.getBgImage().replace("cache://","").replace("support://",""), IntroActivity.this);

        //try and load the bg image
        if (bm != null) {
            ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
            ImageView backgroundImageNew = (ImageView) findViewById(R.id.background_image_new);

            //if we are animating (mode != 0), cross-fade between the two background views
            if (mode != 0 && ActionBarBuilder.getInstance().isHolo()) {

                // Example: the initial call (mode 0) fills backgroundImageNew. The first page
                // change then loads backgroundImage and fades it in while backgroundImageNew fades
                // out. The next change reverses the roles.
                if (first) {
                    backgroundImage.setImageBitmap(bm);
                    backgroundImageNew.animate().alpha(0).setDuration(500);
                    backgroundImage.animate().alpha(1).setDuration(500);
                } else {
                    backgroundImageNew.setImageBitmap(bm);
                    backgroundImage.animate().alpha(0).setDuration(500);
                    backgroundImageNew.animate().alpha(1).setDuration(500);
                }
                first = !first;


            } else {
                    // The non-animated path writes to backgroundImageNew, the view the initial
                    // mode-0 call fills.
                    backgroundImageNew.setImageBitmap(bm);
            }
        }
    }
}
