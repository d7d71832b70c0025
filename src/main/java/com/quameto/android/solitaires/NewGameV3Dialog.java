/*
 * Shows a bottom-anchored panel for starting a new solitaire deal, choosing deal-by, scoring,
 * preset and difficulty options, and holding a rating panel and a lost-rating warning. A cached
 * view model owns the inflated views, so the layout outlives a recreated activity: onCreate
 * attaches it or builds and inflates it asynchronously, then initStateForRoot loads preferences
 * and expands the options page, which inflates later and is wired by initOptionsPage. Shared
 * static state (the InitialGameState, presetMode, difficulty index, prefsLoaded and colors)
 * carries choices between activity instances. A deal or restart writes the state through
 * storeParams and finishes the activity with a result code.
 */
package com.quameto.android.solitaires;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.quameto.android.solitaire.strategy.R;

import java.lang.ref.WeakReference;

/**
 * Hosts the view model and handles lifecycle, back navigation and the toast for a second back
 * press; the actual panel logic lives in NewGameV3ViewModel.
 */
public class NewGameV3Dialog extends ActivityX
{

    /**
     * Static weak reference, so a view model that is still reachable is reused by the next
     * activity instance instead of inflating again; resetDialogCache clears it to force a fresh
     * one.
     */
    private static WeakReference<NewGameV3ViewModel> dialogCache = new WeakReference<NewGameV3ViewModel>(null);

    /**
     * Single static game-state object that all view-model instances read and mutate; loadPrefs
     * fills it and storeParams writes it back.
     */
    private static final InitialGameState initialGameState = new InitialGameState();

    private NewGameV3ViewModel dialog;
    private Toast toast;
    /**
     * Pixels per dp, refreshed in each onCreate before any dpToPx call; the default of 1 holds
     * only until the first activity is created.
     */
    private static float dpScale = 1;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; with dpScale 2.625, 300 dp
     * gives 787.5 + 0.5 = 788 px.
     */
    private static int dpToPx(int dp)
    {
        return (int)(dp * dpScale + 0.5f);
    }

    /**
     * Drops the cached view model so the next onCreate builds and inflates a new one.
     */
    public static void resetDialogCache()
    {
        dialogCache.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window dim and edge-to-edge mode are applied before super.onCreate, while the window is
        // being set up.
        getWindow().setDimAmount(0.65f);
        applyEdgeToEdgeMode();
        super.onCreate(savedInstanceState);
        // Must be set before the view model runs initStateForRoot, which sizes the deal button
        // with dpToPx.
        dpScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // A cached model whose root view exists re-initialises at once inside attachActivity; a
        // new model has no root yet, so attachActivity skips that and the inflateAsync callback
        // does it instead.
        dialog = dialogCache.get();
        if (dialog != null)
            dialog.attachActivity(this);
        else
        {
            // The cache is replaced before attaching so a later onCreate finds this instance even
            // while inflation is still pending.
            dialogCache = new WeakReference<NewGameV3ViewModel>(dialog = new NewGameV3ViewModel());
            dialog.attachActivity(this);
            dialog.inflateAsync();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on pause covers leaving the panel without dealing; the pending back-press toast
        // is cancelled so it does not linger over other screens.
        dialog.savePersistentState();
        if (toast != null)
        {
            toast.cancel();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Detaching before super.onDestroy removes the decor-view touch listener, which captures
        // the root view and the view model.
        dialog.detachActivity(this);
        super.onDestroy();
    }

    /**
     * Acts normally only while a game is in progress; otherwise back needs two presses within
     * about four seconds. The first shows a toast and schedules its clearing, and the second,
     * while the toast is still set, sends the task to the back instead of finishing the activity.
     */
    @SuppressLint("ShowToast")
    @Override
    public void onBackPressed()
    {
        if (CardGameApplication.getSolitaireStat().isGameInProgress())
        {
            super.onBackPressed();
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(CardGameApplication.getAppContext(), getText(R.string.pressBackSecondTime), Toast.LENGTH_LONG);
            toast.show();
            // After 4000 ms the toast field is cleared, so a back press after that counts as a
            // first press again.
            getHandler().postDelayed(() ->
            {
                if (toast != null)
                {
                    toast.cancel();
                    toast = null;
                }
            }, 4000);
        } else
        {
            toast.cancel();
            toast = null;
            moveTaskToBack(true);
        }
    }

    /**
     * Keeps every view binding and the option logic for the panel and serves as the click listener
     * for all bound buttons and the seek-bar listener. Bindings that filterControlsBySolitaireType
     * may remove are non-final and become null, so code touching them checks for null first.
     */
    static class NewGameV3ViewModel extends ViewModelX<AnimatableLayout> implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Non-null only while the options page is being inflated; initExtendedOptions uses it to
         * avoid starting a second inflation.
         */
        private AsyncLayoutInflater asyncInflater;

        private final ViewById<ScrollView> scrollable = new ViewById(R.id.scrollable);
        private final ViewById<FrameLayout> presetPicker = new ViewById(R.id.pickerFrame);
        private final MaterialButtonViewById buttonReplay = new MaterialButtonViewById(R.id.buttonReplay);
        private final MaterialButtonViewById buttonGameOptions = new MaterialButtonViewById(R.id.buttonGameOptions);
        private final MaterialButtonViewById buttonGameDeal = new MaterialButtonViewById(R.id.buttonGameDeal);
        private final MaterialButtonViewById buttonReviewAction = new MaterialButtonViewById(R.id.button_review_action);
        private final MaterialButtonViewById buttonReviewClose = new MaterialButtonViewById(R.id.button_review_close);
        private final ViewById<View> dealGroup = new ViewById(R.id.dealGroup);
        private final ViewById<View> reviewGroup = new ViewById(R.id.reviewGroup);
        private final ViewById<View> warningGroup = new ViewById(R.id.warningGroup);
        private final ViewById<TextView> warningText = new ViewById(R.id.warningText);
        private final MaterialButtonViewById confirmDeal = new MaterialButtonViewById(R.id.confirmDeal);
        private final MaterialButtonViewById cancelDeal = new MaterialButtonViewById(R.id.cancelDeal);

        private final ViewById<MaterialButtonToggleGroup> radiosShuffleType = new ViewById(R.id.radiosShuffleType);
        private ViewById<MaterialButtonToggleGroup> radiosDealBy = new ViewById(R.id.radiosDealBy);
        private ViewById<MaterialButtonToggleGroup> radiosScoringType = new ViewById(R.id.radiosScoringType);
        private final MaterialButtonViewById radioCard1 = new MaterialButtonViewById(R.id.radioCard1);
        private final MaterialButtonViewById radioCard2 = new MaterialButtonViewById(R.id.radioCard2);
        private final MaterialButtonViewById radioCard3 = new MaterialButtonViewById(R.id.radioCard3);
        private final MaterialButtonViewById radioCard4 = new MaterialButtonViewById(R.id.radioCard4);
        private final MaterialButtonViewById radioVegas = new MaterialButtonViewById(R.id.radioVegas);
        private final MaterialButtonViewById radioStandard = new MaterialButtonViewById(R.id.radioStandard);

        private final MaterialButtonViewById radioRandomPreset = new MaterialButtonViewById(R.id.radioRandomPreset);
        private final MaterialButtonViewById radioPresetByNumber = new MaterialButtonViewById(R.id.radioPresetByNumber);
        private MaterialButtonViewById radioByDifficulty = new MaterialButtonViewById(R.id.radioByDifficulty);
        private final MaterialButtonViewById radioIncremental = new MaterialButtonViewById(R.id.radioIncremental);
        private ViewById<SeekBar> seekBarDifficulty = new ViewById(R.id.seekBarDifficulty);
        private ViewById<TextView> textDifficulty = new ViewById(R.id.textDifficulty);
        private ViewById<TextView> textDealBy = new ViewById(R.id.textDealBy);

        private final ViewById<TextView> textPresets = new ViewById(R.id.textPresets);
        private final ViewById<TextView> textSelectedPreset = new ViewById(R.id.textSelectedPreset);

        private ViewById<TextView> textGameType = new ViewById(R.id.textGameType);

        private AnimatableLayout rootLayout;
        private FlexboxLayout extendedOptions;

        /**
         * Passing 0 and 0 to overridePendingTransition turns off the window animation when the
         * panel closes.
         */
        @Override
        public void finishActivityWithResult(int startResult)
        {
            super.finishActivityWithResult(startResult);
            getAttachedActivity().overridePendingTransition(0, 0);
        }

        /**
         * Calls get(view) on each binding against the given root; for a MaterialButtonViewById
         * that first call also registers this model as its click listener.
         */
        private void initBindings(View view, ViewById<?>... ids)
        {
            for (ViewById<?> m : ids)
            {
                m.get(view);
            }
        }

        @Override
        public void onClick(View view)
        {
            // Single dispatcher for every button registered through MaterialButtonViewById, keyed
            // by view id.
            int id = view.getId();
            if (id == R.id.buttonReplay)
            {
                handleRestartButton();
            } else if (id == R.id.buttonGameDeal)
            {
                handleNewGameButton(true);
            } else if (id == R.id.buttonGameOptions)
            {
                onGameOptionsClick();
            } else if (id == R.id.radioCard1)
            {
                updateDealBy(1);
            } else if (id == R.id.radioCard2)
            {
                updateDealBy(2);
            } else if (id == R.id.radioCard3)
            {
                updateDealBy(3);
            } else if (id == R.id.radioCard4)
            {
                updateDealBy(4);
            } else if (id == R.id.radioStandard)
            {
                // After switching to standard scoring, the picker is re-evaluated for the current
                // mode, so a by-number mode can bring it back.
                updateScoringAsCustom(false);
                updatePresetValueControlsForMode(presetMode);
            } else if (id == R.id.radioVegas)
            {
                updateScoringAsCustom(true);
                // Passing the by-difficulty id, which is not a picker mode, always hides the
                // picker and commits its value.
                updatePresetValueControlsForMode(R.id.radioByDifficulty);
            } else if (id == R.id.radioRandomPreset
                    || id == R.id.radioByDifficulty
                    || id == R.id.radioPresetByNumber
                    || id == R.id.radioIncremental)
            {
                selectPresetMode(id);
            } else if (id == R.id.confirmDeal)
            {
                // Ticking the checkbox stores noRatingWarning, which later makes
                // handleNewGameButton skip the warning entirely.
                if (((AppCompatCheckBox) warningGroup.get().findViewById(R.id.checkDisableWarning)).isChecked())
                {
                    CardGameApplication.getAppPrefsEditor().putBoolean("noRatingWarning", true).apply();
                }
                // false skips the warning check, since the user has already confirmed the loss of
                // rating.
                handleNewGameButton(false);
            } else if (id == R.id.cancelDeal)
            {
                finishActivityWithResult(SolitaireStubActivity.RESULT_CANCELED);
            } else if (id == R.id.button_review_action)
            {
                DrivenReviewsModel drivenReviewsModel = DrivenReviewsModel.drivenReviewsModel;
                // Reports code 1 for the review action and code 2 for closing, then hides the
                // panel either way.
                drivenReviewsModel.reportUserAction(getAttachedActivity(), 1);
                drivenReviewsModel.launchReviewAction(getAttachedActivity());
                hideReviewPanel();
            } else if (id == R.id.button_review_close)
            {
                DrivenReviewsModel.drivenReviewsModel.reportUserAction(getAttachedActivity(), 2);
                hideReviewPanel();
            }
        }

        private void onGameOptionsClick()
        {
            // The section is about to be shown when it is currently GONE; this flag is also what
            // gets persisted.
            boolean isShowing = scrollable.get().getVisibility() == View.GONE;
            if (isShowing)
                showExtendedOptions(true);
            else
            {
                // Collapsing slides the whole root down by the section height first; since the
                // root is bottom-anchored, resetting the translation after the section is gone
                // leaves the deal group in the same place on screen.
                int translationY = scrollable.get().getHeight();
                // A zero height means nothing was laid out, so it is reported and the section
                // collapses without animation.
                if (AdWhirlUtil.NonFatalError.checkAndReportIf(translationY == 0))
                    showExtendedOptions(false);
                else
                    AnimatableLayout.go(rootLayout.animate()
                            .translationY(translationY).setListener(new AnimatableLayout.OnAnimationEndListener(() ->
                    {
                        showExtendedOptions(false);
                        dealGroup.get().setAlpha(0.5f);
                        AnimatableLayout.go(dealGroup.get().animate().alpha(1));
                        rootLayout.setTranslationY(0);
                        // View.animate() returns the same animator each time, so the listener is
                        // removed to keep it from firing on later animations of the root.
                        rootLayout.animate().setListener(null);
                    })));
            }
            CardGameApplication.getAppPrefsEditor().putBoolean("strategyoptionsSectionExpanded", isShowing).apply();
        }

        /**
         * Same slide-down-then-remove technique as collapsing the options, using the review
         * group's height as the distance.
         */
        private void hideReviewPanel()
        {
            int translationY = reviewGroup.get().getHeight();
            AnimatableLayout.go(rootLayout.animate()
                    .translationY(translationY).setListener(new AnimatableLayout.OnAnimationEndListener(() ->
            {
                reviewGroup.get().setVisibility(View.GONE);
                dealGroup.get().setAlpha(0.5f);
                AnimatableLayout.go(dealGroup.get().animate().alpha(1));
                rootLayout.setTranslationY(0);
                rootLayout.animate().setListener(null);
            })));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Setting progress to the same value does not call back here, and
            // updateDifficultyLevel(int) returns early on an unchanged level, so this cannot loop.
            updateDifficultyLevel(progress);
        }

        /**
         * Holds the view id of the selected preset radio and, being static, survives view-model
         * recreation; loadPrefs sets it from stored state and filterControlsBySolitaireType may
         * force it to random.
         */
        private static int presetMode = R.id.radioByDifficulty;

        private MaterialButtonViewById getPresetButtonByMode()
        {
            // Any id not matched falls through to the random-preset button.
            return presetMode == R.id.radioByDifficulty ? radioByDifficulty :
                    presetMode == R.id.radioPresetByNumber ? radioPresetByNumber :
                            presetMode == R.id.radioIncremental ? radioIncremental : radioRandomPreset;
        }

        /**
         * For the by-number and incremental modes, showPresetPicker opens a hidden picker; if it
         * was already visible and newMode equals the current mode, the repeated tap closes it
         * instead. Any other mode closes the picker and commits its value.
         */
        private void updatePresetValueControlsForMode(int newMode)
        {
            if (newMode == R.id.radioPresetByNumber || newMode == R.id.radioIncremental)
            {
                if (!showPresetPicker() && presetMode == newMode)
                    hidePresetPickerWithApply();
            } else
                hidePresetPickerWithApply();
        }

        private void selectPresetMode(int newMode)
        {
            // Runs before presetMode is updated, because the repeated-tap test compares against
            // the old mode.
            updatePresetValueControlsForMode(newMode);
            presetMode = newMode;
            updatePresetModeControls();
        }

        private void updatePresetModeControls()
        {
            // radioByDifficulty is null for games without difficulty levels, so the slider and its
            // label are left alone.
            if (radioByDifficulty != null)
            {
                int visibility = (presetMode == R.id.radioByDifficulty) ?
                        View.VISIBLE : View.GONE;
                seekBarDifficulty.get().setVisibility(visibility);
                textDifficulty.get().setVisibility(visibility);
                if (visibility == View.VISIBLE)
                {
                    scrollOptionsDownAndThen(seekBarDifficulty.get()::requestFocus);
                }
            }

            checkSinglePresetButton(getPresetButtonByMode());
            // The selected-preset line appears only for non-Vegas games in by-number or
            // incremental mode, and updateSelectedPreset hides it again while the picker is open.
            boolean showSelectedPreset = !initialGameState.isVegas && isCustomPresetMode();
            textSelectedPreset.get().setVisibility(showSelectedPreset ? View.VISIBLE : View.GONE);
            if (showSelectedPreset)
            {
                updateSelectedPreset();
            }
        }

        /**
         * Checks the target button and unchecks the rest; null entries, left by removed controls,
         * are skipped unless they are the target.
         */
        private void checkSingleButtonInGroup(MaterialButtonViewById whichToCheck, MaterialButtonViewById... group)
        {
            for (MaterialButtonViewById button : group)
            {
                if (button == whichToCheck)
                {
                    whichToCheck.get().setChecked(true);
                } else if (button != null)
                {
                    button.get().setChecked(false);
                }
            }
        }

        private void checkSinglePresetButton(MaterialButtonViewById whichToCheck)
        {
            checkSingleButtonInGroup(whichToCheck, radioRandomPreset, radioPresetByNumber, radioByDifficulty, radioIncremental);
        }

        private void updateDealBy(int dealByWhat)
        {
            initialGameState.dealBy = dealByWhat;
            updateDealBy();
        }

        /**
         * Values other than 2, 3 or 4 show as the one-card button.
         */
        private void updateDealBy()
        {
            checkSingleButtonInGroup(
                    initialGameState.dealBy == 2 ? radioCard2 :
                            initialGameState.dealBy == 3 ? radioCard3 :
                                    initialGameState.dealBy == 4 ? radioCard4 : radioCard1,
                    radioCard1, radioCard2, radioCard3, radioCard4);
        }

        private void updateScoringAsCustom(boolean customScoring)
        {
            // One flag drives both modes: Vegas scoring for Klondike and the simple variant for
            // the games that relabel the button.
            initialGameState.pyramidSimple = initialGameState.isVegas = customScoring;
            updatePresetOptionsByScoring();
        }

        private void updatePresetOptionsByScoring()
        {
            checkSingleButtonInGroup((initialGameState.isVegas || initialGameState.pyramidSimple) ? radioVegas : radioStandard, radioStandard, radioVegas);
            // Under Vegas scoring in Klondike the preset controls are disabled, and the random
            // button is shown checked without changing presetMode, so the previous mode comes back
            // when standard scoring is chosen again.
            if (D.klondikeGame)
            {
                if (initialGameState.isVegas && presetMode != R.id.radioRandomPreset)
                {
                    updatePresetModeControls();
                    checkSinglePresetButton(radioRandomPreset);
                }
                boolean enabled = !initialGameState.isVegas;
                // The enabled state of textPresets serves as the current state of the whole preset
                // group, so the group is toggled only when it changes.
                if (textPresets.get().isEnabled() != enabled)
                {
                    textPresets.get().setEnabled(enabled);
                    radioRandomPreset.get().setEnabled(enabled);
                    radioByDifficulty.get().setEnabled(enabled);
                    radioPresetByNumber.get().setEnabled(enabled);
                    radioIncremental.get().setEnabled(enabled);
                    seekBarDifficulty.get().setEnabled(enabled);
                    textDifficulty.get().setEnabled(enabled);
                }

                // Re-checks the button for the stored mode once presets are enabled again after
                // leaving Vegas scoring.
                if (enabled && presetMode != R.id.radioRandomPreset)
                {
                    checkSinglePresetButton(getPresetButtonByMode());
                }
            }
        }

        private void updateDifficultyLevel(int level)
        {
            if (_difficultyLevel == level)
                return;

            _difficultyLevel = level;
            updateDifficultyLevel();
        }

        private void updateDifficultyLevel()
        {
            // _difficultyLevel is a 0-based index into _difficultyLevels; the seek bar's max is
            // the array length minus one, so any progress value is a valid index.
            textDifficulty.get().setText(_difficultyLevels[_difficultyLevel]);
            seekBarDifficulty.get().setProgress(_difficultyLevel);
        }

        /**
         * Fixes the label to a single line as wide as its widest level name, so its width stays
         * the same while the slider moves.
         */
        private void stretchTextDifficultyView()
        {
            textDifficulty.get().setSingleLine();
            textDifficulty.get().setWidth(getMaxStringWidth(textDifficulty.get(), _difficultyLevels));
        }

        /**
         * Measures each string with a Paint set to the view's typeface and text size, takes the
         * widest glyph bounds and adds horizontal padding; an empty array yields just the padding.
         */
        private int getMaxStringWidth(TextView view, String[] texts)
        {
            Paint paint = new Paint();
            Rect bounds = new Rect();
            Typeface typeface = view.getTypeface();
            float fontSize = view.getTextSize();
            int maxWidth = 0;
            paint.setTypeface(typeface);
            paint.setTextSize(fontSize);
            for (String text : texts)
            {
                paint.getTextBounds(text, 0, text.length(), bounds);
                maxWidth = Math.max(maxWidth, bounds.width());
            }
            return maxWidth
                    + view.getPaddingLeft()
                    + view.getPaddingRight();
        }

        @SuppressLint("SetTextI18n")
        private void updateSelectedPreset()
        {
            if (presetPicker.get().getVisibility() == View.VISIBLE)
            {
                textSelectedPreset.get().setVisibility(View.GONE);
            } else
            {
                textSelectedPreset.get().setVisibility(View.VISIBLE);
                // The label text is the preset string resource followed directly by the current
                // seed.
                textSelectedPreset.get().setText(CardGameApplication.getAppContext().getString(R.string.preset) + initialGameState.seed);
            }
        }

        private void initExtendedOptions()
        {
            // A pending inflation is left to finish; the callback clears the field.
            if (asyncInflater != null)
                return;
            asyncInflater = new AsyncLayoutInflater(getAttachedActivity());
            asyncInflater.inflate(R.layout.boeing_new_game, scrollable.get(), (view, resid, parent) ->
            {
                // Filtering comes first so removed controls have null bindings before
                // initOptionsPage checks them; colorizing runs last, once the page is attached.
                filterControlsBySolitaireType(extendedOptions = (FlexboxLayout) view);
                asyncInflater = null;
                scrollable.get().addView(extendedOptions);
                initOptionsPage(extendedOptions);
                onExtendedOptionsReady();
                colorizeOptionsChild(scrollable.get());
            });
        }

        /**
         * Applies mode-specific UI whenever the options become visible: reopens the picker for
         * non-Vegas by-number mode or shows the difficulty slider for by-difficulty mode.
         */
        private void onExtendedOptionsReady()
        {
            if (presetMode == R.id.radioPresetByNumber && !initialGameState.isVegas)
            {
                showPresetPicker();
            }
            if (presetMode == R.id.radioByDifficulty)
            {
                updatePresetModeControls();
            }
        }

        private void showExtendedOptions(boolean visible)
        {
            if (visible)
            {
                scrollable.get().setBackgroundColor(expandedBackground);
                dealGroup.get().setBackgroundColor(expandedBackground);
                buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_less);
                scrollable.get().setVisibility(View.VISIBLE);
                // The page is inflated on the first expansion only; later expansions just reapply
                // the mode-specific controls.
                if (extendedOptions == null)
                    initExtendedOptions();
                else
                {
                    onExtendedOptionsReady();
                }
            } else
            {
                scrollable.get().setBackgroundColor(collapsedBackground);
                dealGroup.get().setBackgroundColor(collapsedBackground);
                buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_more);
                scrollable.get().setVisibility(View.GONE);
            }

            buttonGameOptions.get().getIcon().setColorFilter(RuntimeColoring.runtimeColoring.colorText, PorterDuff.Mode.SRC_ATOP);
            ViewGroup.MarginLayoutParams paramsFold = (ViewGroup.MarginLayoutParams) buttonGameOptions.get().getLayoutParams();
            ViewGroup.MarginLayoutParams paramsDeal = (ViewGroup.MarginLayoutParams) buttonGameDeal.get().getLayoutParams();
            // Both buttons get the fold button's bottom margin as top margin when expanded or when
            // the replay button is hidden, and zero otherwise.
            paramsDeal.topMargin = paramsFold.topMargin = visible || buttonReplay.get().getVisibility() != View.VISIBLE ? paramsFold.bottomMargin : 0;
        }

        /**
         * Binds the controls that survived filtering and pushes the current state into them;
         * bindings removed for this game type are null and skipped.
         */
        private void initOptionsPage(View view)
        {
            if (radiosDealBy != null)
            {
                initBindings(radiosDealBy.get(view), radioCard1, radioCard2, radioCard3, radioCard4);
                updateDealBy();
            }
            initBindings(view, textPresets, textSelectedPreset);
            initBindings(radiosShuffleType.get(view), radioRandomPreset, radioPresetByNumber, radioIncremental);
            if (radioByDifficulty != null)
            {
                // This button is looked up inside the shuffle-type group, the same parent it is
                // removed from when difficulty is unsupported.
                radioByDifficulty.get(radiosShuffleType.get());
                initBindings(view, textDifficulty, seekBarDifficulty);
                stretchTextDifficultyView();
                updateDifficultyLevel();
            }
            // The picker must be bound before updatePresetModeControls, which reads its visibility
            // through updateSelectedPreset.
            updatePresetPicker(presetPicker.get(view));
            updatePresetModeControls();
            if (radiosScoringType != null)
            {
                initBindings(radiosScoringType.get(view), radioStandard, radioVegas);
                updatePresetOptionsByScoring();
            }
        }

        /**
         * Inflates the main panel off the UI thread with no parent, then sets its drawn
         * background, bottom-centre layout params and shared colors before initialising state.
         */
        @SuppressLint("InflateParams")
        private void inflateAsync()
        {
            AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(getAttachedActivity());
            asyncInflater.inflate(R.layout.activity_new_game, null, (View view, int i, ViewGroup parent) ->
            {
                rootLayout = (AnimatableLayout) view;
                ShapedBackgroundDrawable backDrawable = new MyAlertDialogBuilder.DialogBackgroundDrawable(view.getContext());
                RuntimeColoring runtimeColoring = RuntimeColoring.runtimeColoring;
                backDrawable.setColors(runtimeColoring.colorPrimaryDark, null, null, null);
                backDrawable.setElliptic(false);
                rootLayout.setBackground(backDrawable);
                setRootView(rootLayout);
                rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
                // The static colors are computed once; a zero expandedBackground means they have
                // not been set yet.
                if (expandedBackground == 0)
                {
                    collapsedBackground = ((ColorDrawable) rootLayout.findViewById(R.id.reservedSpace).getBackground()).getColor();
                    // The expanded background composites a fixed translucent color over the
                    // collapsed background read from the reservedSpace view.
                    expandedBackground = ColorUtils.compositeColors(0x1F000000, collapsedBackground);
                    pickerColorNormal = runtimeColoring.colorAccent;
                    pickerColorError = ActivityX.getColorCompat(R.color.colorAccentPink);
                }
                initStateForRoot();

                colorizeMainChild(rootLayout);
            });
        }

        /**
         * Recurses only into FrameLayout and RelativeLayout children and tints MaterialButtons
         * with the runtime palette.
         */
        void colorizeMainChild(ViewGroup root)
        {
            RuntimeColoring runtimeColoring = RuntimeColoring.runtimeColoring;
            for (int i = 0; i < root.getChildCount(); ++i)
            {
                View child = root.getChildAt(i);
                // The test is on the parent's id, so once recursion enters the review or warning
                // group none of its children are recoloured.
                if (root.getId() == R.id.reviewGroup || root.getId() == R.id.warningGroup)
                    continue;
                if (child instanceof FrameLayout || child instanceof RelativeLayout)
                    colorizeMainChild((ViewGroup) child);
                else if (child instanceof MaterialButton)
                {
                    MaterialButton button = (MaterialButton) child;
                    button.setTextColor(runtimeColoring.colorText);
                    button.setBackgroundTintList(ColorStateList.valueOf(runtimeColoring.colorPrimary));
                    button.setIconTint(ColorStateList.valueOf(child.getId() == R.id.buttonGameOptions ? runtimeColoring.colorPrimaryLight : runtimeColoring.colorText));
                }
            }
        }

        /**
         * Tints framed borders and button icons and sets text colors in the picker.
         */
        void colorizePresetPickerChild(ViewGroup root)
        {
            RuntimeColoring runtimeColoring = RuntimeColoring.runtimeColoring;
            for (int i = 0; i < root.getChildCount(); ++i)
            {
                View child = root.getChildAt(i);
                // EditText is a TextView, so it is skipped here to keep the normal/error color
                // that MinMaxInputFilter sets.
                if (child instanceof EditText)
                    continue;
                if (child instanceof FrameLayout)
                {
                    Drawable border = child.getBackground();
                    if (border != null)
                        border.setColorFilter(new PorterDuffColorFilter(runtimeColoring.colorPrimary, PorterDuff.Mode.SRC_ATOP));
                    colorizePresetPickerChild((ViewGroup) child);
                } else if (child instanceof MaterialButton)
                {
                    MaterialButton button = (MaterialButton) child;
                    button.getIcon().setColorFilter(new PorterDuffColorFilter(runtimeColoring.colorText, PorterDuff.Mode.SRC_ATOP));
                } else if (child instanceof TextView)
                {
                    ((TextView) child).setTextColor(runtimeColoring.colorText);
                }
            }
        }

        void colorizeOptionsChild(ViewGroup root)
        {
            RuntimeColoring runtimeColoring = RuntimeColoring.runtimeColoring;
            for (int i = 0; i < root.getChildCount(); ++i)
            {
                View child = root.getChildAt(i);
                if (child instanceof FlexboxLayout || child instanceof LinearLayout)
                    colorizeOptionsChild((ViewGroup) child);
                else if (child instanceof MaterialButton)
                {
                    // A ColorStateList picks the first matching state set: checked and enabled get
                    // the primary color, enabled only is transparent, and the empty set matches
                    // the rest, such as disabled buttons.
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, //checked
                            new int[]{android.R.attr.state_enabled}, // enabled
                            new int[]{} // disabled
                    };
                    int[] colors = new int[]{
                            runtimeColoring.colorPrimary,
                            Color.TRANSPARENT,
                            0x30000000
                    };
                    ColorStateList ctl = new ColorStateList(states, colors);
                    MaterialButton button = (MaterialButton) child;
                    button.setTextColor(runtimeColoring.colorText);
                    button.setBackgroundTintList(ctl);
                    button.setStrokeColor(ColorStateList.valueOf(runtimeColoring.colorPrimary));
                    Drawable icon = button.getIcon();
                    if (icon != null)
                    {
                        icon.setTintList(ColorStateList.valueOf(runtimeColoring.colorPrimaryDark));
                    }
                } else if (child instanceof SeekBar)
                {
                    SeekBar seekBar = (SeekBar) child;
                    Drawable progressDrawable = DrawableCompat.wrap(seekBar.getProgressDrawable());
                    DrawableCompat.setTint(progressDrawable, runtimeColoring.colorPrimary);
                    Drawable thumbDrawable = DrawableCompat.wrap(seekBar.getThumb());
                    DrawableCompat.setTint(thumbDrawable, runtimeColoring.colorPrimaryLight);
                } else if (child instanceof TextView)
                {
                    ((TextView) child).setTextColor(child.getId() == R.id.textDifficulty ? runtimeColoring.colorAccent : runtimeColoring.colorText);
                }
            }
        }

        @Override
        public void attachActivity(SolitaireStubActivity activity)
        {
            super.attachActivity(activity);
            // The current score from the launching intent is kept statically for
            // handleRestartButton's Vegas check; it defaults to 0.
            scores = activity.getIntent().getIntExtra("curScore", 0);
            // A root already inflated by an earlier activity is initialised here; otherwise the
            // inflateAsync callback does it.
            if ((rootLayout = getRootView()) != null)
                initStateForRoot();
        }

        @Override
        public void detachActivity(SolitaireStubActivity activity)
        {
            super.detachActivity(activity);
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            decorView.setOnTouchListener(null);
        }

        /**
         * Binds the main views, resets which groups show, loads preferences once, expands or
         * collapses the options and moves the root into the attached activity.
         */
        private void initStateForRoot()
        {
            initBindings(rootLayout, buttonReplay, buttonGameDeal, buttonGameOptions,
                    buttonReviewAction, buttonReviewClose, scrollable, reviewGroup, dealGroup, warningGroup);
            dealGroup.get().setVisibility(View.VISIBLE);
            warningGroup.get().setVisibility(View.GONE);
            // Replay is offered only once a strategyseed preference exists.
            buttonReplay.get().setVisibility(CardGameApplication.getAppPrefs().contains("strategyseed") ? View.VISIBLE : View.GONE);
            // Minimum deal-button width is 300 dp in portrait and 390 dp otherwise.
            int dealButtonWidth = dpToPx(getAttachedActivity().isPortrait() ? 300 : 390);
            MaterialButton buttonGameDeal = this.buttonGameDeal.get();
            buttonGameDeal.setMinimumWidth(dealButtonWidth);
            buttonGameDeal.setMinWidth(dealButtonWidth);
            processRatingsAndReviewBlock();
            // prefsLoaded is cleared after a deal or restart, so the next opening reloads stored
            // parameters while a simple recreation keeps the current choices.
            if (!prefsLoaded)
            {
                loadPrefs();
            }
            // The options are expanded when the stored flag says so, defaulting to expanded, and
            // always in by-number mode, because the picker lives in that section.
            showExtendedOptions(CardGameApplication.getAppPrefs().getBoolean("strategyoptionsSectionExpanded", true) || presetMode == R.id.radioPresetByNumber);
            final Activity activity = getAttachedActivity();
            if (activity != null)
            {
                // A reused root can still belong to the previous activity's content, and a view
                // with a parent cannot be added again, so it is detached first.
                ViewGroup parent = (ViewGroup) rootLayout.getParent();
                if (parent != null)
                    parent.removeView(rootLayout);
                activity.setContentView(rootLayout);
                handleOutsideClicksToFinish(activity);
            }
        }

        /**
         * Shows the review panel when a request is pending and no ad manager exists or more than
         * 60 seconds have passed since the last ad; a visible panel that is no longer allowed is
         * hidden and reported with code 3.
         */
        private void processRatingsAndReviewBlock()
        {
            DrivenReviewsModel drivenReviewsModel = DrivenReviewsModel.drivenReviewsModel;
            if (CardGameApplication.getInterstitialAdManager() == null || CardGameApplication.getInterstitialAdManager().getSecFromLastAdShown() > 60)
                if (drivenReviewsModel.isReviewRequestPending())
                    drivenReviewsModel.setReviewRequestVisibility(true);
            if (drivenReviewsModel.getReviewRequestVisibility() && !drivenReviewsModel.isReviewRequestAllowed())
            {
                drivenReviewsModel.setReviewRequestVisibility(false);
                drivenReviewsModel.reportUserAction(getAttachedActivity(), 3);
            }
            reviewGroup.get().setVisibility(drivenReviewsModel.getReviewRequestVisibility() ? View.VISIBLE : View.GONE);
        }

        private void handleOutsideClicksToFinish(final Activity activity)
        {
            // Outside taps cancel the panel only while a game is in progress.
            if (!CardGameApplication.getSolitaireStat().isGameInProgress())
                return;
            try
            {
                final View rootView = rootLayout;
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                decorView.setOnTouchListener((view, motionEvent) ->
                {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        final int x = (int) motionEvent.getX();
                        final int y = (int) motionEvent.getY();
                        // ACTION_UP coordinates are compared with the root's bounds; a release
                        // outside them finishes with RESULT_CANCELED and consumes the event.
                        if ((x < rootView.getLeft()) || (x > rootView.getRight()) || (y < rootView.getTop()) || (y > rootView.getBottom()))
                        {
                            finishActivityWithResult(SolitaireStubActivity.RESULT_CANCELED);
                            rootView.performClick();
                            return true;
                        }
                    }
                    return false;
                });
            } catch (Throwable ex)
            {
                // Failures while installing the listener are reported and swallowed, leaving
                // outside taps inert.
                AdWhirlUtil.NonFatalError.collectReport(ex);
            }
        }

        /**
         * Adapts the options page to the active game flags: relabels or removes the deal-by
         * controls, the scoring controls and the difficulty controls, and nulls each removed
         * binding so later code skips it.
         */
        private void filterControlsBySolitaireType(ViewGroup view)
        {
            if (D.spideretteGame || D.spiderGame)
            {
                textDealBy.get(view).setText(R.string.suits);
            } else if (!D.klondikeGame && !D.gladiatorGame)
            {
                textDealBy.removeSelf(view);
                radiosDealBy.removeSelf(view);
                textDealBy = null;
                radiosDealBy = null;
            }
            if (D.klondikeGame || D.pyramidGame || D.spiderGame)
            {
                if (D.pyramidGame || D.spiderGame)
                {
                    textGameType.get(view).setText(R.string.gameMode);
                    radioVegas.get(radiosScoringType.get(view)).setText(R.string.simple);
                }
            } else
            {
                radiosScoringType.removeSelf(view);
                textGameType.removeSelf(view);
                radiosScoringType = null;
                textGameType = null;
            }

            // Only these games load difficulty names; the seek bar maximum is set to the last
            // index of that array.
            if (D.klondikeGame || D.pyramidGame || D.freecellGame)
            {
                _difficultyLevels = CardGameApplication.getAppContext().getResources()
                        .getStringArray(R.array.gameLevelV3Strings);
                seekBarDifficulty.<SeekBar>get(view).setMax(_difficultyLevels.length - 1);
                seekBarDifficulty.get().setOnSeekBarChangeListener(this);
            } else
            {
                seekBarDifficulty.removeSelf(view);
                textDifficulty.removeSelf(view);
                radioByDifficulty.removeSelf(radiosShuffleType.get(view));
                seekBarDifficulty = null;
                textDifficulty = null;
                radioByDifficulty = null;
                // The by-difficulty button is gone, so presetMode is forced to random to keep
                // getPresetButtonByMode from returning the null binding.
                presetMode = R.id.radioRandomPreset;
            }
        }

        /**
         * After layout, animates scrollY so the bottom of the last child plus bottom padding
         * reaches the view's lower edge. With content bottom 1200, padding 16, scrollY 0 and
         * height 800, delta is 416 and scrollY animates to 416 over 500 ms.
         */
        private void scrollOptionsDownAndThen(Runnable action)
        {
            ScrollView view = scrollable.get();
            view.post(() ->
            {
                int max = view.getChildAt(view.getChildCount() - 1).getBottom()
                        + view.getPaddingBottom();
                int delta = max - (view.getScrollY() + view.getHeight());
                ObjectAnimator.ofInt(view, "scrollY", view.getScrollY() + delta).setDuration(500).start();
                // The action is posted as the next message, so it runs while the scroll animation
                // is still under way, not after it.
                view.post(action);
            });
        }

        private final ViewById<EditText> picker = new ViewById<>(R.id.editPreset);

        /**
         * Installs the range filter and wires the up and down buttons, whose touch listener
         * repeats clicks, then shows the current seed.
         */
        private void updatePresetPicker(FrameLayout pickerLayout)
        {
            initBindings(pickerLayout, picker);
            picker.get().setFilters(new InputFilter[]{new MinMaxInputFilter()});
            Button buttonUp = pickerLayout.findViewById(R.id.presetUp);
            buttonUp.setOnClickListener((view) -> changePickerInDirection(1));
            buttonUp.setOnTouchListener(new AutoRepeatTouchListener());
            Button buttonDown = pickerLayout.findViewById(R.id.presetDown);
            buttonDown.setOnClickListener((view) -> changePickerInDirection(-1));
            buttonDown.setOnTouchListener(new AutoRepeatTouchListener());
            setPickerToCurrentPreset();
        }

        /**
         * Steps the picker by one and wraps within 1 to 200000: 200000 + 1 becomes 1 and 1 − 1
         * becomes 200000. Invalid text first falls back to the current seed.
         */
        private void changePickerInDirection(int direction)
        {
            long presetValue = getNewPickerValueIfValid() + direction;
            if (presetValue < 1)
                presetValue = 200000;
            else if (presetValue > 200000)
                presetValue = 1;
            picker.get().setText(String.valueOf(presetValue));
            hideKeyboardForPicker();
        }

        /**
         * Returns true only when the picker was hidden and is now shown; the scroll and focus
         * request run in both cases, keeping the keyboard state but not the focus.
         */
        private boolean showPresetPicker()
        {
            boolean result = presetPicker.get().getVisibility() != View.VISIBLE;
            if (result)
            {
                presetPicker.get().setVisibility(View.VISIBLE);
                colorizePresetPickerChild(presetPicker.get());
                updateSelectedPreset();
            }
            scrollOptionsDownAndThen(() ->
            {
                hideKeyboardForPicker(false);
                picker.get().requestFocus();
            });
            return result;
        }

        /**
         * Closing the picker is what commits its value to the seed; an already hidden picker
         * changes nothing.
         */
        private void hidePresetPickerWithApply()
        {
            if (presetPicker.get().getVisibility() != View.GONE)
            {
                presetPicker.get().setVisibility(View.GONE);
                hideKeyboardForPicker();
                initialGameState.seed = getNewPickerValueIfValid();
                updateSelectedPreset();
            }
        }

        private void hideKeyboardForPicker(boolean andClearFocus)
        {
            // Any failure while hiding the keyboard is ignored.
            try
            {
                ((InputMethodManager) CardGameApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(picker.get().getWindowToken(), 0);
            } catch (Exception ignored)
            {
            }
            if (andClearFocus)
                picker.get().clearFocus();
        }

        private void hideKeyboardForPicker()
        {
            hideKeyboardForPicker(true);
        }

        private void setPickerToCurrentPreset()
        {
            picker.get().setText(String.valueOf(initialGameState.seed));
        }

        /**
         * Returns the typed value when it parses within 1 to 200000; otherwise it resets the text
         * to the current seed and returns that seed.
         */
        private long getNewPickerValueIfValid()
        {
            try
            {
                int newValue = Integer.parseInt(picker.get().getText().toString());
                if (newValue >= 1 && newValue <= 200000)
                    return newValue;
            } catch (Throwable ignored)
            {
            }
            setPickerToCurrentPreset();
            return initialGameState.seed;
        }

        /**
         * Accepts any edit that still parses as an int and only colors it: normal inside 1 to
         * 200000, error outside. Edits that do not parse are rejected by returning the replaced
         * text, so dest stays unchanged. Typing 3 after 12 gives 123 in normal color, 0 is kept in
         * error color, and deleting the last digit leaves an empty string that does not parse, so
         * the field cannot be emptied.
         */
        class MinMaxInputFilter implements InputFilter
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                String destText = dest.toString();
                String inputString = source.toString();

                // The error color is set first and replaced only when the value is in range.
                picker.get().setTextColor(pickerColorError);
                try
                {
                    int input = Integer.parseInt(destText.substring(0, dstart)
                            + inputString.substring(start, end)
                            + destText.substring(dend));
                    if (input >= 1 && input <= 200000)
                        picker.get().setTextColor(pickerColorNormal);
                    return null;

                } catch (Throwable ignored)
                {
                }
                return destText.substring(dstart, dend);
            }
        }

        /**
         * Static 0-based difficulty index that persists across view-model instances; the default 3
         * applies until loadPrefs runs.
         */
        private static int _difficultyLevel = 3;
        /**
         * Vegas flag as loaded, used by handleRestartButton to block replay of a scored Vegas
         * game.
         */
        private static boolean _isLastGameScoringVegas;

        private void loadPrefs()
        {
            initialGameState.loadParams();

            // Stored levels are 1-based; level 4 becomes index 3, and storeParams adds the 1 back.
            _difficultyLevel = initialGameState.difficultyLevel - 1;

            if (!D.pyramidGame && !D.spiderGame)
                initialGameState.pyramidSimple = false;

            // Maps the stored enum to a radio id; an unexpected value is reported and falls back
            // to random.
            switch (initialGameState.presetMode)
            {
                case CUSTOM:
                    presetMode = R.id.radioPresetByNumber;
                    break;
                case RANDOM:
                    presetMode = R.id.radioRandomPreset;
                    break;
                case DIFFICULTY:
                    presetMode = R.id.radioByDifficulty;
                    break;
                case INCREMENTAL:
                    presetMode = R.id.radioIncremental;
                    break;
                default:
                    AdWhirlUtil.NonFatalError.collectReport("unexpected preset mode: " + initialGameState.presetMode);
                    presetMode = R.id.radioRandomPreset;
            }

            // Vegas stays on only when the strategyscoringOn preference is also true, defaulting
            // to true.
            initialGameState.isVegas &= CardGameApplication.getAppPrefs().getBoolean("strategyscoringOn", true);

            _isLastGameScoringVegas = initialGameState.isVegas;

            initialGameState.seed = (int) initialGameState.seed;

            prefsLoaded = true;

            // The picker is bound only after the options page has been inflated, so the text is
            // refreshed only then.
            if (presetPicker.get() != null)
            {
                setPickerToCurrentPreset();
                updateSelectedPreset();
            }
        }

        private static boolean prefsLoaded = false;
        private static int scores = 0;
        /**
         * Colors computed once in inflateAsync and shared by all instances.
         */
        private static int collapsedBackground;
        private static int expandedBackground;
        private static int pickerColorNormal;
        private static int pickerColorError;
        private static String[] _difficultyLevels;

        /**
         * With controlsPrefsAsPreserved true it returns before writing; otherwise it maps
         * presetMode back to the enum, falling back to random, stores the 1-based difficulty and
         * writes the state.
         */
        private void storeParams(boolean scoringIsReal, boolean controlsPrefsAsPreserved)
        {
            if (controlsPrefsAsPreserved)
                return;
            if (presetMode == R.id.radioPresetByNumber)
                initialGameState.presetMode = PresetMode.CUSTOM;
            else if (presetMode == R.id.radioRandomPreset)
                initialGameState.presetMode = PresetMode.RANDOM;
            else if (presetMode == R.id.radioByDifficulty)
                initialGameState.presetMode = PresetMode.DIFFICULTY;
            else if (presetMode == R.id.radioIncremental)
                initialGameState.presetMode = PresetMode.INCREMENTAL;
            else
            {
                AdWhirlUtil.NonFatalError.collectReport("unexpected preset control: " + presetMode);
                initialGameState.presetMode = PresetMode.RANDOM;
            }
            initialGameState.difficultyLevel = _difficultyLevel + 1;
            initialGameState.storeParams();
        }

        private void handleNewGameButton(boolean checkRestart)
        {
            // Warns only when a game is in progress, the call came from the deal button, the
            // warning was not turned off and the scoreLoopEnabled preference is on.
            if (CardGameApplication.getSolitaireStat().isGameInProgress() &&
                    checkRestart &&
                    !CardGameApplication.getAppPrefs().getBoolean("noRatingWarning", false) &&
                    CardGameApplication.getAppPrefs().getBoolean("scoreLoopEnabled", true)
                    )
            {
                float delta = CardGameApplication.getSolitaireStat().getDeltaIfLost();
                // A zero rating delta means abandoning costs nothing, so the deal goes ahead
                // without a warning.
                if (delta != 0)
                {
                    initBindings(warningGroup.<View>get(), warningText, confirmDeal, cancelDeal);
                    TextView view = warningGroup.get().findViewById(R.id.warningText);
                    int toAnchor;
                    // From −0.001 down the warning also formats in the expected rating change; on
                    // wide screens the line-break markup is replaced by a space.
                    if (delta <= -0.001f)
                    {
                        String text = String.format(CardGameApplication.getAppContext().getString(R.string.warningUnsolved) + CardGameApplication.getAppContext().getString(R.string.expectedRatingChange), delta);
                        view.setText(Utils.fromHtmlCompat(!CardsParameters.cardsParameters.isWideScreen() ? text :
                                text.replace("<sub> </sub><br/>", " ")), TextView.BufferType.SPANNABLE);
                    } else
                        view.setText(R.string.warningUnsolved);

                    // On wide screens the buttons sit under the text and otherwise under the
                    // checkbox.
                    toAnchor = CardsParameters.cardsParameters.isWideScreen() ? R.id.warningText : R.id.checkDisableWarning;
                    ((RelativeLayout.LayoutParams) cancelDeal.<MaterialButton>get().getLayoutParams()).addRule(RelativeLayout.BELOW, toAnchor);
                    ((RelativeLayout.LayoutParams) confirmDeal.<MaterialButton>get().getLayoutParams()).addRule(RelativeLayout.BELOW, toAnchor);

                    // The background drawable is built on the first warning only and then reused.
                    if (warningGroup.get().getBackground() == null)
                    {
                        ShapedBackgroundDrawable drawable = new MyAlertDialogBuilder.DialogBackgroundDrawable(warningGroup.<View>get().getContext());
                        drawable.setColors(0xFF560000, null, null, null);
                        drawable.setScrollDirections(0, 1);
                        drawable.setElliptic(false);
                        drawable.setContours(0, 0, null);
                        warningGroup.get().setBackground(drawable);
                    }
                    warningGroup.get().setVisibility(View.VISIBLE);
                    reviewGroup.get().setVisibility(View.GONE);
                    dealGroup.get().setVisibility(View.GONE);
                    warningGroup.get().setAlpha(0);
                    AnimatableLayout.go(warningGroup.<View>get().animate().alpha(1));

                    // The deal waits here; confirmDeal re-enters with checkRestart false and
                    // cancelDeal closes the panel.
                    return;
                }
            }
            // Closing the picker commits any typed preset before the state is stored.
            if (presetPicker.get() != null)
                hidePresetPickerWithApply();
            storeParams(isCustomPresetMode() && !initialGameState.isVegas, false);
            // Clearing the flag makes the next opening reload the parameters just written.
            prefsLoaded = false;
            // The result code depends on whether a non-Vegas by-number preset was chosen.
            finishActivityWithResult(presetMode == R.id.radioPresetByNumber && !initialGameState.isVegas ?
                    15085 : 15086);
        }

        private boolean isCustomPresetMode()
        {
            return presetMode == R.id.radioPresetByNumber || presetMode == R.id.radioIncremental;
        }

        private void handleRestartButton()
        {
            // Replay is refused while the last game used Vegas scoring and the launching score is
            // above zero.
            if (_isLastGameScoringVegas && scores > 0)
            {
                Toast toast = Toast.makeText(CardGameApplication.getAppContext(), CardGameApplication.getAppContext().getText(R.string.disabledForVegas), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                return;
            }
            prefsLoaded = false;
            // With controlsPrefsAsPreserved true, storeParams returns without writing anything.
            storeParams(false, true);
            finishActivityWithResult(15085);
        }

        void savePersistentState()
        {
            // Runs on each pause once preferences are loaded; because controlsPrefsAsPreserved is
            // true, storeParams writes nothing.
            if (prefsLoaded)
                storeParams(false, true);
        }

        /**
         * Binding for MaterialButtons that registers the view model as click listener on the first
         * lookup.
         */
        class MaterialButtonViewById extends ViewById<MaterialButton>
        {
            MaterialButtonViewById(int id)
            {
                super(id);
            }

            @Override
            public MaterialButton get(View view)
            {
                // Only the first call resolves the button and sets the listener; later calls
                // return the cached button whatever view is passed.
                if (object == null)
                    ((MaterialButton) (object = super.get(view))).setOnClickListener(NewGameV3ViewModel.this);
                return (MaterialButton) object;
            }
        }
    }

    /**
     * Root layout of the panel that animates its own size changes; go gives every animation the
     * same 300 ms duration.
     */
    public static class AnimatableLayout extends LinearLayout
    {
        static void go(ViewPropertyAnimator animator)
        {
            animator.setDuration(300).start();
        }

        public AnimatableLayout(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public AnimatableLayout(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            // Reacts only to a real change with a nonzero width and hardware acceleration, so the
            // first measurement and software rendering are not animated.
            if ((w != oldw || h != oldh) && w != 0 && isHardwareAccelerated())
            {
                ViewPropertyAnimator animator = null;

                if (h > oldh)
                {
                    // When height grows, the layout starts shifted down by the growth and slides
                    // back; from 400 to 600 it starts 200 px lower.
                    setTranslationY(h - oldh);
                    animator = animate().translationY(0);
                }

                if (oldw != w)
                {
                    // start from the old width ratio, clamped, and animate back to full scale
                    float elasticity = Math.min(1.25f, Math.max(0.8f, (float) oldw / w));
                    setScaleX(elasticity);
                    if (animator == null)
                        animator = animate();
                    animator.scaleX(1);
                }
                if (animator != null)
                    go(animator);
            }
        }

        /**
         * Runs a single action when an animation ends or is cancelled, so cleanup such as removing
         * a hidden group and resetting translation also happens when the animation is interrupted.
         */
        static class OnAnimationEndListener implements Animator.AnimatorListener
        {
            private final Runnable action;

            OnAnimationEndListener(Runnable action)
            {
                this.action = action;
            }

            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                action.run();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                action.run();
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        }
    }
}
