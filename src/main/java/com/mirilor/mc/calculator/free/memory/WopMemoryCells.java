/*
 * Lists the named memory cells loaded from MemoryStore and lets the user pick, add, rename, zero
 * or delete cells through dialogs, the options menu and a long-press context menu. Every edit
 * changes the shared cells list in place and then calls notifyDataSetChanged on the adapter that
 * wraps that list. onPause rewrites the whole store from the list and sets the activity result to
 * the selected index under the "number" extra. Tapping a cell returns its index and finishes. The
 * intent must carry extras, from which num_memory, format and places are read in onCreate.
 */
package com.mirilor.mc.calculator.free.memory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.ThemeHelper;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import app.ui.BannerAds;
import app.ui.InterstitialAds;
import app.ui.NumberFormatter;

public class WopMemoryCells extends AppCompatActivity {
    private Dialog renameDialog;
    private Dialog addDialog;
    /**
     * Index of the selected cell, taken from the num_memory extra and returned in onPause. The
     * delete paths adjust it so it keeps pointing at an existing cell.
     */
    private int selectedIndex = 0;
    /**
     * Replaced once in onCreate by the loaded list, which the adapter then holds. Later code only
     * changes it in place, so the adapter shows each change after notifyDataSetChanged.
     */
    private ArrayList<MemoryEntry> cells = new ArrayList<>();
    MemoryAdapter adapter;
    private AdView adView;
    /**
     * Copied from the intent extras and used only to build the NumberFormatter that displays cell
     * values.
     */
    int format = 0;
    int places = 0;
    NumberFormatter formatter;

    /**
     * A name already used by any cell, including this cell's own current name, asks for
     * confirmation first. Confirming goes to replaceCell, which only sets the new name on the cell
     * at index; a free name is applied directly.
     */
    private void renameCell(final EditText editText, final int index, DialogInterface dialog, int which) {
        if (hasCellNamed(editText.getText().toString())) {
            new AlertDialog.Builder(this).
                    setTitle(getResources().getString(R.string.dlg_file_exists)).
                    setMessage(getResources().getString(R.string.replace_memory_name).
                            concat(" ?")).setPositiveButton(R.string.calc_ok, (confirmDialog, confirmWhich) ->
                    replaceCell(index, editText, confirmDialog, confirmWhich)).setNegativeButton(R.string.calc_no,
                    (cancelDialog, cancelWhich) -> cancelReplace(cancelDialog, cancelWhich)).create().show();
        } else {
            cells.get(index).setName(editText.getText().toString());
            adapter.notifyDataSetChanged();
            hideKeyboard(editText);
        }
    }

    private void cancelRename(EditText editText, DialogInterface dialog, int which) {
        hideKeyboard(editText);
    }

    /**
     * Resets every cell's value to "0" but keeps names and count. onPrepareOptionsMenu then
     * disables menu item 1, because no cell is nonzero any more.
     */
    private void clearAllResults(DialogInterface dialog, int which) {
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).setResult("0");
        }
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        dialog.cancel();
    }

    private static void dismissClearDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
    }

    /**
     * Leaves exactly one cell, named with the memory_cells string and holding "0", so the list is
     * never empty. The selection and the result both move to that cell.
     */
    private void deleteAllCells(DialogInterface dialog, int which) {
        cells.clear();
        MemoryEntry cell = new MemoryEntry(getResources().getString(R.string.memory_cells), "0");
        cells.add(cell);
        adapter.notifyDataSetChanged();
        selectedIndex = 0;
        setResultIndex(0);
        dialog.dismiss();
        dialog.cancel();
    }

    private static void dismissDeleteAllDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
    }

    private void deleteCell(int index, DialogInterface dialog, int which) {
        // If the selected cell is the one removed, selection falls back to the first cell; a
        // selected cell after it moves up one place with it.
        if (selectedIndex == index) {
            selectedIndex = 0;
        } else if (selectedIndex > index) {
            selectedIndex--;
        }
        cells.remove(index);
        adapter.notifyDataSetChanged();
        // The result is refreshed at once with the adjusted index. For example, with selection 3,
        // deleting index 1 leaves selection 2, which is still the same cell.
        setResultIndex(selectedIndex);
        dialog.dismiss();
        dialog.cancel();
    }

    private static void dismissDeleteCellDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
    }

    /**
     * The tapped position is set as the result before finish(), so the caller receives that index.
     */
    private void onCellClicked(AdapterView av, View v, int position, long id) {
        setResultIndex(position);
        finish();
    }

    private ArrayList<MemoryEntry> loadCells() {
        MemoryStore store = new MemoryStore(this);
        ArrayList<MemoryEntry> cells = store.loadAll();
        store.close();
        return cells;
    }

    /**
     * The store is emptied and then rewritten from the list in order, so the saved cells match the
     * list, including deletions and new order.
     */
    private void saveCells() {
        MemoryStore store = new MemoryStore(this);
        store.clearAll();
        int count = cells.size();
        for (int i = 0; i < count; i++) {
            String name = cells.get(i).getName();
            // Values are already plain ('.' decimal, no grouping), so they are stored as they are.
            String value = cells.get(i).getResult();
            MemoryEntry memoryEntry = new MemoryEntry(name, value);
            store.addEntry(memoryEntry);
        }
        store.close();
    }

    private AlertDialog createAddDialog() {
        @SuppressLint("InflateParams") View layout = LayoutInflater.from(this).inflate(R.layout.dialog_rename_name, null);
        final EditText editText = layout.findViewById(R.id.memory_name);
        // The default name is the memory_cells label plus the current count; with 3 cells it ends
        // in " 3".
        editText.setText(getResources().getString(R.string.memory_cells).
                concat(" ").concat(String.valueOf(cells.size())));
        editText.setGravity(Gravity.CENTER);
        // The watcher is added after setText, so the prefilled text does not fire onTextChanged.
        // It runs only once the user types, by which time addDialog holds this dialog and has been
        // shown, which getButton needs.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // OK is disabled while the field is empty, so an empty name cannot be confirmed.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((AlertDialog) addDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!("").equals(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Places the cursor at the end of the prefilled text.
        editText.setSelection(editText.length());
        return new AlertDialog.Builder(this).
                setTitle(R.string.add_memory).
                setView(layout).
                setPositiveButton(R.string.calc_ok, (dialog, which) -> addCellChecked(editText, dialog, which)).
                setNegativeButton(R.string.calc_no, (dialog, which) -> cancelAdd(editText, dialog, which)).create();
    }

    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Uses the same layout and the same empty-name guard as the add dialog, prefilled with the
     * current name. OK passes the fixed index to renameCell.
     */
    private AlertDialog createRenameDialog(String name, final int index) {
        @SuppressLint("InflateParams") View layout = LayoutInflater.from(this).inflate(R.layout.dialog_rename_name, null);
        final EditText editText = layout.findViewById(R.id.memory_name);
        editText.setText(name);
        editText.setGravity(Gravity.CENTER);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((AlertDialog) renameDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(!("").equals(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setSelection(editText.length());
        return new AlertDialog.Builder(this).
                setTitle(R.string.replace_memory_name).
                setView(layout).
                setPositiveButton(R.string.calc_ok, (dialog, which) -> renameCell(editText, index, dialog, which)).
                setNegativeButton(R.string.calc_no, (dialog, which) -> cancelRename(editText, dialog, which)).create();
    }

    private void confirmDeleteAll() {
        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.delete_all_item).
                concat("?")).
                setPositiveButton(R.string.calc_ok, (dialog, which) -> deleteAllCells(dialog, which)).
                setNegativeButton(R.string.calc_no, (dialog, which) -> dismissDeleteAllDialog(dialog, which)).
                create().show();
    }

    private void confirmDeleteCell(String name, final int index) {
        new AlertDialog.Builder(this).
                setMessage(getResources().getString(R.string.delete_memory).
                        concat(" ").concat(name).concat("?")).
                setPositiveButton(R.string.calc_ok, (dialog, which) -> deleteCell(index, dialog, which)).
                setNegativeButton(R.string.calc_no, (dialog, which) -> dismissDeleteCellDialog(dialog, which)).
                create().show();
    }

    /**
     * The value is on the system's 0–255 brightness scale, which onStart divides by 255.
     */
    private int readScreenBrightness() {
        ContentResolver cResolver = this.getContentResolver();
        int brightness = 200;
        try {
            //Get the current system brightness
            brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            //Keep the default brightness if it couldn't be retrieved
            e.printStackTrace();
        }
        return brightness;
    }

    /**
     * Linear scan with exact, case-sensitive equality on names.
     */
    private boolean hasCellNamed(String name) {
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void cancelAdd(EditText editText, DialogInterface dialog, int which) {
        hideKeyboard(editText);
    }

    /**
     * Appends a new cell with value "0" under the typed name. It is reached only after the user
     * confirms a name that is already taken, so the existing cell stays as well.
     */
    private void addCell(EditText editText, DialogInterface dialog, int which) {
        MemoryEntry memory = new MemoryEntry(editText.getText().toString(), "0");
        cells.add(memory);
        adapter.notifyDataSetChanged();
        hideKeyboard(editText);
    }

    private static void cancelOverwrite(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Checks the typed name against all cells. A taken name asks for confirmation before addCell;
     * a free name is appended directly with the same steps.
     */
    private void addCellChecked(EditText editText, DialogInterface dialog, int which) {
        if (hasCellNamed(editText.getText().toString())) {
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.dlg_file_exists)).
                    setMessage(getResources().getString(R.string.dlg_file_replace)).
                    setPositiveButton(R.string.calc_ok, (confirmDialog, confirmWhich) -> addCell(
                            editText, confirmDialog, confirmWhich)).
                    setNegativeButton(R.string.calc_no, (cancelDialog, cancelWhich) -> cancelOverwrite(
                            cancelDialog, cancelWhich)).create().show();
        } else {
            MemoryEntry memory = new MemoryEntry(editText.getText().toString(), "0");
            cells.add(memory);
            adapter.notifyDataSetChanged();
            hideKeyboard(editText);
        }
    }

    private void replaceCell(int index, EditText editText, DialogInterface dialog, int which) {
        cells.get(index).setName(editText.getText().toString());
        adapter.notifyDataSetChanged();
        hideKeyboard(editText);
    }

    private static void cancelReplace(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Sets only this window's brightness, as a fraction where 1 is full, and leaves the system
     * setting alone. FLAG_BLUR_BEHIND is added at the same time.
     */
    void setWindowBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    /**
     * The "number" extra carries the cell index. It is set on selection changes and set again from
     * onPause.
     */
    void setResultIndex(int index) {
        Intent result = new Intent();
        result.putExtra("number", index);
        setResult(Activity.RESULT_OK, result);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, so onPause still saves the cells and sets the result.
        onBackPressed();
        return true;
    }

    void confirmClearAll() {
        new AlertDialog.Builder(this).
                setMessage(R.string.clear_all_memory_result).
                setPositiveButton(R.string.calc_ok, (dialog, which) -> clearAllResults(dialog, which)).
                setNegativeButton(R.string.calc_no, (dialog, which) -> dismissClearDialog(dialog, which)).
                create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes cells directly, matching the adapter's order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        MemoryEntry cell = cells.get(info.position);
        if (item.getItemId() == R.id.replace_name) {
            renameDialog = createRenameDialog(cell.getName(), info.position);
            renameDialog.show();
            // The soft input mode is set after show(), so the keyboard is forced visible for the
            // name field.
            renameDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else if (item.getItemId() == R.id.clear_result) {
            cells.get(info.position).setResult("0");
            adapter.notifyDataSetChanged();
        } else if (item.getItemId() == R.id.delete_cell) {
            confirmDeleteCell(cell.getName(), info.position);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // the layout is inflated.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memory_cells);
        FrameLayout layout = findViewById(R.id.memory_admob);
        AdSize adSize = createAdSize();
        adView = BannerAds.createBannerWithSize(this, layout, adSize);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.memory_cells));
        }
        Intent intent = getIntent();
        // getExtras() must be non-null here. Each of num_memory, format and places defaults to 0
        // when absent.
        selectedIndex = intent.getExtras().getInt("num_memory", 0);
        format = intent.getExtras().getInt("format", 0);
        places = intent.getExtras().getInt("places", 0);
        formatter = new NumberFormatter(format, places);
        ListView list = findViewById(R.id.memory_list);
        // The list made at field init is cleared and then replaced by the stored cells. The
        // adapter created next must wrap this final list.
        cells.clear();
        cells = loadCells();
        adapter = new MemoryAdapter(this, R.layout.memory_row, cells, formatter);
        list.setAdapter(adapter);
        registerForContextMenu(list);
        // A tap selects the cell and closes the screen; a long press opens the context menu
        // registered above.
        list.setOnItemClickListener((av, v, position, id) -> onCellClicked(av, v, position, id));
        // The interstitial is shown only if one has already loaded.
        if (InterstitialAds.isLoaded()) {
            InterstitialAds.showAd(this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.memory_menu, menu);
        // With a single cell, delete is hidden so at least one cell remains. Clear is hidden when
        // the value is exactly "0".
        if (cells.size() == 1) {
            menu.findItem(R.id.delete_cell).setVisible(false);
        }
        if (cells.get(info.position).getResult().equals("0")) {
            menu.findItem(R.id.clear_result).setVisible(false);
        }
        menu.setHeaderTitle(getResources().getString(R.string.menu_action));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.memory_clear_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The banner's child views are removed and the banner is destroyed before super.onDestroy.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.memory_clear) {
            confirmClearAll();
        } else if (id == R.id.memory_add) {
            addDialog = createAddDialog();
            addDialog.show();
            addDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else if (id == R.id.memory_all_delete) {
            confirmDeleteAll();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cells are saved on every pause, not only on exit, and the result is then set with the
        // current selection.
        saveCells();
        setResultIndex(selectedIndex);
        if (adView != null) adView.pause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Menu items are addressed by position, so the order in memory_clear_menu decides what
        // indices 1 and 2 toggle. Index 2 is disabled when there is a single cell, and index 1 is
        // enabled only if some cell's value is not "0".
        if (cells.size() == 1) {
            menu.getItem(2).setEnabled(false);
        } else {
            menu.getItem(2).setEnabled(true);
        }
        menu.getItem(1).setEnabled(false);
        for (int i = 0; i < cells.size(); i++) {
            if (!cells.get(i).getResult().equals("0")) {
                menu.getItem(1).setEnabled(true);
                break;
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The keep_device preference turns keep-screen-on for this window on or off at every
        // start.
        boolean keep = pref.getBoolean("keep_device", false);
        if (keep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The stored preference wins, otherwise the system value is used; either is divided by
        // 255, so 200 gives about 0.78.
        int brig = pref.getInt("briginnes", readScreenBrightness());
        setWindowBrightness(brig / 255f);
    }

    protected AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts the pixel width to density-independent units for the adaptive banner; for
        // example, 1080 px at density 2.75 gives 392.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
