/*
 * Provides an in-app numeric keypad that types into MyEdit fields in place of the system soft
 * keyboard. Every key shares one touch listener. It tracks the finger across the keypad, draws the
 * pressed colour, forwards DOWN and CANCEL events to the key under it, and on release clicks that
 * key, stops backspace repeat and plays a sound. Clicks then either insert the key's text at the
 * target field's selection or run an action: move to the next or previous field by numeric tag,
 * hide the keypad, or delete. The target field is set by the touch and focus listeners that this
 * class exposes, and layoutRes must be set before onCreateView runs.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.MyEdit;
import com.mirilor.mc.calculator.free.percent.keyboard.KeyboardLayout;

@SuppressLint("ClickableViewAccessibility")
public class KeypadFragment extends Fragment {
    protected Button pointButton;
    protected int layoutRes;
    private RelativeLayout rootLayout;
    private ImageButton deleteButton;
    /**
     * Writes the key's label over the target's current selection, so a selected range is replaced
     * and an empty selection inserts at the cursor. For example, "12345" with 2 to 4 selected and
     * key 9 becomes "1295". Nothing happens while no field is targeted.
     */
    private final View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!edited) {
                edited = true;
            }
            final Button key = (Button) v;
            if (targetEdit == null)
                return;
            int start = targetEdit.getSelectionStart();
            int end = targetEdit.getSelectionEnd();
            targetEdit.getText().replace(start, end, key.getText(), 0, key.length());
        }
    };
    /**
     * Static, so every instance shares it. It is the tag distance being tried by next and
     * previous; it grows by one for each skipped field and is put back to 1 once a move ends.
     */
    private static int navStep = 1;
    /**
     * Handles the ImageButton keys. Done hides the keypad even when no field is targeted, while
     * next, previous and delete need a target.
     */
    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!edited) {
                edited = true;
            }
            final ImageButton key = (ImageButton) v;
            if (key.getId() == R.id.button_done) {
                hideKeyboard();
                return;
            }
            // Like the digit keys, the other keys do nothing while no field is targeted.
            if (targetEdit == null)
                return;
            // Reads the target's tag as an integer, so each field reached this way needs a numeric
            // string tag. Tags are tried upward until focusFieldWithTag accepts one. For example,
            // from tag 3 with tag 4 disabled, tag 5 is tried and focused.
            if (key.getId() == R.id.button_next) {
                while (true) {
                    int i = Integer.parseInt(targetEdit.getTag().toString());
                    if (focusFieldWithTag(i + navStep)) {
                        break;
                    }
                    navStep++;
                }
                navStep = 1;
            } else if (key.getId() == R.id.button_prew) {
                while (true) {
                    int i = Integer.parseInt(targetEdit.getTag().toString());
                    if (focusFieldWithTag(i - navStep)) {
                        break;
                    }
                    navStep++;
                }
                navStep = 1;
            }
            // Removes only the character just before the selection start. At the very start of the
            // text, the invalid sound plays instead.
            if (key.getId() == R.id.button_del) {
                int start = targetEdit.getSelectionStart();
                if (start != 0) {
                    targetEdit.getText().delete(start - 1, start);
                } else {
                    playInvalidSound();
                }
            }
        }

    };

    /**
     * Returns false when a field with this tag exists but is disabled or INVISIBLE, which makes
     * the caller try the next tag. Returns true without moving focus when no view carries the tag,
     * so the walk stops at the end of the tag range. Otherwise the view's id is looked up again in
     * the activity as a MyEdit, whose cursor goes to the end of its text before it takes focus.
     */
    private boolean focusFieldWithTag(int tag) {
        View field = rootLayout.findViewWithTag(String.valueOf(tag));//layout is your base View containing tagged field among other layouts/fields
        if (field != null && !field.isEnabled() || field != null && field.getVisibility() == View.INVISIBLE)
            return false;
        if (field == null) {
            return true;
        }
        MyEdit next = requireActivity().findViewById(field.getId());
        next.setSelection(next.getText().length());
        next.requestFocus();

        return true;

    }

    /**
     * Each touch makes the field the target, turns off the system soft keyboard for it and gives
     * it a click listener that reopens the keypad. Returning false lets the field still handle the
     * touch itself, such as placing the cursor.
     */
    protected View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (!edited) {
                edited = true;
            }
            view.requestFocus();
            targetEdit = (MyEdit) view;
            targetEdit.setShowSoftInputOnFocus(false);
            view.setOnClickListener(showKeyboardListener);
            return false;
        }
    };
    /**
     * Acts only when the keypad is GONE, so clicks on a field while the keypad shows do not
     * restart the show animation.
     */
    private final View.OnClickListener showKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (keyContent.getVisibility() == View.GONE) {
                showKeyboard();
            }
        }
    };
    /**
     * A field that gains focus becomes the target. On any change, gain or loss, the current target
     * is made focusable and its cursor is moved to the end of its text.
     */
    protected View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                targetEdit = (MyEdit) view;
            }
            // Restoring cursor when re-acquiring focus.
            if (targetEdit != null) {
                targetEdit.setFocusable(true);
                targetEdit.setSelection(targetEdit.getText().length());
            }
        }
    };
    private SharedPreferences prefs;
    private KeyboardLayout keyboardLayout;
    private FrameLayout keyContent;
    /**
     * Returns true for every event, so each key's own touch handling runs only through the calls
     * made here. The view v is the key the gesture started on, while thisView is the key under the
     * finger now.
     */
    private final View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Resolving the key under the touch point.
            final var x = event.getRawX();
            final var y = event.getRawY();
            View thisView = findKeyAt(x, y);

            // Release handling runs before the key lookup result is checked. Lifting the finger
            // clicks activeView, the last key the finger was on, even if the finger has since left
            // the keypad, because leaving the keypad does not clear activeView.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Event went UP, resetting pressedView colors.
                if (pressedView != null) {
                    setKeyBackground(pressedView, true);
                    pressedView = null;
                }
                // Clicking the active key and cancelling its touch.
                if (activeView != null) {
                    activeView.performClick();
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    activeView.onTouchEvent(event);
                }
                // Stopping backspace repeat.
                if (repeatThread != null) {
                    repeatThread.interrupt();
                }
                // Resettting active view to null, meaning that UI interaction ended.
                activeView = null;

                // The sound is chosen by v, the key where the touch began, not by the key the
                // finger is released on.
                if (soundEnabled) {
                    if (v.getId() == R.id.button_del) {
                        //play sound if target is not empty
                        if (targetEdit != null && targetEdit.length() != 0)
                            soundPool.play(delSoundId, soundVolume, soundVolume, 0, 0, 1.5f);
                    } else if (v.getId() == R.id.button_done) {
                        soundPool.play(okSoundId, soundVolume, soundVolume, 0, 0, 1.5f);
                    } else {
                        soundPool.play(keySoundId, soundVolume, soundVolume, 0, 0, 1.5f);
                    }
                }
            }

            // The pressed colour is removed, but pressedView and activeView are kept, so a later
            // release still clicks the last key.
            if (thisView == null) {
                // Out of the keyboard area.
                if (pressedView != null) {
                    setKeyBackground(pressedView, true);
                }
                return true;
            }
            // Sliding onto another key cancels the old key, disarms and stops backspace repeat,
            // and rewrites the event as DOWN so the block below presses the new key.
            if (activeView != null && activeView != thisView) {
                // Active view has changed, cancelling its touch.
                event.setAction(MotionEvent.ACTION_CANCEL);
                activeView.onTouchEvent(event);
                longPressPending = false;
                if (repeatThread != null) {
                    repeatThread.interrupt();
                }
                event.setAction(MotionEvent.ACTION_DOWN);
            }

            // On a press, the previously pressed key returns to its resting look. The new key gets
            // the pressed look and the DOWN event, which also lets that view run its own
            // long-press timing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setKeyBackground(thisView, false);
                if (pressedView != null) {
                    setKeyBackground(pressedView, true);
                }
                setKeyBackground(thisView, false);
                pressedView = thisView;
                // Checking for a backspace long press.
                if (thisView.equals(requireActivity().findViewById(R.id.button_del))) {
                    // Armed only when activeView is null, that is, on a fresh touch. Sliding onto
                    // delete from another key leaves activeView set at this point, so it does not
                    // arm repeat.
                    if (activeView == null) {
                        longPressPending = true;
                    }
                }
                thisView.onTouchEvent(event);
                activeView = thisView;
                if (vibrationEnabled) {
                    // VibrationEffect exists from API 26, and older releases use the duration-only
                    // call. Both branches vibrate for 50 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(50);
                    }
                }
            }
            return true;
        }
    };

    /**
     * Sets GONE right after starting the animation. showKeyboardListener checks for GONE before
     * showing the keypad again.
     */
    private void hideKeyboard() {
        Animation hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_bottom_show);
        keyContent.startAnimation(hideAnimation);
        keyContent.setVisibility(View.GONE);
    }

    private Vibrator vibrator;
    private void showKeyboard() {
        Animation showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_top_show);
        keyContent.startAnimation(showAnimation);
        keyContent.setVisibility(View.VISIBLE);
        keyboardLayout.adjustHeight();
    }

    /**
     * Walks each row of the keyboard layout, each of which must be a LinearLayout. Returns the
     * first key whose visible on-screen rectangle contains the raw touch point, rounded to whole
     * pixels. Null means the point is outside every key.
     */
    private View findKeyAt(float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < keyboardLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) keyboardLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View child = row.getChildAt(j);
                // Getting visibility rect of the key.
                child.getGlobalVisibleRect(rect);
                // Checking if it contains click coordinates.
                if (rect.contains(Math.round(x), Math.round(y))) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Plays at half the set volume, for example 0.2 when the volume is 0.4.
     */
    private void playInvalidSound() {
        if (soundEnabled) {
            soundPool.play(invalidSoundId, soundVolume / 2.0f, soundVolume / 2.0f, 0, 0, 1.5f);
        }
    }

    /**
     * Key currently drawn in the pressed colour.
     */
    private View pressedView;
    /**
     * Key that receives the forwarded touch events and is clicked on release; null between
     * gestures.
     */
    private View activeView;
    /**
     * Background thread running repeatBackspace. It is interrupted on release or when the finger
     * slides to another key.
     */
    private Thread repeatThread;
    /**
     * Deletes still to send, set from the cursor position when repeat starts.
     */
    private int repeatCount;
    /**
     * The no-argument Handler takes the looper of the thread that constructs the fragment. Each
     * message performs one delete click on that thread rather than on the repeat thread.
     */
    private final CallbackHandler repeatHandler = new CallbackHandler(new Runnable() {
        @Override
        public void run() {
            deleteButton.performClick();
        }
    });

    /**
     * Set on a fresh DOWN over delete and cleared once repeat starts or the finger slides to
     * another key, so one press starts at most one repeat thread.
     */
    private boolean longPressPending = false;

    /**
     * Runs off the UI thread: every 100 ms it posts one delete and counts down, ending at zero or
     * when interrupted. With the cursor at 5, it sends 5 deletes over about half a second.
     */
    private void repeatBackspace() {
        try {
            while (repeatCount != 0) {
                Thread.sleep(100);
                repeatHandler.sendMessage(repeatHandler.obtainMessage());
                --repeatCount;
            }
        } catch (InterruptedException e) {
            // OK
        }

    }

    /**
     * Starts repeat only when a fresh press armed it and a field is targeted. Every path returns
     * true, which marks the long click as handled.
     */
    private boolean onDeleteLongPress(View v) {
        if (!longPressPending || targetEdit == null) {
            return true;
        }
        repeatCount = targetEdit.getSelectionStart();
        repeatThread = new Thread(() -> repeatBackspace());
        repeatThread.start();

        longPressPending = false;
        return true;
    }

    /**
     * resting=true restores the resting look and false applies the pressed look. Theme values 1, 3,
     * 5, 7, 9 and 11 pick one colour set. Every other value, including the default 0, picks the
     * other. Plain Buttons and the space key rest transparent.
     */
    private void setKeyBackground(View view, boolean resting) {
        // Read on every call, so a theme change applies on the next key press.
        int theme = prefs.getInt("themes", 0);
        int color;
        if (view instanceof ImageButton) {
            if (resting) {
                if (view.getId() == R.id.button_space) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    return;
                }
                if (theme == 1 || theme == 3 || theme == 5 || theme == 7 || theme == 9 || theme == 11) {
                    color = ContextCompat.getColor(requireActivity(), R.color.ripple_light);
                } else {
                    color = ContextCompat.getColor(requireActivity(), R.color.key_dark_normal);
                }
            } else {
                if (theme == 1 || theme == 3 || theme == 5 || theme == 7 || theme == 9 || theme == 11) {
                    color = ContextCompat.getColor(requireActivity(), R.color.key_light_normal);
                } else {
                    color = ContextCompat.getColor(requireActivity(), R.color.ripple_dark);
                }
            }
        } else {
            if (resting) {
                view.setBackgroundColor(Color.TRANSPARENT);
                return;
            }
            if (theme == 1 || theme == 3 || theme == 5 || theme == 7 || theme == 9 || theme == 11) {
                color = ContextCompat.getColor(requireActivity(), R.color.key_light_normal);
            } else {
                color = ContextCompat.getColor(requireActivity(), R.color.key_dark_normal);
            }
        }

        view.setBackgroundColor(color);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private boolean edited = false;

    /**
     * Runs the stored callback once for every message and ignores the message's content.
     */
    private static class CallbackHandler extends Handler {

        private final Runnable callback;

        CallbackHandler(Runnable aCallback) {
            callback = aCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            callback.run();
        }
    }

    private MyEdit targetEdit;

    /* Sound IDs */
    private SoundPool soundPool;

    private int keySoundId;
    private int delSoundId;
    private int okSoundId;
    private int invalidSoundId;

    private boolean vibrationEnabled;

    private boolean soundEnabled;

    /**
     * Default value until onStart reads the sound_val preference.
     */
    private float soundVolume = 0.4f;

    /**
     * Put on the point key in onCreateView, so a different separator must be set before the view
     * is created.
     */
    protected String decimalSeparator = ".";

    /**
     * Reloads the sound and vibration settings each time the fragment starts, so changes take
     * effect on return. prefs is set in onCreateView, which runs before onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        vibrationEnabled = prefs.getBoolean("key_vibration_preference", false);
        soundEnabled = prefs.getBoolean("sound", false);
        soundVolume = prefs.getFloat("sound_val", 0.4f);
        vibrationEnabled = prefs.getBoolean("vibro", false);

    }

    /**
     * Inflates layoutRes, then the keypad layout into key_content. Every key gets keyTouchListener
     * for press tracking and a click listener for its action.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutRes, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        keyContent = v.findViewById(R.id.key_content);
        inflater.inflate(R.layout.app_key, keyContent, true);
        rootLayout = v.findViewById(R.id.generalLayout);
        keyboardLayout = keyContent.findViewById(R.id.keylayout);


        // Digit labels are set in code, and keyClickListener inserts exactly this text.
        final Button digitButton1 = v.findViewById(R.id.button_1);
        digitButton1.setText("1");
        digitButton1.setOnTouchListener(keyTouchListener);
        digitButton1.setOnClickListener(keyClickListener);


        final Button digitButton2 = v.findViewById(R.id.button_2);
        digitButton2.setText("2");
        digitButton2.setOnTouchListener(keyTouchListener);
        digitButton2.setOnClickListener(keyClickListener);


        final Button digitButton3 = v.findViewById(R.id.button_3);
        digitButton3.setText("3");
        digitButton3.setOnTouchListener(keyTouchListener);
        digitButton3.setOnClickListener(keyClickListener);


        final Button digitButton4 = v.findViewById(R.id.button_4);
        digitButton4.setText("4");
        digitButton4.setOnTouchListener(keyTouchListener);
        digitButton4.setOnClickListener(keyClickListener);


        final Button digitButton5 = v.findViewById(R.id.button_5);
        digitButton5.setText("5");
        digitButton5.setOnTouchListener(keyTouchListener);
        digitButton5.setOnClickListener(keyClickListener);


        final Button digitButton6 = v.findViewById(R.id.button_6);
        digitButton6.setText("6");
        digitButton6.setOnTouchListener(keyTouchListener);
        digitButton6.setOnClickListener(keyClickListener);


        final Button digitButton7 = v.findViewById(R.id.button_7);
        digitButton7.setText("7");
        digitButton7.setOnTouchListener(keyTouchListener);
        digitButton7.setOnClickListener(keyClickListener);


        final Button digitButton8 = v.findViewById(R.id.button_8);
        digitButton8.setText("8");
        digitButton8.setOnTouchListener(keyTouchListener);
        digitButton8.setOnClickListener(keyClickListener);


        final Button digitButton9 = v.findViewById(R.id.button_9);
        digitButton9.setText("9");
        digitButton9.setOnTouchListener(keyTouchListener);
        digitButton9.setOnClickListener(keyClickListener);


        final Button digitButton0 = v.findViewById(R.id.button_0);
        digitButton0.setText("0");
        digitButton0.setOnTouchListener(keyTouchListener);
        digitButton0.setOnClickListener(keyClickListener);


        pointButton = v.findViewById(R.id.button_point);
        pointButton.setText(decimalSeparator);
        pointButton.setOnTouchListener(keyTouchListener);
        pointButton.setOnClickListener(keyClickListener);


        final ImageButton buttonActionNext = v.findViewById(R.id.button_next);
        buttonActionNext.setOnTouchListener(keyTouchListener);
        buttonActionNext.setOnClickListener(actionClickListener);


        final ImageButton buttonActionPrew = v.findViewById(R.id.button_prew);
        buttonActionPrew.setOnTouchListener(keyTouchListener);
        buttonActionPrew.setOnClickListener(actionClickListener);


        final ImageButton buttonActionDone = v.findViewById(R.id.button_done);
        buttonActionDone.setOnTouchListener(keyTouchListener);
        buttonActionDone.setOnClickListener(actionClickListener);


        // Kept in a field because the repeat handler clicks it. Its long-click listener starts
        // repeat.
        deleteButton = v.findViewById(R.id.button_del);
        deleteButton.setOnTouchListener(keyTouchListener);
        deleteButton.setOnClickListener(actionClickListener);
        deleteButton.setOnLongClickListener(this::onDeleteLongPress);


        // The four sound ids loaded below are used by keyTouchListener and playInvalidSound.
        final AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();

        keySoundId = soundPool.load(getActivity(), R.raw.key, 1);
        delSoundId = soundPool.load(getActivity(), R.raw.del, 1);
        okSoundId = soundPool.load(getActivity(), R.raw.ok, 1);
        invalidSoundId = soundPool.load(getActivity(), R.raw.invalid, 1);
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        return v;

    }

    /**
     * The pool is released together with the view, and onCreateView builds a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        soundPool.release();
    }

}
