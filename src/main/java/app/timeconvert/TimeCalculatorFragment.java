/*
 * Runs a keypad calculator for time expressions. Key presses are filtered by insertToken and
 * insertOperator, each edit re-runs evaluate so resultView tracks the expression live, and equals
 * (evaluateAndStore) swaps the result into the input, shows the normalized expression above it and
 * writes a history row. Two InputEdit views alternate as activeInput so setInputText can animate
 * old text out and new text in, and every editing method works on whichever one is current. A
 * slide-up history panel, opened by a button or a vertical fling on the displays, lists saved rows
 * and offers paste, share and delete. onStart restores the input, result text and showingResult
 * flag from stateStore and onPause writes the same keys back.
 */
package app.timeconvert;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.BannerAds;
import app.ui.NumberFormatter;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.CalculatorButton;
import com.mirilor.mc.calculator.free.general.InputEdit;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class TimeCalculatorFragment extends Fragment implements TextWatcher {
    /**
     * True while the input holds a result produced by equals rather than typed text; it blocks a
     * second equals, makes afterTextChanged reformat the input, and is persisted under the
     * "result" key.
     */
    private boolean showingResult = false;
    /**
     * Mode read from the "time_logic" setting in onStart and passed to applyTimeLogic before every
     * evaluation.
     */
    private int timeLogic = 0;
    /**
     * Set from the formatter in onStart; insertToken compares key labels against it, and the
     * separator key is relabelled with it.
     */
    private String decimalSeparator;
	
	/**
	 * Always one of mainInput or secondaryInput, namely the visible one; setInputText flips it,
	 * and all editing and evaluation read it.
	 */
	private InputEdit activeInput;
	/**
	 * Shows the live result while typing, the evaluated expression after equals, and error
	 * messages from showError.
	 */
	private InputEdit resultView;	
	private InputEdit mainInput;
	private InputEdit secondaryInput;
    private ImageButton historyToggle;
	private LinearLayout historyLayout;
	private LinearLayout displayLayout;
	private ListView historyList;
	private GestureDetector gestureDetector;
	/**
	 * Set whenever text is inserted, deleted or pasted so the next afterTextChanged regroups the
	 * number; that method clears it after one pass.
	 */
	private boolean replaceInput = false;
	private CalculatorButton separatorButton;

	private AdView adView;
	
	private boolean soundEnabled = true;
	private boolean vibroEnabled = true;
	/**
	 * Field defaults here hold only until the first onStart, which overwrites sound, volume and
	 * vibration from settings.
	 */
	private float soundVolume = 0.4f;
	private SoundPool soundPool;
	private int keySoundId;
	private int deleteSoundId;
	private int okSoundId;
	private int invalidSoundId;
	private Vibrator vibrator;
	/**
	 * Rows currently bound to the history list; context-menu positions index into it, so it is
	 * replaced only in refreshHistory together with a new adapter.
	 */
	private ArrayList<HistoryEntry> historyEntries = new ArrayList<>();
	
	/**
	 * Theme number from settings; themes 10 and 11 give the memory row a sixth rather than a
	 * seventh of the keypad height.
	 */
	private int themeId = 1;
	/**
	 * Passed as the last argument of ExpressionEvaluator.evaluate for live and equals evaluations;
	 * evaluateForTime passes false instead.
	 */
	private boolean timeMinus;
	/**
	 * True in any orientation other than portrait; then the banner is created with the view and
	 * the square keypad sizing is skipped.
	 */
	private boolean isWide;
	private boolean hasTablet = false;
	/**
	 * settings holds app-wide preferences; stateStore is a private file that only keeps this
	 * screen's input, result and flag between sessions.
	 */
	private SharedPreferences settings;
	private SharedPreferences stateStore;
	
	private NumberFormatter formatter;
	
	/**
	 * Routes touches on the three displays to gestureDetector so vertical flings open and close
	 * the history panel.
	 */
	private View.OnTouchListener touchListener;
	
    /**
     * Sets up everything that does not need the view: preference stores, orientation flags, the
     * gesture detector and a SoundPool with four preloaded sounds. The pool lives until onDestroy
     * releases it, so it outlasts any single view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		stateStore = requireActivity().getSharedPreferences(
			getString(R.string.time_calc_save), Activity.MODE_PRIVATE);
		
		isWide = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
        hasTablet = getResources().getBoolean(R.bool.has_tablet);

		gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        // Created before onCreateView so the display views can be given this listener there.
        touchListener = (view, event) -> handleTouch(view, event);

		AudioAttributes.Builder attrs = new AudioAttributes.Builder();
		attrs.setUsage(AudioAttributes.USAGE_GAME);
		attrs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

		SoundPool.Builder builder = new SoundPool.Builder();
		builder.setAudioAttributes(attrs.build());
		// Only audio attributes are set, so the builder's default stream limit applies.
		soundPool = builder.build();

		// load works asynchronously and returns the id that play needs; a play before loading
		// completes produces no sound.
		keySoundId = soundPool.load(getActivity(), R.raw.key, 1);
		deleteSoundId = soundPool.load(getActivity(), R.raw.del, 1);
		okSoundId = soundPool.load(getActivity(), R.raw.ok, 1);
		invalidSoundId = soundPool.load(getActivity(), R.raw.invalid, 1);
		
		vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Inflates the layout, wires the three displays to the text and touch listeners, starts with
	 * mainInput active and binds the keypad. Two one-shot layout listeners run after the first
	 * measure: one moves the history panel down by its own height so it starts off screen, the
	 * other (portrait phones only) squares the keypad and sizes the memory row.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time_calculator, container, false);
				
		historyLayout = view.findViewById(R.id.layout_history);
		historyList = view.findViewById(R.id.history_list);

		Toolbar toolbarHistory = historyLayout.findViewById(R.id.toolbar_history);
		toolbarHistory.setTitle(R.string.history_label);
		toolbarHistory.setNavigationOnClickListener(v -> onNavigationClick(v));
		
		displayLayout = view.findViewById(R.id.time_display);
				
		resultView = view.findViewById(R.id.time_view);
		resultView.setOnTouchListener(touchListener);
				
		mainInput = view.findViewById(R.id.time_input);
		mainInput.addTextChangedListener(this);
		mainInput.setOnTouchListener(touchListener);
		
		secondaryInput = view.findViewById(R.id.time_input1);
		secondaryInput.addTextChangedListener(this);
		secondaryInput.setOnTouchListener(touchListener);
		
		activeInput = mainInput;
		
		ViewTreeObserver vto = historyLayout.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// Removed on first call so the offset is set once; later layout passes must
					// not undo the animated position.
					historyLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    historyLayout.setY(historyLayout.getHeight());
			}});
		}
	    bindButtons(view);
		
		// Portrait phones only; tablets and landscape keep the layout's own keypad size.
		if (!isWide && !hasTablet) {
			final LinearLayout memoryPanel = view.findViewById(R.id.memory_panel);

			final LinearLayout calcPanel = view.findViewById(R.id.calc_btn_panel);
			vto = calcPanel.getViewTreeObserver();
			if (vto.isAlive()) {
      			vto.addOnGlobalLayoutListener(
	  				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						calcPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																					 LinearLayout.LayoutParams.WRAP_CONTENT);

						// Uses the measured width for both sides, so a 1080 px wide panel is set
						// to 1080 × 1080.
						fp.width = calcPanel.getWidth();
						fp.height = fp.width;
						calcPanel.setLayoutParams(fp);
						
						// The memory row gets the panel's height as reported here divided by rows,
						// e.g. 1400 / 7 = 200 px, or 1400 / 6 = 233 px for themes 10 and 11.
						int rows = 7;
						if (themeId == 10 || themeId == 11) rows = 6;

						fp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																					 LinearLayout.LayoutParams.WRAP_CONTENT);

						fp.width = calcPanel.getWidth();
						fp.height = calcPanel.getHeight() / rows;
						memoryPanel.setLayoutParams(fp);
					}
				});
			}
		}
		// In portrait no banner is made here; showHistory creates one inside the history panel on
		// first open.
		if (isWide) {
		 	FrameLayout adLayout = view.findViewById(R.id.layout_admob);			
			adView = BannerAds.createBanner(getActivity(), adLayout);		
		}

		return view;
	}

	/**
	 * Attaches the shared click and feedback-touch listeners to every keypad key. Only the delete
	 * key also gets the long-click listener, and the separator key is kept in a field so onStart
	 * can relabel it.
	 */
	private void bindButtons(View view) {

		CalculatorButton button = view.findViewById(R.id.time_m);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_s);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_h);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_day);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_plus);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_minus);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_mult);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_div);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_1);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_2);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_3);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_4);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_5);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_6);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_7);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_8);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_9);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_0);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		separatorButton = view.findViewById(R.id.time_separator);
		separatorButton.setOnClickListener(buttonClickListener);
		separatorButton.setOnTouchListener(buttonTouchListener);
		
		button = view.findViewById(R.id.time_equal);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_clear);
		button.setOnClickListener(buttonClickListener);
		button.setOnLongClickListener(longClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_ac);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_percent);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

		button = view.findViewById(R.id.time_convert);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);

        // showHistory later sets a new click listener on the menu_history view inside the history
        // panel, which then opens the history menu instead.
        view.findViewById(R.id.menu_history).setOnClickListener(v -> onMenuHistoryClick(v));
	}
	
	/**
	 * Dispatches a key press. Equals and convert return early; every other key edits the input and
	 * then re-runs evaluate so resultView follows the expression.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View view) {
        	boolean accepted = false;
        	// Each handler returns a boolean. playInvalidSound, which plays the invalid-key sound,
        	// runs only when the handler returned false.
        	switch (view.getId()) {
	        	case R.id.time_equal:
	        		if (!evaluateAndStore()) playInvalidSound();				
					return; 
				case R.id.time_clear:
	        		accepted = deleteBackward();
	        		break;
				case R.id.time_ac:
	        		accepted = clearAll();
	        		break;
				case R.id.time_s:
	        		accepted = insertToken("s");
	        		break;
				case R.id.time_m:
                    accepted = insertToken("m");
                    break;
				case R.id.time_h:
                    accepted = insertToken("h");
                    break;
				case R.id.time_day:
                    accepted = insertToken("d");
                    break;
				case R.id.time_convert:
					Bundle args = new Bundle();
                    // Convert passes the shown result if there is one, otherwise the typed
                    // expression, through evaluateForTime. An empty evaluation becomes "" when the
                    // input is empty and null when text exists but could not be evaluated, giving
                    // the next screen a distinct value for each case.
                    InputEdit inputView = showingResult ? resultView : activeInput;
                    String expression = evaluateForTime(inputView.getText().toString());
                    if (expression.equals("")) {
                        if (activeInput.getText().length() == 0)
                            args.putString("expr", ""); else
                                args.putString("expr", null);
                    } else args.putString("expr", expression);
					// Replaces this fragment in the container, which runs onPause here and saves
					// the current state.
					Fragment fragment = new TimeConvertFragment();
					FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
					fragment.setArguments(args);
					transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
					transaction.replace(R.id.calculator_fragment, fragment);
					transaction.commit();
	        		return;

	    		default:
    				// Digits, separator, percent and the four operator keys arrive here; the key's
    				// label is the token, so insertToken's operator check depends on the label
    				// text.
    				TextView input = (CalculatorButton) view;
    				String text = input.getText().toString();
	    			accepted = insertToken(text); 
    	    		break;
    		}

			// evaluate reports its own errors through showError; anything else it throws is
			// dropped so the key press still finishes.
			try {
				evaluate();
			} catch (Exception ex) {

			}

    		if (!accepted) playInvalidSound();		
		}
    };
    
	/**
	 * Gives feedback only: a sound on release and a 50 ms vibration on press. Returning false
	 * leaves the event to the click and long-click listeners.
	 */
	private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_UP) {
				if (soundEnabled) {
					if (v.getId() == R.id.time_clear || v.getId() == R.id.time_ac) {
						// Delete and AC share one sound, equals has its own, and every other key
						// uses the key sound, all played at rate 1.5.
						soundPool.play(deleteSoundId, soundVolume, soundVolume, 0, 0, 1.5f);
					} else
						if (v.getId() == R.id.time_equal) 
							soundPool.play(okSoundId, soundVolume, soundVolume, 0, 0, 1.5f); else
							soundPool.play(keySoundId, soundVolume, soundVolume, 0, 0, 1.5f);
				}
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if (vibroEnabled) {
					// API 26 and later take a VibrationEffect; older versions use the plain
					// milliseconds overload.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      					vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
    				} else vibrator.vibrate(50);
				}
			}
			return false;
		}
	};
	
	// Consumes long presses on the delete key.
	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Returning true marks the long press handled, so releasing the key does not also fire
			// a click.
			return true;
		}
	};
	
	/**
	 * Toggles the panel from the display's history button.
	 */
	private void onMenuHistoryClick(View view) {
	    if (!isHistoryOpen()) showHistory(); else hideHistory();
	}
	
	private void showHistoryMenu(View view) {
		PopupMenu historyMenu = new PopupMenu(requireActivity(), view);
        Menu menu = historyMenu.getMenu();
        MenuInflater inflater = historyMenu.getMenuInflater();
        inflater.inflate(R.menu.history_menu, menu);
		historyMenu.setOnMenuItemClickListener(item -> onClearHistoryMenu(item));
		historyMenu.show();
	}
	
	/**
	 * The id -1 tells onHistoryDeleteConfirmed to delete every row rather than one.
	 */
	private boolean onClearHistoryMenu(MenuItem item) {
		confirmDelete(-1, getResources().getString(R.string.calculator_clear_history));
		return true;
	}
	
	/**
	 * Asks before deleting; id -1 clears all rows and closes the panel, any other id deletes that
	 * row only. The negative button just closes the dialog.
	 */
	private void confirmDelete(long id, String message) {
		AlertDialog.Builder dialogDelete = new AlertDialog.Builder(getActivity());
		dialogDelete.setMessage(message);
        dialogDelete.setPositiveButton(R.string.calc_ok, (di, i) -> onHistoryDeleteConfirmed(id, di, i));
        dialogDelete.setNegativeButton(R.string.calc_no, (di, i) -> onDialogCancel(di, i));

		dialogDelete.create().show();
	}
	
	private void highlightInput() {
		ExpressionEvaluator2.highlightOperators(activeInput);
	}
	
	private void highlightResult() {
		ExpressionEvaluator2.highlightOperators(resultView);
	}
	
	/**
	 * Rejects the key when the cursor sits at position 0, e.g. on an empty input; otherwise
	 * empties both displays.
	 */
	private boolean clearAll() { 
		if(activeInput.getSelectionStart() == 0) return false;
		
		activeInput.setText("");
		resultView.setText("");

		return true;
	}

	private void playInvalidSound() {
		if (soundEnabled) soundPool.play(invalidSoundId, soundVolume / 2, soundVolume / 2, 0, 0, 1.5f);
	}
	
	/**
	 * Validates one key against the character before the cursor and inserts it, replacing any
	 * selection. Operators go to insertOperator. Returns false, leaving the text unchanged, for a
	 * digit or separator that isTruncated rejects, a unit or % at the start, a unit when
	 * lastTermHasUnit holds or isTimeExpression fails on text already containing a unit, a unit
	 * not after a digit or separator, % not after one or when hasPercent holds, and anything after
	 * % unless isOperator(text) holds.
	 */
	private boolean insertToken(String token) {
		String text = activeInput.getText().toString();

	  	int start = activeInput.getSelectionStart();
	  	int end = activeInput.getSelectionEnd();
		
		if (ExpressionEvaluator2.isOperator(token)) {
			return insertOperator(token);
		} 

		// The local separator is swapped for "." before asking the formatter, so the check sees
		// the number in its plain form.
		if ((Character.isDigit(token.charAt(0)) || token.equals(decimalSeparator))
			&& formatter.isTruncated(text, token.replace(decimalSeparator, "."))) return false; 
		
		if(start == 0) {
			if (ExpressionEvaluator2.isTimeUnit(token) || token.equals("%")) return false;			
		} else {
			String ch = activeInput.getText().toString().substring(start - 1, start); 

			if (ExpressionEvaluator2.isTimeUnit(token)) {
				if (ExpressionEvaluator2.containsTimeUnit(text)) {
					if (ExpressionEvaluator2.lastTermHasUnit(text)) return false; 

					if (!ExpressionEvaluator2.isTimeExpression(text)) return false; 
				}
			}	
			
			// A digit typed right after a unit starts the next term, so a space goes in first:
			// "1h" followed by 3 becomes "1h 3". This path returns without touching replaceInput
			// or resultView.
			if ((Character.isDigit(token.charAt(0)) || token.equals(decimalSeparator)) &&
				ExpressionEvaluator2.isTimeUnit(ch)) {
				token = " ".concat(token);
				activeInput.getText().replace(start, end, token, 0, token.length());
				return true;
			}			

			if (ExpressionEvaluator2.isTimeUnit(token) &&
				!Character.isDigit(ch.charAt(0)) &&
				!ch.equals(decimalSeparator)) return false;
				
			if (token.equals("%")) {
				if (!Character.isDigit(ch.charAt(0)) && !ch.equals(decimalSeparator)) return false;
				if (ExpressionEvaluator2.hasPercent(text)) return false; 
			}

			if (ch.equals("%")) {
				if (!ExpressionEvaluator2.isOperator(text))
					return false;
			}
		}
		// replaceInput lets afterTextChanged regroup the new number; clearing resultView and
		// showingResult marks the text as fresh input rather than a result.
		replaceInput = true;

  		activeInput.getText().replace(start, end, token, 0, token.length());
		resultView.setText("");

		showingResult = false;

		return true;		
	}

	/**
	 * Inserts an operator at the cursor, replacing any selection. An empty input refuses it.
	 * Within a time expression where endsWithPlainNumber holds, it is refused unless the character
	 * before the cursor is %, a unit or an operator.
	 */
	private boolean insertOperator(String token) {
		String text = activeInput.getText().toString();
	  	int start = activeInput.getSelectionStart();
	  	int end = activeInput.getSelectionEnd();
		
		if(start == 0 && activeInput.length() == 0) {
			if (ExpressionEvaluator2.isOperator(token)) return false;
		} else {
			String ch = activeInput.getText().toString().substring(start - 1, start); 

			if (ExpressionEvaluator2.isTimeExpression(text) &&
				ExpressionEvaluator2.endsWithPlainNumber(text) &&
				!ch.equals("%") &&
				!ExpressionEvaluator2.isTimeUnit(ch) &&
				!ExpressionEvaluator2.isOperator(ch)) return false;
				
			// An operator right before the cursor is replaced rather than doubled, so "2+"
			// followed by × becomes "2×"; start and end shift left by one to match the deletion.
			if (ExpressionEvaluator2.isOperator(ch)) {
				activeInput.getText().delete(start - 1, start);
				start--; end--;
			}
		}

		activeInput.getText().replace(start, end, token, 0, token.length());

		return true;		
	}

    private void onNavigationClick(View view) {
	    hideHistory();
	}

    /**
     * A Y of 0 means maximizeHistory has moved the panel over the display, so a tap shrinks it;
     * otherwise the tap expands it.
     */
    private void onHistoryTopClick(View view) {
        if (historyLayout.getY() == 0) minimizeHistory(); else maximizeHistory();
	}

	/**
	 * Loads the tapped row's expression into the input without animation; the row id is used as
	 * the list index. replaceInput lets afterTextChanged regroup the text.
	 */
	private void onHistoryItemClick(AdapterView parent, View view, int position, long id) {
		int selected = (int) id;
		HistoryEntry entry = historyEntries.get(selected);
		String text = entry.getExpression();
		resultView.setText("");
		replaceInput = true;
		setInputText(text, false); 
		showingResult = false;
		hideHistory();
	}

    /**
     * Slides the panel up until its top sits under the display, then shrinks its height to the
     * space left below the display. In portrait the banner inside the panel is created on first
     * open; when one already exists it is resumed.
     */
    private void showHistory() {
			if (adView != null) adView.resume();
			else adView = BannerAds.createBannerWithSize(getActivity(),
								(FrameLayout) historyLayout.findViewById(R.id.history_admob),
								createAdSize());

            // Animates translationY to the display's height, so the panel's top lines up with the
            // display's bottom edge.
            animateHistoryHeight(displayLayout.getHeight());

            historyOpen = true;
            refreshHistory();

            // Uses the heights as currently laid out, e.g. a 1800 px panel under a 600 px display
            // becomes 1200 px tall.
            int height = historyLayout.getHeight() - displayLayout.getHeight();
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);

            historyLayout.setLayoutParams(fp);
            // hideHistory, maximizeHistory and minimizeHistory all set this button's image, so
            // they rely on showHistory having assigned it first.
            historyToggle = historyLayout.findViewById(R.id.history_top);
            historyToggle.setOnClickListener(view -> onHistoryTopClick(view));

		    ImageButton menuHistory = historyLayout.findViewById(R.id.menu_history);
		    menuHistory.setVisibility(historyEntries.size() == 0 ? View.GONE : View.VISIBLE);
		    menuHistory.setOnClickListener(view -> showHistoryMenu(view));
	}

    /**
     * Restores full height, then slides the panel down by the fragment view's full height so it
     * leaves the screen.
     */
    private void hideHistory() {
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        historyLayout.setLayoutParams(fp);

        animateHistoryHeight(getView().getHeight());

        historyOpen = false;

		historyToggle.setImageResource(R.drawable.history_up);
	}

    /**
     * Restores full height and slides the panel to offset 0 so it covers the display too.
     */
    private void maximizeHistory() {
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        historyLayout.setLayoutParams(fp);
        animateHistoryHeight(0);

		historyToggle.setImageResource(R.drawable.history_down);
	}

    /**
     * Slides the panel back under the display, then shrinks its height once the move is done.
     */
    private void minimizeHistory() {
        animateHistoryHeight(displayLayout.getHeight());

		historyToggle.setImageResource(R.drawable.history_up);

        // The 400 ms delay equals animateHistoryHeight's duration, so the resize happens after the
        // slide settles; the Handler uses the calling thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(() -> adjustHistoryHeight(), 400);
	}

    /**
     * Same subtraction as in showHistory: panel height minus display height, e.g. 1800 − 600 =
     * 1200 px.
     */
    private void adjustHistoryHeight() {
        int height = historyLayout.getHeight() - displayLayout.getHeight();
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        historyLayout.setLayoutParams(fp);
    }

    /**
     * Opens a store, reads every row and closes it before returning, so no store stays open
     * between calls.
     */
    private ArrayList<HistoryEntry> loadHistory() {
		HistoryStore store = new HistoryStore(getActivity());
		ArrayList<HistoryEntry> entries = store.getAll();

		store.close();
		
		return entries;
	}

	/**
	 * Reloads rows from storage and rebuilds the adapter, showing the "not found" text and hiding
	 * the menu button when there are none. It also registers the list for the context menu and
	 * rebinds row taps.
	 */
	private void refreshHistory() {
		historyEntries.clear();
		historyEntries = loadHistory();

		TextView historyNotFound = historyLayout.findViewById(R.id.history_text);
		ImageButton menuHistory = historyLayout.findViewById(R.id.menu_history);
		
		if (historyEntries.isEmpty()) {
			menuHistory.setVisibility(View.GONE);
			historyNotFound.setVisibility(View.VISIBLE);
		} else {
			menuHistory.setVisibility(View.VISIBLE);
			historyNotFound.setVisibility(View.GONE);			
		}
		
		HistoryAdapter adapter = new HistoryAdapter(getActivity(),
													R.layout.history_row,
													historyEntries,											
													formatter);
		historyList.setAdapter(adapter);
		registerForContextMenu(historyList);
		
        historyList.setOnItemClickListener((parent, view, position, id) -> onHistoryItemClick(parent, view, position, id));
	}

	/**
	 * Animates translationY from its current value to the given offset over 400 ms; the panel's
	 * layout height is left unchanged.
	 */
	private void animateHistoryHeight(int height) {
		ObjectAnimator animation = ObjectAnimator.ofFloat(historyLayout, "translationY", height);
		animation.setDuration(400);
		animation.start();
	}
	
	/**
	 * Handles the history row context menu. Paste-expression loads the expression and clears the
	 * result; paste-result puts the result in the input and the expression in resultView with
	 * showingResult set, so equals is refused until the next edit. Share and delete return early
	 * and leave the panel open; both paste actions close it.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
        HistoryEntry entry = historyEntries.get(info.position);
        if (item.getItemId() == R.id.paste_expression) {
            resultView.setText("");
            replaceInput = true;
			setInputText(formatter.localizeNumbers(entry.getExpression(), false), false);
            showingResult = false;
        } else if (item.getItemId() == R.id.paste_result) {
            replaceInput = true;
			setInputText(formatter.localizeNumbers(entry.getResult(), false), false);
			resultView.setText(formatter.localizeNumbers(entry.getExpression(), false));
			highlightResult();
            showingResult = true;
        } else if (item.getItemId() == R.id.send_result) {
			String text = formatter.localizeNumbers(entry.getExpression(), false);
			// Shared text takes the form "expression = result", both localized.
			text = text.concat(" = "); 
			text = text.concat(formatter.localizeNumbers(entry.getResult(), false));
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.history_share_via)));

            return true;
        } else if (item.getItemId() == R.id.delete_item) {
			confirmDelete(entry.getId(), getResources().getString(R.string.history_delete));        	
            return true;
        }

	    hideHistory();

        return true;
    }

	/**
	 * Used for the "no" button; nothing is deleted.
	 */
	private static void onDialogCancel(DialogInterface dialog, int which) {
		dialog.cancel();
		dialog.dismiss();	
	}

	/**
	 * Clearing all rows also closes the now empty panel; deleting one row leaves it open and
	 * refreshHistory redraws the list.
	 */
	private void onHistoryDeleteConfirmed(long id, DialogInterface dialog, int which) {
		if (id == -1) {
			clearHistory();
	    	hideHistory();
		} else deleteHistoryEntry(id);
		dialog.dismiss();
		dialog.cancel();
	}
	
    /**
     * The history list is registered for this menu in refreshHistory.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = requireActivity().getMenuInflater();
        inflater.inflate(R.menu.time_context_menu, menu);
        menu.setHeaderTitle(getResources().getString(R.string.menu_action));
    }

	/**
	 * Returns whatever the gesture detector reports, so the displays' own touch handling still
	 * gets events it does not consume.
	 */
	private boolean handleTouch(View view, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

    public boolean isHistoryOpen() {
		return historyOpen;
	}

	/**
	 * Reloads settings every time the fragment becomes visible, so changes made elsewhere apply on
	 * return. formatter must exist before the saved text is restored, because setInputText
	 * triggers afterTextChanged, which uses it, and the separator key is relabelled from it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		themeId = settings.getInt("themes", 1);
		
	 	// Makes the displays display-only, so text changes come only from the keypad.
	 	disableEditing();

		int num_format = settings.getInt("num_format", 0);
	 	int dec_places = settings.getInt("dec_places", 0);	
	  	formatter = new NumberFormatter(num_format, dec_places);
		decimalSeparator = formatter.getDecimalSeparator();
		separatorButton.setText(decimalSeparator);

		timeLogic = settings.getInt("time_logic", 1);
		
		// Restored before the input text so afterTextChanged reformats a saved result as well.
		showingResult = stateStore.getBoolean("result", false);

		try {
			// onPause stores the text without grouping; localizeNumbers puts the local format
			// back. Any failure shows an error in resultView.
			String expression = stateStore.getString("input", "");
			setInputText(formatter.localizeNumbers(expression, false), false);
			highlightInput();

			expression = stateStore.getString("expr_view", "");
			String result = formatter.localizeNumbers(expression, false);

			resultView.setText(result);
			highlightResult();																
		} catch (RuntimeException ex) {
			showError(errorMessage(ex.getMessage()));
		}

		// Here missing keys mean sound and vibration off, unlike the field defaults.
		soundEnabled = settings.getBoolean("sound", false);
		soundVolume = settings.getFloat("sound_val", 0.4f);
  		vibroEnabled = settings.getBoolean("vibro", false);
		timeMinus = settings.getBoolean("time_minus", false);
	}

	/**
	 * Swaps which input is visible, optionally animating the old one out and the new one in, and
	 * writes the text into the newly active one with the cursor at the end. Each call flips
	 * activeInput, so callers must read activeInput afterward rather than a fixed field.
	 */
	private void setInputText(String text, boolean animate) {
		if (activeInput.equals(mainInput)) {
			if (animate) mainInput.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.text_hide));
			mainInput.setVisibility(View.GONE);
			if (animate) {
				secondaryInput.startAnimation(AnimationUtils.loadAnimation(getActivity(),							
																R.anim.text_bottom_top));
			}
			secondaryInput.setVisibility(View.VISIBLE);			
			activeInput = secondaryInput;
		} else {
			if (animate) secondaryInput.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.text_hide));
			secondaryInput.setVisibility(View.GONE);
			if (animate) {
				mainInput.startAnimation(AnimationUtils.loadAnimation(getActivity(), 							 
															R.anim.text_bottom_top));
			}
			mainInput.setVisibility(View.VISIBLE);
			activeInput = mainInput;
		}

		// Each ASCII hyphen becomes U+2212, so "-2h" is shown as "−2h". setText fires
		// afterTextChanged, since both inputs have this fragment as watcher.
		activeInput.setText(text.replace("-", "\u2212"));	
		activeInput.setSelection(activeInput.length());
		activeInput.requestFocus();
	}
	
	/**
	 * No soft keyboard (TYPE_NULL), no focus, no cursor and no long-press menu on any display.
	 * Null checks let the method run whenever the views are not yet inflated.
	 */
	private void disableEditing() {
		if (mainInput != null) {
			mainInput.setFocusable(false);
			mainInput.setFocusableInTouchMode(false);	
			mainInput.setInputType(InputType.TYPE_NULL);
			mainInput.setClickable(false);
			mainInput.setSingleLine(true);
			mainInput.setLongClickable(false);
			mainInput.setCursorVisible(false);	
			mainInput.setMinTextSize(getResources().getInteger(R.integer.input_expression_text_min_size));
		}

		if (secondaryInput != null) {
			secondaryInput.setFocusable(false);
			secondaryInput.setFocusableInTouchMode(false);	
			secondaryInput.setInputType(InputType.TYPE_NULL);
			secondaryInput.setClickable(false);
			secondaryInput.setSingleLine(true);
			secondaryInput.setLongClickable(false);
			secondaryInput.setCursorVisible(false);	
			secondaryInput.setMinTextSize(getResources().getInteger(R.integer.input_expression_text_min_size));
        }

		if (resultView != null) {
			resultView.setFocusable(false);
			resultView.setFocusableInTouchMode(false);	
			resultView.setInputType(InputType.TYPE_NULL);
			resultView.setClickable(false);
			resultView.setLongClickable(false);
			resultView.setCursorVisible(false);	
		}
	}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	/**
	 * Regroups the active input after a keypad edit, or whenever a result is shown. The watcher is
	 * detached during the rewrite so this setText does not re-enter the method, and replaceInput
	 * is cleared so each edit is handled once. It reads activeInput, not the passed Editable.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (activeInput.getText().toString().length() == 0) return;

		if ((replaceInput && formatter.isEditableNumber(activeInput.getText().toString())) ||
			showingResult) {
			activeInput.removeTextChangedListener(this);
			try {
				String text = formatter.localizeNumbers(activeInput.getText().toString(), true);
				
				activeInput.setText(text);
				highlightInput();
			} catch (RuntimeException ex) {
				showError(errorMessage(ex.getMessage()));
			} 			
			activeInput.setSelection(activeInput.length());			
			activeInput.addTextChangedListener(this);
			replaceInput = false;			
		}
	}

	/**
	 * Converts the screen width to dp for the adaptive banner, e.g. 1080 px at density 2.75 gives
	 * 392 dp.
	 */
	private AdSize createAdSize() {
	    Display display = requireActivity().getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);

	    float widthPixels = outMetrics.widthPixels;
	    float density = outMetrics.density;

	    int adWidth = (int) (widthPixels / density);

	    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireActivity(), adWidth);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
	}

	/**
	 * Saves input and result text without grouping so onStart can re-localize them under a format
	 * that may have changed in the meantime, together with the showingResult flag.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("start_calculator", 3);		
		editor.apply();
		
		SharedPreferences.Editor stateEditor = stateStore.edit();

		stateEditor.putString("input", formatter.stripGrouping(activeInput.getText().toString()));

		stateEditor.putString("expr_view", formatter.stripGrouping(resultView.getText().toString()));

		stateEditor.putBoolean("result", showingResult);
		stateEditor.apply();
		if (adView != null) adView.pause();
	}

	/**
	 * Releases the ad view and the sound pool; no sound can play after this.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		soundPool.release();
		super.onDestroy();
	}

	private void showError(String message) {
		resultView.setText(message);
		playInvalidSound();		
	}

	/**
	 * Exception messages serve as codes for localized texts. A null message becomes "-1" and, like
	 * any unlisted code such as "error" from the catch-all handlers, yields the generic error
	 * text.
	 */
	private String errorMessage(String text) {		
		if (text == null) text = "-1";
		switch (text) {
			case "0" : return getResources().getString(R.string.error_expression);
			case "1" : return getResources().getString(R.string.error_zero);
			case "5" : return "\u221e";
			case "90" : return getResources().getString(R.string.error_nan);
			case "100" : return getResources().getString(R.string.error_infinity);
			case "101" : return getResources().getString(R.string.error_minus_infinity);
			case "negative" : return getResources().getString(R.string.error_time_negative);
			default :
				return getResources().getString(R.string.error);

		}
	}

	/**
	 * Evaluates text for the convert screen and returns "" for empty text, a leading ASCII minus,
	 * incomplete text, text that isTimeExpression rejects, or any exception. timeMinus is not
	 * applied here; false is passed instead.
	 */
	private String evaluateForTime(String expression) {
		if (expression.length() == 0) return "";
		if (expression.charAt(0) == '-') return "";
		if (ExpressionEvaluator2.isIncomplete(expression.trim())) return "";

        if (!ExpressionEvaluator2.isTimeExpression(expression.trim())) return "";

        try {
			return ExpressionEvaluator.evaluate(ExpressionEvaluator2.applyTimeLogic(formatter.stripGrouping(expression.trim()), timeLogic),
											   ExpressionEvaluator2.isTimeExpression(expression.trim()), 
                                               formatter,			 
											   false);			
		} catch (Exception ex) {
			return "";
        }
	}

	/**
	 * Removes the character before the cursor, or two when they belong together: a space two back
	 * removes the space and the digit after it ("1h 3" becomes "1h"), undoing insertToken's
	 * automatic space, and "ms" is removed as one unit ("5ms" becomes "5").
	 */
	private boolean deleteBackward() {
		int start = activeInput.getSelectionStart();
		if(start == 0) return false;

		replaceInput = true;
		showingResult = false;

		if (start > 1) {
			if (activeInput.getText().toString().
					substring(start - 2, start - 1).
						equals(" ")) {
				activeInput.getText().delete(start - 2, start);
				return true;
			} else {
				String ch1 = activeInput.getText().toString().substring(start - 2, start - 1);
				String ch2 = activeInput.getText().toString().substring(start - 1, start); 
				if (ch1.equals("m") && ch2.equals("s")) {
					activeInput.getText().delete(start - 2, start);
					return true;
				} 
			}
		}

		// Only this single-character path clears resultView; the click handler re-runs evaluate
		// afterwards either way.
		activeInput.getText().delete(start - 1, start);
		resultView.setText("");
		return true;
	}

	/**
	 * Live evaluation after each key. Empty or incomplete input is skipped, so resultView keeps
	 * its last text. Errors go to resultView through showError, which also plays the invalid
	 * sound.
	 */
	private void evaluate() {
		if (activeInput.getText().toString().length() == 0) return;

		if (ExpressionEvaluator2.isIncomplete(activeInput.getText().toString())) return;

		String text = activeInput.getText().toString().trim();
		String expression;
		
		try {
			expression = ExpressionEvaluator.evaluate(ExpressionEvaluator2.applyTimeLogic(formatter.stripGrouping(text), timeLogic),
										  		 	  ExpressionEvaluator2.isTimeExpression(text),
                                                      formatter,
										  		      timeMinus);   				
		} catch (RuntimeException ex) {
			showError(errorMessage(ex.getMessage()));
			return;
		} catch (Exception ex) {
			showError(errorMessage("error"));
			return;
        }

		replaceInput = true;

		// Drops a minus right after a unit letter, e.g. "1d -3h" becomes "1d 3h".
		expression = expression.replace("d -", "d ");
		expression = expression.replace("h -", "h ");
		expression = expression.replace("m -", "m ");

    	resultView.setText(formatter.localizeNumbers(expression, true));

		highlightResult();
	}

	/**
	 * Handles equals. Returns false, so the caller plays the invalid sound, when a result is
	 * already shown or the input is empty or incomplete. An evaluation error returns true because
	 * showError already played that sound. On success the result moves into the input, the
	 * normalized expression into resultView, and a history row is saved.
	 */
	private boolean evaluateAndStore() {		
		if (showingResult) return false;

		if (activeInput.getText().toString().length() == 0) return false;

		if (ExpressionEvaluator2.isIncomplete(activeInput.getText().toString())) return false;

		String text = activeInput.getText().toString().trim();
		String expression;
		
		try {
			expression = ExpressionEvaluator.evaluate(ExpressionEvaluator2.applyTimeLogic(formatter.stripGrouping(text), timeLogic),
										  		 	  ExpressionEvaluator2.isTimeExpression(text),
                                                      formatter,
										  		      timeMinus);   				
		} catch (RuntimeException ex) {
			showError(errorMessage(ex.getMessage()));
			return true;
		} catch (Exception ex) {
			showError(errorMessage("error"));
			return true;
        }

		replaceInput = true;

		expression = expression.replace("d -", "d ");
		expression = expression.replace("h -", "h ");
		expression = expression.replace("m -", "m ");
				
		// Flips activeInput, and afterTextChanged runs while showingResult is still false, so
		// reformatting here depends on replaceInput and isEditableNumber.
		setInputText(expression, true);

    	resultView.setText(ExpressionEvaluator2.normalizeExpression(text));

		highlightResult();

		showingResult = true;

		// Runs after setInputText, so the result saved is the input as afterTextChanged left it,
		// with grouping removed.
		saveHistoryEntry(formatter.stripGrouping(ExpressionEvaluator2.normalizeExpression(text)),
                         formatter.stripGrouping(activeInput.getText().toString()));

        return true;
	}

	/**
	 * Each store operation opens and closes its own store, then refreshHistory re-reads the rows
	 * so the list matches storage.
	 */
	private void clearHistory() {
		HistoryStore store = new HistoryStore(getActivity());
		store.deleteAll();

		store.close();
		
		refreshHistory();
	}

	private void deleteHistoryEntry(long id) {
		HistoryStore store = new HistoryStore(getActivity());
		store.delete(id);

		store.close();
		
		refreshHistory();
	}
	
	/**
	 * The id comes from store.nextId, and the date is today in the default locale's medium date
	 * format.
	 */
	private void saveHistoryEntry(String expressionText, String resultText) {
		HistoryStore store = new HistoryStore(getActivity());
		String date;
		
		long id = store.nextId();
		
		date = DateFormat.getDateInstance().format(Calendar.getInstance().getTime());

		store.insert(new HistoryEntry(id,
								 expressionText,
								 resultText, 
								 date));
		
		store.close();
	}	

	/**
	 * onDown returns false, so the displays' own touch handling still receives the press. onFling
	 * opens the panel on an upward swipe, or maximizes it when already open, and closes it on a
	 * downward swipe; an exception during a fling is dropped and reported as unhandled.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			try {
				if (isSwipeUp(e1, e2, vy)) {
					if (!historyOpen) showHistory(); else maximizeHistory();
				} else {
					if (isSwipeDown(e1, e2, vy) && historyOpen) hideHistory();
				}
				return true;
			} catch (Exception ex) {
				
			}
			return false;
			}
	}

    /**
     * Public entry to close the panel; it relies on showHistory having run, as hideHistory does.
     */
    public void collapseHistoryPanel() {
        hideHistory();
    }
	
	/**
	 * An upward swipe moves more than 10 px up at a vertical speed above 300 px/s with less than
	 * 100 px sideways drift, e.g. from (200, 900) to (240, 700) at 800 px/s. Both X tests are
	 * strict, so a fling that ends at exactly the same X does not count.
	 */
	private boolean isSwipeUp(MotionEvent e1, MotionEvent e2, float vy) {
		if (e1.getY() - e2.getY() > 10 && Math.abs(vy) > 300) {
			if (e2.getX() > e1.getX() && e2.getX() - e1.getX() < 100) return true;
			if (e1.getX() > e2.getX() && e1.getX() - e2.getX() < 100) return true;
		}
		return false;
	}
	
	/**
	 * Mirror of isSwipeUp for downward motion, with the same speed and drift limits.
	 */
	private boolean isSwipeDown(MotionEvent e1, MotionEvent e2, float vy) {
		if (e2.getY() - e1.getY() > 10 && Math.abs(vy) > 300) {
			if (e2.getX() > e1.getX() && e2.getX() - e1.getX() < 100) return true;
			if (e1.getX() > e2.getX() && e1.getX() - e2.getX() < 100) return true;		
		}
		return false;
	}

	/**
	 * Changed only by showHistory and hideHistory; maximizing or minimizing keeps it true.
	 */
	private boolean historyOpen = false;
}
