/*
 * Builds and drives one quiz answer tile in trivia or poll style, hosted as a support Fragment
 * whose view is made by createChoice and returned by getView. createChoice inflates the layout,
 * finds every child view, resets the tile to an unselected state and forwards clicks and the first
 * label layout to the listener with mChoiceIndex. Callers must run createChoice before setLabel,
 * setColor, setChoiceSelected or the font methods, because those use view fields that are null
 * until then. setColor picks the marker and the colour set, and setChoiceSelected then shows
 * selection, tick or cross, or the animated poll percentage. mCurrentPercentage carries the bar's
 * last scale from one poll reveal to the next.
 */
package com.drarivex.game.playalong.quiz;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.views.AutoResizeTextView;

 public class GameQuizChoice extends Fragment{

    // Constants
    private static final float NORMAL               = 1.0f; //Opaque
    /**
     * Alpha given to the choice text and percentage label of an unselected wrong answer once
     * trivia answers are shown; NORMAL is the full-opacity counterpart.
     */
    private static final float DIMMED               = 0.3f; //70% transparent

    /**
     * TRIVIA shows a selection fill plus a tick or cross; POLL shows a selection border plus an
     * animated percentage bar and label once revealed.
     */
    public enum ChoiceStyle {
        TRIVIA,
        POLL
    }

    /**
     * setColor's switch maps each of these eight values to one letter icon, content description
     * and colour resource.
     */
    public enum ChoiceColor {
        CHOICE_1,
        CHOICE_2,
        CHOICE_3,
        CHOICE_4,
        CHOICE_5,
        CHOICE_6,
        CHOICE_7,
        CHOICE_8
    }

    // Views
    private View        mView;
    /**
     * Shown whenever the choice is selected, in both styles.
     */
    private View        mSelectedChoiceBorder    = null;
    /**
     * setColor hides it, and setChoiceSelected shows it only for a selected trivia choice.
     */
    private ImageView    mChoiceFill             = null;       // Fill color when selected
    /**
     * Poll bar pivoted at its left edge; its scaleX is the share of full width, so a pct of 0.5
     * fills half the tile.
     */
    private View         mChoicePercentageFill   = null;
    /**
     * Scale the bar reached at the end of its last animation and the start value of the next one;
     * reset to 0 when a poll choice is not revealed.
     */
    private float        mCurrentPercentage      = 0.0f;
    
    
    /**
     * Round photo for poll choices that have an image, filled by setImage.
     */
    private ImageView        mChoiceImage       = null;
    /**
     * Letter icon whose drawable and description come from setColor.
     */
    private ImageView        mChoiceIcon        = null;
    /**
     * Number marker for poll choices without a photo; setColor sets its text and colour.
     */
    private TextView         mChoiceIconText    = null;
    /**
     * The tick and the cross are hidden on every setChoiceSelected call and shown only for trivia
     * with show_correct.
     */
    private ImageView        mImageCorrectTick  = null;
    private ImageView        mImageIncorrectTick= null;
    private AutoResizeTextView mTextChoice      = null;   // Choice text
    private TextView         mTextChoicePct     = null;   // Percentage
    /**
     * Frame whose GradientDrawable background draws the coloured ring around the photo; every use
     * checks it for null.
     */
    private FrameLayout      mChoiceImageBorder = null;

    //Local variables
    private ChoiceStyle         mChoiceStyle     = ChoiceStyle.TRIVIA;
    /**
     * Written only by setColor and read by its switch.
     */
    private ChoiceColor         mChoiceColor     = ChoiceColor.CHOICE_1;
    /**
     * Passed back to the listener on click and on first layout so the parent can tell tiles apart.
     */
    private int                 mChoiceIndex     = 0;
    private GameQuizChoiceListener   mListener   = null;

    /**
     * Resources come from the application context when the object is constructed, not from the
     * hosting activity.
     */
    private final Resources mResources           = AppContextProvider.getContext().getResources();

    /*##########################################################
        Setters
      ##########################################################*/

    // Callback set listener.
    public void setListener(GameQuizChoiceListener l) {
        // Each public and lifecycle method reports its name and arguments to Meldelio before
        // doing its own work.
        Meldelio.evaluateEvent(this, "setListener", new Object[]{l});
        mListener = l;
    }

    public void setStyle(ChoiceStyle style){
        Meldelio.evaluateEvent(this, "setStyle", new Object[]{style});
        // Changes no view by itself; it steers the next setChoiceSelected call. createChoice
        // resets the style to TRIVIA, so a poll tile must call this after createChoice.
        mChoiceStyle = style;
    }

    public void setChoiceIndex(int  choice_index) {
        Meldelio.evaluateEvent(this, "setChoiceIndex", new Object[]{choice_index});
        mChoiceIndex = choice_index;
    }

    public void setLabel(String label) {
        // mTextChoice is null until createChoice runs.
        Meldelio.evaluateEvent(this, "setLabel", new Object[]{label});
        //label to display
        mTextChoice.setText(label);
    }

    public void setImage(String url) {
        // Does nothing for a null or empty url or before createChoice has found the image view.
        Meldelio.evaluateEvent(this, "setImage", new Object[]{url});
        //Picasso relies on context reference.
        //AppContextProvider class provides drarivex context reference.
        if ( (url != null) && !url.isEmpty() && (mChoiceImage != null)) {

            // The photo dimension, cut to whole pixels, is sent with a one-to-one ratio to build
            // the request URL for a square image.
            int width = (int)mResources.getDimension(R.dimen.quiz_poll_photo_width);
        
            //create url string with parameters for picasso
            String formatted_url = ParamStringUtils.createParamUrl(url, width, ParamStringUtils.ImageRatio.RATIO_1TO1);

            //set imageview with picasso url
            Picasso.with( AppContextProvider.getContext() ) // Context (to access the application's assets and resources)
                   .load( formatted_url )                  // Path or URI to the image to be loaded
                   .transform(new CircleTransform())       // Transformation
                   .into( mChoiceImage );                  // imageview to place image into
        }
    }

    private void setLabelPct( double pct) {
        // The percent sign is added here; how pct is turned into digits is left to
        // GameUtils.percentAsString.
        Meldelio.evaluateEvent(this, "setLabelPct", new Object[]{pct});
        String    label;

        // Label = User percentage as text data
        label = GameUtils.percentAsString(pct);
        label += "%";
        mTextChoicePct.setText(label);
    }

    private void setFillPct(final float pct) {
        // Grows or shrinks the bar from mCurrentPercentage to pct over 500 ms; if the bar last
        // ended at 0.2 and pct is 0.6, it widens from a fifth to three fifths of the tile.
        Meldelio.evaluateEvent(this, "setFillPct", new Object[]{pct});
        // Create Animation
        mChoicePercentageFill.setPivotX(0);
        // Needed because setChoiceSelected hides the bar at the start of every call, before
        // calling this.
        mChoicePercentageFill.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(mChoicePercentageFill, "scaleX", mCurrentPercentage, (float) pct);
        anim.setDuration(500);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Meldelio.evaluateEvent(this, "onAnimationStart", new Object[]{animation});
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Meldelio.evaluateEvent(this, "onAnimationEnd", new Object[]{animation});
                // The start value moves forward only here, so a second call made while a run is in
                // progress starts from the older value.
                mCurrentPercentage = pct;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Meldelio.evaluateEvent(this, "onAnimationCancel", new Object[]{animation});
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Meldelio.evaluateEvent(this, "onAnimationRepeat", new Object[]{animation});
            }
        });


        
        anim.start();
    }
    
    /**
     * Returns pixels, the same unit setLabelFontSize takes, so a value read here can be passed
     * back unchanged.
     */
    public float getLabelFontSize() {
        Meldelio.evaluateEvent(this, "getLabelFontSize", null);
        return mTextChoice.getTextSize();
    }

    public void setLabelFontSize(float size)
    {
        Meldelio.evaluateEvent(this, "setLabelFontSize", new Object[]{size});
        mTextChoice.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    //sets the border colour of the image icon from a colour resource, 0 gives white
    //pass '-1' to reset
    public void setImageBorderColor(int resource)
    {
        Meldelio.evaluateEvent(this, "setImageBorderColor", new Object[]{resource});
        // Nothing happens when the layout has no photo frame.
        if(mChoiceImageBorder != null)
        {
            GradientDrawable shapeDrawable;
            // Android resource ids are positive, so 0 works as a flag for white and any negative
            // value as a flag to clear the ring.
            if( resource >= 0 )
            {
                // The frame's background must be a GradientDrawable or this cast throws
                // ClassCastException.
                shapeDrawable = (GradientDrawable) mChoiceImageBorder.getBackground();
                int newcolor = Color.WHITE;
                if( resource > 0 )
                    newcolor = mResources.getColor(resource);
                // Both branches use the same stroke width; only the colour differs.
                shapeDrawable.setStroke(mResources.getDimensionPixelSize(R.dimen.social_bar_border), newcolor);
            }
            else
            {
                shapeDrawable = (GradientDrawable) mChoiceImageBorder.getBackground();
                // Clearing keeps the stroke width but makes it transparent, so the ring vanishes
                // without any change to its width.
                shapeDrawable.setStroke(mResources.getDimensionPixelSize(R.dimen.social_bar_border), mResources.getColor(android.R.color.transparent));
            }
        }
    }

    /**
     * number_as_icon is checked first: it hides the number and the photo frame and leaves the
     * letter icon as it is. Otherwise number_as_image keeps the photo and hides the icon and the
     * number; with neither, the icon and photo frame are hidden and number_as_text goes into the
     * number view. For example, false, false and "3" leave just "3" in the choice's colour.
     */
    public void setColor(ChoiceColor color1,  boolean number_as_icon, boolean number_as_image, String number_as_text){
        Meldelio.evaluateEvent(this, "setColor", new Object[]{color1, number_as_icon, number_as_image, number_as_text});
        mChoiceColor = color1;
        //It can either one image or number
        //for poll: check if item has image OR not, second priority but first check image, if no image then just a number circle
        //for trivia: only number circle
        if( number_as_icon ) {
            // Trivia only one style choice number and text
            mChoiceIconText.setVisibility(View.GONE);
            if(mChoiceImageBorder != null)
                mChoiceImageBorder.setVisibility(View.GONE);
        } else {
            // Poll choice image or number depend option chooses
            if( number_as_image ) {
                // Poll item has and image
                mChoiceIcon.setVisibility(View.GONE);
                // Choice Icon , just a number
                mChoiceIconText.setVisibility(View.GONE);

            } else {
                // Poll item do not have image
                if(mChoiceImageBorder != null) 
                    mChoiceImageBorder.setVisibility(View.GONE);
                
                mChoiceIcon.setVisibility(View.GONE);

                // Choice Icon , just a number
             mChoiceIconText.setText(number_as_text);
            }
        }

        // Each case sets the same five things from one colour: icon drawable and description,
        // selection fill, percentage bar, number colour and photo ring, so a new colour needs all
        // five.
        switch (mChoiceColor){
            case CHOICE_1:
                mChoiceIcon.setImageResource(R.drawable.option_a);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceA));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_a);

                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_a);

                //choice colors
                mChoiceIconText.setTextColor(mResources.getColor(R.color.social_item_border_quiz_choice_a));
                // A positive resource id here makes the ring take this colour rather than white.
                setImageBorderColor(R.color.social_item_border_quiz_choice_a);
                break;
            case CHOICE_2:
                mChoiceIcon.setImageResource(R.drawable.option_b);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceB));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_b);

                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_b);
                
                //choice colors
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_b));
                setImageBorderColor(R.color.social_item_border_quiz_choice_b);
                break;
            case CHOICE_3:
                mChoiceIcon.setImageResource(R.drawable.option_c);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceC));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_c);

                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_c);

                //choice colors
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_c));
                setImageBorderColor(R.color.social_item_border_quiz_choice_c);
                break;
            case CHOICE_4:
                mChoiceIcon.setImageResource(R.drawable.option_d);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceD));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_d);

                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_d);

              //choice colors
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_d));
                setImageBorderColor(R.color.social_item_border_quiz_choice_d);
                break;
            case CHOICE_5:
                mChoiceIcon.setImageResource(R.drawable.option_e);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceE));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_e);

                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_e);

              //choice colors
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_e));
                setImageBorderColor(R.color.social_item_border_quiz_choice_e);
                break;
            case CHOICE_6:
                mChoiceIcon.setImageResource(R.drawable.option_f);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceF));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_f);

                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_f);
                
              //choice colors
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_f));
                setImageBorderColor(R.color.social_item_border_quiz_choice_f);
                break;
            case CHOICE_7:
                mChoiceIcon.setImageResource(R.drawable.option_g);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceG));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_g);

                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_g);

              //choice colors
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_g));
                setImageBorderColor(R.color.social_item_border_quiz_choice_g);
                break;
            case CHOICE_8:
                mChoiceIcon.setImageResource(R.drawable.option_h);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceH));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_h);

                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_h);

                //choice colors
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_h));
                setImageBorderColor(R.color.social_item_border_quiz_choice_h);
                break;
        }

        // By default no colour is shown
        mChoiceFill.setVisibility(View.INVISIBLE);
    }

    /**
     * Each call first hides every marker, fill and percentage view and restores both labels to
     * full opacity, then applies the state for the current style, so a call fully replaces the
     * previous one. Trivia reads selected, is_correct and show_correct; poll reads selected,
     * revealed, pct and show_pct. For example, if the user picked B and C is correct, B gets the
     * fill and a cross, C gets a tick and the rest are dimmed.
     */
    public void setChoiceSelected (boolean selected,
                                   boolean dimmed,
                                   boolean revealed,
                                   boolean is_correct,
                                   float pct,
                                   boolean show_pct,
                                   boolean show_correct) {
        Meldelio.evaluateEvent(this, "setChoiceSelected",
                new Object[]{selected, dimmed, revealed, is_correct, pct, show_pct, show_correct});

        // Default setup
        mImageCorrectTick.setVisibility(View.GONE);
        mImageIncorrectTick.setVisibility(View.GONE);
        mSelectedChoiceBorder.setVisibility(View.GONE);
        //By Default make the Fill transparent (hidden)
        mChoiceFill.setVisibility(View.INVISIBLE);  
        mChoicePercentageFill.setVisibility(View.INVISIBLE);
        // Default labels
        mTextChoicePct.setVisibility(View.GONE);
        mTextChoicePct.setAlpha(1.0f);
        mTextChoice.setAlpha(1.0f);

        // All tests below asume style may be poll or trivia
        if(mChoiceStyle == ChoiceStyle.TRIVIA)
        {
            //Trivia has no percentages
            // Choice labels
            mChoiceFill.setVisibility(selected ? View.VISIBLE:View.GONE);
            mSelectedChoiceBorder.setVisibility(selected ? View.VISIBLE:View.GONE);
                        
            if( show_correct )
            { //If Show correct not enabled on screen no tick/cross shown

                // Choice Label colour
                Animation zoomInAnimation =  AnimationUtils.loadAnimation(AppContextProvider.getContext(), R.anim.zoom_in_with_bounce);

                Boolean showCorrectTick = false;

                // Correctness is checked first: a correct choice gets the tick whether or not it
                // was selected and is never dimmed.
                if( is_correct )
                {
                    showCorrectTick = true;
                }
                else if( selected )
                {
                    showCorrectTick = false;
                }
                else
                {
                    // Only an unselected wrong answer is dimmed; a selected wrong answer keeps
                    // full opacity and gets the cross.
                    mTextChoicePct.setAlpha(DIMMED); //Dimmed
                    mTextChoice.setAlpha(DIMMED); //Dimmed
                }

                // Add correct/incorrect tick
                if(showCorrectTick)
                {
                    mImageCorrectTick.setVisibility(View.VISIBLE);
                    //not considering alpha here, as if user has selected right/wrong, then animate
                        mImageCorrectTick.setAnimation(zoomInAnimation);
                }
                else //show incorrect tick
                {
                    if(selected)
                    {
                        mImageIncorrectTick.setVisibility(View.VISIBLE);
                        //not considering alpha here, as if user has selected right/wrong, then animate
                            mImageIncorrectTick.setAnimation(zoomInAnimation);
                    }
                }

            }//end of if show correct

        } //end of trivia
        else 
        {
            // Poll choices show selection with the border alone, without the fill.
            mSelectedChoiceBorder.setVisibility(selected ? View.VISIBLE:View.GONE);
            
            // Poll has percentages if answeres revealed
            if( revealed ) {
                //Set percentage and the correct Fill image
                setLabelPct(pct);
                // The label text is set even when show_pct is false, so it is ready while staying
                // hidden.
                setFillPct(pct);

                // Poll show percentages if user is affected by question result
                if( show_pct) {
                    mTextChoicePct.setVisibility(View.VISIBLE);
                }
            }
            else {
                //Show no fill
                mChoicePercentageFill.setVisibility(View.INVISIBLE);
                // With the start value back at zero, the next reveal grows the bar from empty.
                mCurrentPercentage = 0.0f;
            }
        }


        //To re-draw the views which are newly visible.
        if (getView() != null)
        {
            getView().requestLayout();
        }
    }

    @Override
    public View getView() {
        // Null before createChoice runs; the Fragment's own view is not used because onCreateView
        // returns the default.
        return (View) mView;
    }
    /*##########################################################
            Internal methods
      ##########################################################*/

    // create choice
    public void createChoice(LayoutInflater layoutInflater){
        // Calling createChoice again replaces every view field and the listeners with new ones, so
        // earlier views are no longer updated.
        Meldelio.evaluateEvent(this, "createChoice", new Object[]{layoutInflater});

        // With a null root the layout's own root layout parameters are dropped, so the container
        // that receives mView supplies them.
        mView   = (View) layoutInflater.inflate(R.layout.game_quiz_choice, null);

        // Views are recreated each time
        mSelectedChoiceBorder= (View) mView.findViewById(R.id.choice_selected_border);
        mChoiceImage         = (ImageView)     mView.findViewById(R.id.choice_image);
        mChoiceImageBorder   = (FrameLayout)   mView.findViewById(R.id.choice_image_border);
        mChoiceIcon          = (ImageView)     mView.findViewById(R.id.choice_icon);
        mChoiceIconText      = (TextView)      mView.findViewById(R.id.choice_icon_text);
        mChoiceFill          = (ImageView)     mView.findViewById(R.id.trivia_button);
        mChoicePercentageFill= (View)          mView.findViewById(R.id.percentage_fill);
        mImageCorrectTick    = (ImageView)     mView.findViewById(R.id.image_correct_tick);
        mImageIncorrectTick  = (ImageView)     mView.findViewById(R.id.image_incorrect_tick);
        mTextChoice          = (AutoResizeTextView)mView.findViewById(R.id.text_choice);
        mTextChoicePct       = (TextView)      mView.findViewById(R.id.text_choice_pct);
        // Lower bound for the auto-resizing label so long text does not shrink below the
        // dimension.
        mTextChoice.setMinTextSize(mTextChoice.getResources().getDimension(R.dimen.quiz_choice_label_min));


        // Default choice state
        setChoiceSelected( false, false, false, false, NORMAL, false, false);

        //set style to trivia by default - can be changed based on requirement
        setStyle(ChoiceStyle.TRIVIA);
        
        // Listeners: Notify parent
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                if (mListener != null) {
                    // Clicks arriving before setListener has been called are dropped.
                    mListener.userClickedQuizChoice(mChoiceIndex);
                }
            }
        });

        // Tells the parent when the label has first been laid out, then removes itself so this
        // happens once per createChoice.
        mTextChoice.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Meldelio.evaluateEvent(this, "onGlobalLayout", null);
                // inform the parent that the choice layout is completed
                if (mListener != null) {
                    mListener.choiceLayoutCompleted(mChoiceIndex);
                }
                
                if (mTextChoice != null) {
                    // Below API 16 only the older removeGlobalOnLayoutListener name exists.
                    if (Build.VERSION.SDK_INT < 16) {
                        mTextChoice.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mTextChoice.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    /*##########################################################
            Lifecycle tracking
      ##########################################################*/

    @Override
    public void onActivityCreated(Bundle bundle) {
        // Each lifecycle override reports its name and arguments to MeldelioActivityHandler before
        // delegating to the superclass.
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{requestCode, resultCode, intent});
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
        super.onCreate(bundle);
        // Some callbacks also call Meldelio.processView with their name, always after the
        // superclass call.
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, group, bundle});
        // Returns the superclass result, not mView; the tile's view comes from createChoice
        // instead.
        return super.onCreateView(inflater, group, bundle);
    }

    @Override
    public void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        Meldelio.processView(this, "onResume");
    }

    @Override
    public void onStart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }

}
