/*
 * Tests the keypad on the compound-interest screen (index 4) and on the time converter opened from
 * screen 3. touch builds a MotionEvent at the centre of one view and dispatches it to another.
 * That lets a finger that went down on one key slide over or lift off above a neighbour, while tap
 * pairs down and up on the same view. color reads a key's background colour to tell the pressed
 * state from the released one. The sound and vibration checks depend on preferences being written
 * before the activity starts.
 */
package app.compound;

import static app.compound.CompoundInterestTest.fields;
import static app.compound.CompoundInterestTest.text;
import static app.compound.CompoundInterestTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.mirilor.mc.calculator.free.AppRun;
import com.mirilor.mc.calculator.free.MainStart;
import com.mirilor.mc.calculator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The pop-up keypad (app.ui.KeypadFragment) on the compound-interest and time-convert screens. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {

    /** Sends a touch event at the screen centre of view "at" to view "to", as a finger does. */
    private static void touch(View to, int action, View at) {
        Rect r = new Rect();
        // Global visible coordinates put the point where "at" sits on screen, even though the
        // event goes to "to".
        at.getGlobalVisibleRect(r);
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, r.exactCenterX(), r.exactCenterY(), 0);
        to.dispatchTouchEvent(e);
        // The event is recycled after dispatch, and idle(0) then runs posted main-thread work so
        // the assertions see its effects.
        e.recycle();
        AppRun.idle(0);
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v);
        touch(v, MotionEvent.ACTION_UP, v);
    }

    private static int color(View v) {
        // Any background that is not a plain colour reads as 0, which these tests take as the
        // released state.
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    @Test
    public void keysTypeAtTheCursorAndMoveByTags() {
        MainStart a = AppRun.start(4).get();
        EditText rate = a.findViewById(R.id.adv_edit_2);
        // Prev on the first field and Next on the last stay put.
        type(a, "<1>1.5>>>>>>7");
        assertEquals("1|1.5|||7", fields(a));
        // Three previous presses from the fifth field land on the rate field.
        type(a, "<<<");
        assertTrue(rate.isFocused());
        // With the cursor after "1" in "1.5", typing 2 inserts it, giving "12.5".
        rate.setSelection(1);
        type(a, "2");
        assertEquals("12.5", text(a, R.id.adv_edit_2));
        // Selecting "12" and typing 3 replaces the selection, giving "3.5".
        rate.setSelection(0, 2);
        type(a, "3");
        assertEquals("3.5", text(a, R.id.adv_edit_2));
        // The cursor sits after "3.", so delete removes the separator.
        rate.setSelection(2);
        type(a, "x");
        assertEquals("35", text(a, R.id.adv_edit_2));
        // Delete at the start does nothing.
        rate.setSelection(0);
        type(a, "x");
        assertEquals("35", text(a, R.id.adv_edit_2));
    }

    @Test
    public void doneHidesTappingAFieldShowsBackHides() {
        MainStart a = AppRun.start(4).get();
        View keypad = a.findViewById(R.id.key_content);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        AppRun.click(a, R.id.button_done);
        assertEquals(View.GONE, keypad.getVisibility());

        View duration = a.findViewById(R.id.adv_edit_3);
        tap(duration);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        assertTrue(duration.isFocused());
        type(a, "4");
        assertEquals("4", text(a, R.id.adv_edit_3));

        // Back closes the keypad instead of finishing the activity.
        a.onBackPressed();
        assertEquals(View.GONE, keypad.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void slidingMovesTheKeyReleaseClicksItWithFeedback() {
        // Both preferences are written before start, so sound and vibration are active.
        AppRun.prefs().edit().putBoolean("sound", true).putBoolean("vibro", true).commit();
        MainStart a = AppRun.start(4).get();
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(AppRun.shown(a), "soundPool"));
        View one = a.findViewById(R.id.button_1), two = a.findViewById(R.id.button_2);
        int pressed = ContextCompat.getColor(a, R.color.key_dark_normal);

        // Pressing key 1 highlights it and vibrates for 50 ms.
        touch(one, MotionEvent.ACTION_DOWN, one);
        assertEquals(pressed, color(one));
        assertEquals(50, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Sliding onto key 2 moves the highlight but types nothing and plays no sound yet.
        touch(one, MotionEvent.ACTION_MOVE, two);
        assertEquals(0, color(one));
        assertEquals(pressed, color(two));
        assertEquals("", text(a, R.id.adv_edit_1));
        assertFalse(sounds.wasResourcePlayed(R.raw.key));
        // Release over key 2 types 2, not 1, clears its highlight and plays the key sound.
        touch(one, MotionEvent.ACTION_UP, two);
        assertEquals("2", text(a, R.id.adv_edit_1));
        assertEquals(0, color(two));
        assertTrue(sounds.wasResourcePlayed(R.raw.key));

        View del = a.findViewById(R.id.button_del), done = a.findViewById(R.id.button_done);
        type(a, "3");
        // With "23" and the cursor at the end, delete removes the 3 and plays the delete sound.
        tap(del);
        assertTrue(sounds.wasResourcePlayed(R.raw.del));
        assertFalse(sounds.wasResourcePlayed(R.raw.invalid));
        ((EditText) a.findViewById(R.id.adv_edit_1)).setSelection(0);
        // At position 0 there is nothing to delete, so the invalid sound plays and "2" stays.
        tap(del);
        assertTrue(sounds.wasResourcePlayed(R.raw.invalid));
        assertEquals("2", text(a, R.id.adv_edit_1));
        tap(done);
        assertTrue(sounds.wasResourcePlayed(R.raw.ok));
    }

    @Test
    public void longPressOnDeleteRepeats() throws InterruptedException {
        MainStart a = AppRun.start(4).get();
        // The cursor ends after "123" in the rate field, three positions in.
        type(a, "9>123");
        View del = a.findViewById(R.id.button_del);
        touch(del, MotionEvent.ACTION_DOWN, del);
        // Advancing the main looper clock lets the held press start repeating.
        AppRun.idle(1000);
        // One delete every 100 ms, on a worker thread, as many as the cursor position.
        Thread.sleep(1500);
        AppRun.idle(0);
        assertEquals("9||||", fields(a));
        touch(del, MotionEvent.ACTION_UP, del);
        // Releasing the key adds no further delete.
        assertEquals("9||||", fields(a));
    }

    @Test
    public void keysDoNothingWhileNoFieldIsTargeted() {
        AppRun.prefs().edit().putBoolean("sound", true).commit();
        MainStart a = AppRun.start(3).get();
        // The converter opened on an empty expression focuses no field.
        AppRun.click(a, R.id.time_convert);
        View del = a.findViewById(R.id.button_del), second = a.findViewById(R.id.et_convert_second);
        // A long press on delete, then next and previous, must all leave the field untouched.
        touch(del, MotionEvent.ACTION_DOWN, del);
        AppRun.idle(1000);
        touch(del, MotionEvent.ACTION_UP, del);
        AppRun.click(a, R.id.button_next);
        AppRun.click(a, R.id.button_prew);
        assertEquals("", text(a, R.id.et_convert_second));

        // Tapping the field makes it the target, after which keys type into it.
        tap(second);
        type(a, "5");
        assertEquals("5", text(a, R.id.et_convert_second));
    }
}
