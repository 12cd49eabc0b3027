/*
 * Lists the calculator's memory cells so the user can pick, add, rename, clear or delete them, and
 * reports the chosen cell index back to the screen that launched it. onCreate reads the starting
 * index and number format from the intent extras, loads the cells from MemoryStore into
 * memoryCells, and binds that same list to a MemoryCellAdapter. Each later edit changes the list
 * in place and then calls notifyDataSetChanged. Edits stay in memory until onPause rewrites the
 * store through saveCells. setResultIndex sets the index result on a cell click, which also
 * finishes, and after deletions that shift cells.
 */
package com.mirilor.mc.calculator.free.rpn;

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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.BannerAds;
import app.ui.InterstitialAds;
import app.ui.NumberFormatter;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.ThemeHelper;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

// View for memory cells
public class RpnMemoryCells extends AppCompatActivity
{
	/**
	 * Index of the cell selected on entry; deletions keep it pointing at the same cell, and it is
	 * returned as the "number" extra.
	 */
	private int selectedIndex = 0;
	int format = 0;
	int places = 0;

	NumberFormatter formatter;

	/**
	 * After onCreate this is the list the adapter displays, so edits must mutate it rather than
	 * replace it, or the adapter would keep showing the old list.
	 */
	private ArrayList<MemoryCell> memoryCells = new ArrayList<>();
	MemoryCellAdapter cellAdapter;

    private AdView adView;
    /**
     * Both dialogs are kept in fields because their text watchers look up the OK button through
     * them.
     */
    private Dialog replaceDialog;
    private Dialog addDialog;
	
	/**
	 * Delete is hidden while only one cell remains, so the context menu can never empty the list.
	 * Clear is hidden when the value is exactly the string "0".
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, 
			View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        getMenuInflater().inflate(R.menu.memory_menu, menu);

        if (memoryCells.size() == 1)
            menu.findItem(R.id.delete_cell).setVisible(false);

        MemoryCell cell = memoryCells.get(info.position);
        if (cell.getValue().equals("0"))
            menu.findItem(R.id.clear_result).setVisible(false);
            
        menu.setHeaderTitle(getResources().getString(R.string.menu_action));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with it.
        ThemeHelper.applyTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.memory_cells);

        FrameLayout adContainer = findViewById(R.id.memory_admob);
        adView = BannerAds.createBannerWithSize(this, adContainer, createAdSize());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.memory_cells));
        }

		// The intent must carry extras; each key falls back to 0 when absent.
		selectedIndex = getIntent().getExtras().getInt("num_memory", 0);
		format = getIntent().getExtras().getInt("format", 0);
		places = getIntent().getExtras().getInt("places", 0);
		formatter = new NumberFormatter(format, places);
		
		ListView memoryList = findViewById(R.id.memory_list);

        memoryCells.clear();
		// loadCells returns a new list that replaces the field, so the adapter must be created
		// after this line.
		memoryCells = loadCells();
		
		cellAdapter = new MemoryCellAdapter
                (this, R.layout.memory_row, memoryCells, formatter);
		
		memoryList.setAdapter(cellAdapter);

		registerForContextMenu(memoryList);

		memoryList.setOnItemClickListener((parent, view, position, id) -> onCellClicked(parent, view, position, id));

        // Shows an interstitial on opening only if one has already loaded.
        if (InterstitialAds.isLoaded())
            InterstitialAds.showAd(this);
	}

	/**
	 * Opens the store, reads every cell and closes the store before returning.
	 */
	private ArrayList<MemoryCell> loadCells() 
	{
        MemoryStore store = new MemoryStore(this);
        ArrayList<MemoryCell> result = store.getAll();
        store.close();

        return result;
	}
	
	/**
	 * Rewrites the store from scratch: it is cleared, then every cell is added in list order, so
	 * deletions and ordering persist. Values are saved as loaded: '.'-based, without grouping.
	 */
	private void saveCells()
	{
		MemoryStore store = new MemoryStore(this);
		store.clear();

		for (int i = 0; i < memoryCells.size(); i++)
		{
			String name = memoryCells.get(i).getName();
			String val = memoryCells.get(i).getValue();
			
			store.add(new MemoryCell(name, val));
		}
		store.close();
	}
	
	/**
	 * The default name is the memory_cells string plus the current count. With 3 cells it ends in
	 * " 3". The text is set before the watcher is attached, so setText does not trigger it.
	 */
	private AlertDialog createAddDialog()
	{
		View saveLayout = LayoutInflater.from(this).inflate(R.layout.dialog_rename_name, null);

        final EditText editText = saveLayout.findViewById(R.id.memory_name);
        editText.setText(getResources().getString(R.string.memory_cells)
                .concat(" ").concat(String.valueOf(memoryCells.size())));
        editText.setGravity(Gravity.CENTER);
        editText.setSelection(editText.length());

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads addDialog, so the returned dialog must be stored in that field before the
                // user types, as onOptionsItemSelected does.
                final AlertDialog dialog =
                        ((AlertDialog) addDialog);
                final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // OK is disabled while the name field is empty.
                okButton.setEnabled(!"".equals(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
	    
	    return new AlertDialog.Builder(this)
		.setTitle(R.string.add_memory)
		.setView(saveLayout)
		.setPositiveButton(R.string.calc_ok, (dialog, which) -> confirmAdd(editText, dialog, which))
		.setNegativeButton(R.string.calc_no, (dialog, which) -> cancelAdd(editText, dialog, which))
		.create();
	}

    private void hideKeyboard(EditText editText) {
        InputMethodManager methodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (methodManager != null)
            methodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Works like the add dialog, but starts from the current name and captures the list position
     * for confirmReplace.
     */
    private AlertDialog createRenameDialog(String name, int position) {

        View renameLayout = LayoutInflater.from(this).inflate(R.layout.dialog_rename_name, null);
        final EditText editText = renameLayout.findViewById(R.id.memory_name);

        editText.setText(name);
        editText.setGravity(Gravity.CENTER);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final AlertDialog dialog =
                        ((AlertDialog) replaceDialog);
                final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setEnabled(!"".equals(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setSelection(editText.length());

        return new AlertDialog.Builder(this)
                .setTitle(R.string.replace_memory_name)
                .setView(renameLayout)
                .setPositiveButton(R.string.calc_ok, (dialog, which) -> confirmReplace(editText, position, dialog, which))
                .setNegativeButton(R.string.calc_no, (dialog, which) -> cancelReplace(editText, dialog, which))
                .create();
    }

    private void cancelAdd(EditText editText, DialogInterface dialog, int which)
    {
        hideKeyboard(editText);
    }

    /**
     * A name that already exists asks for confirmation. Confirming still appends a new cell
     * through addCell, so two cells can then share a name.
     */
    private void confirmAdd(EditText editText, DialogInterface dialog, int which)
    {
        if (nameExists(editText.getText().toString()))
        {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dlg_file_exists))
                    .setMessage(getResources().getString(R.string.dlg_file_replace))
                    .setPositiveButton(R.string.calc_ok, (confirmDialog, confirmWhich) -> addCell(editText, confirmDialog, confirmWhich))
                    .setNegativeButton(R.string.calc_no, (dismissDialog, dismissWhich) -> cancelDialog(dismissDialog, dismissWhich))
                    .create()
                    .show();
        }
        else
        {
            // New cells start at "0", go to the end of the list and are persisted only at the next
            // onPause.
            final MemoryCell memoryCell = new MemoryCell(editText.getText().toString(), "0");
            memoryCells.add(memoryCell);
            cellAdapter.notifyDataSetChanged();

            hideKeyboard(editText);
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void addCell(EditText editText, DialogInterface dialog, int which) {
        final MemoryCell memoryCell = new MemoryCell(editText.getText().toString(), "0");
        memoryCells.add(memoryCell);

        cellAdapter.notifyDataSetChanged();

        hideKeyboard(editText);
    }

    /**
     * Case-sensitive exact match, scanned over every cell.
     */
    private boolean nameExists(String name) {
        for (int i = 0; i < memoryCells.size(); i++) {
            if (memoryCells.get(i).getName().equals(name))
                return true;
        }
        return false;
    }

    /**
     * Falls back to 200 when the system setting cannot be read; the value is on Android's 0–255
     * scale.
     */
    private int getSystemBrightness() {
        ContentResolver cResolver = getContentResolver();
        int brightness = 200;
        try {
            brightness = Settings.System.getInt(cResolver,
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return brightness;
    }

    /**
     * Takes a fraction from 0 to 1, applies it to this window only and also adds the blur-behind
     * flag.
     */
    void setScreenBrightness(float value) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = value;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }
	
	/**
	 * Only the last result set before the activity finishes reaches the caller.
	 */
	void setResultIndex(int index)
	{
	   Intent result = new Intent();
       result.putExtra("number", index);
       
       setResult(RESULT_OK, result);
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		onBackPressed();

		return true;
    } 
	
	void showClearDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.clear_all_memory_result)
                .setPositiveButton(R.string.calc_ok, (dialog, which) -> clearAllResults(dialog, which))
                .setNegativeButton(R.string.calc_no, (dialog, which) -> dismissClearDialog(dialog, which)).create().show();
    }

    private static void dismissClearDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
    }

    /**
     * Resets every value to "0" while keeping the names and the number of cells.
     */
    private void clearAllResults(DialogInterface dialog, int which) {
        for (int i = 0; i < memoryCells.size(); i++) {
            memoryCells.get(i).setValue("0");
        }
        cellAdapter.notifyDataSetChanged();

        dialog.dismiss();
        dialog.cancel();
    }

    /**
     * The position comes from the long-pressed list row. The method returns true for every item,
     * so the selection is always treated as handled.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{		
		AdapterView.AdapterContextMenuInfo info = 
				(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		MemoryCell cell = memoryCells.get(info.position);
		
		if (item.getItemId() == R.id.replace_name)
		{
            replaceDialog = createRenameDialog(cell.getName(), info.position);
            replaceDialog.show();

            // The soft keyboard is forced open so the name can be edited at once.
            final Window window = replaceDialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		}
		else if (item.getItemId() == R.id.clear_result)
		{
            memoryCells.get(info.position).setValue("0");
            cellAdapter.notifyDataSetChanged();
		}
		else if (item.getItemId() == R.id.delete_cell)
		{
            showDeleteCellDialog(cell.getName(), info.position);
		}	
		
		return true;
	}

    /**
     * Overwrites the name even though another cell already uses it.
     */
    private void confirmRename(int position, EditText editText, DialogInterface dialog, int which) {
        memoryCells.get(position).setName(editText.getText().toString());
        cellAdapter.notifyDataSetChanged();
        hideKeyboard(editText);
    }

    private void cancelRename(EditText editText, DialogInterface dialog, int which) {
        dialog.cancel();
        hideKeyboard(editText);
    }

    private void confirmReplace(EditText editText, int position, DialogInterface dialog, int which) {
        // nameExists also matches the cell being renamed, so confirming an unchanged name such as
        // "A" to "A" still shows the exists prompt.
        if (nameExists(editText.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dlg_file_exists))
                    .setMessage(getResources().getString(R.string.replace_memory_name).concat(" ?"))
                    .setPositiveButton(R.string.calc_ok, (confirmDialog, confirmWhich) -> confirmRename(position, editText, confirmDialog, confirmWhich))
                    .setNegativeButton(R.string.calc_no, (dismissDialog, dismissWhich) -> cancelRename(editText, dismissDialog, dismissWhich)).create().show();
        } else {
            memoryCells.get(position).setName(editText.getText().toString());
            cellAdapter.notifyDataSetChanged();

            hideKeyboard(editText);
        }
    }

    private void cancelReplace(EditText editText, DialogInterface dialog, int which) {
        hideKeyboard(editText);
    }

    private void showDeleteCellDialog(String name, int position) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.delete_memory).concat(" ").concat(name)
                        .concat("?"))
                .setPositiveButton(R.string.calc_ok, (dialog, which) -> removeCell(position, dialog, which))
                .setNegativeButton(R.string.calc_no, (dialog, which) -> dismissDeleteDialog(dialog, which)).create().show();
    }

    private static void dismissDeleteDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
    }

    /**
     * Removing a cell shifts every later cell down by one. For example, removing cell 1 of 4 makes
     * old cell 3 become cell 2, so a selected cell 3 is reported as 2. Removing the selected cell
     * selects cell 0.
     */
    private void removeCell(int position, DialogInterface dialog, int which) {
        // The index is adjusted against the removed position before the cell is removed.
        if (selectedIndex == position)
            selectedIndex = 0;
        else if (selectedIndex > position)
            selectedIndex--;

        memoryCells.remove(position);
        cellAdapter.notifyDataSetChanged();

        // The shifted index is reported at once, so the caller gets it even if the user leaves by
        // pressing back.
        setResultIndex(selectedIndex);

        dialog.dismiss();
        dialog.cancel();
    }

    /**
     * A tap returns the tapped position as the result and closes the screen.
     */
    private void onCellClicked(AdapterView<?> parent, View view, int position, long id) {
        setResultIndex(position);
        finish();
    }

    private void showDeleteAllDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.delete_all_item).concat("?"))
                .setPositiveButton(R.string.calc_ok, (dialog, which) -> deleteAllCells(dialog, which))
                .setNegativeButton(R.string.calc_no, (dialog, which) -> dismissDeleteAllDialog(dialog, which)).create().show();
    }

    private static void dismissDeleteAllDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
    }

    /**
     * The list is never left empty. After clearing it gets one cell named by the memory_cells
     * string with value "0", and that cell becomes the selection.
     */
    private void deleteAllCells(DialogInterface dialog, int which) {
        memoryCells.clear();

        final MemoryCell memoryCell =
                new MemoryCell(getResources().getString(R.string.memory_cells),"0");
        memoryCells.add(memoryCell);

        cellAdapter.notifyDataSetChanged();
        selectedIndex = 0;
        setResultIndex(selectedIndex);

        dialog.dismiss();
        dialog.cancel();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.memory_clear_menu, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
	    if (id == R.id.memory_clear)
	    	showClearDialog();
	    else if (id == R.id.memory_add)
	    {
	    	addDialog = createAddDialog();
	    	addDialog.show();

            final Window window = addDialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    } else if (id == R.id.memory_all_delete)
	    	showDeleteAllDialog();
	    
	    return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Menu items are addressed by position, so this depends on the item order in
        // memory_clear_menu. Item 2 is disabled while one cell remains.
        if (memoryCells.size() == 1)
            menu.getItem(2).setEnabled(false);
        else
            menu.getItem(2).setEnabled(true);

        // Item 1 starts disabled and is enabled only when at least one cell holds a value other
        // than "0".
        menu.getItem(1).setEnabled(false);

        for (int i = 0; i < memoryCells.size(); i++) {
            if (!memoryCells.get(i).getValue().equals("0")) {
                menu.getItem(1).setEnabled(true);
                break;
            }
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The keep-screen-on preference is reapplied each time the screen starts, so a change made
        // elsewhere takes effect on return.
        boolean keepScreenOn = sharedPreferences.getBoolean("keep_device", false);
        if (keepScreenOn) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        int brightness = getSystemBrightness();
        // The saved "briginnes" preference wins over the system value, and 255 is the maximum. For
        // example, 200 gives 200 / 255 ≈ 0.78.
        brightness = sharedPreferences.getInt("briginnes", brightness);
        float screenBrightnessValue = (float) brightness / 255;
        setScreenBrightness(screenBrightnessValue);
    }

    @Override
    public void onPause() {
        super.onPause();

        // This is the only place cells are written back, so every add, rename, clear or delete
        // persists here.
        saveCells();

        if (adView != null)
            adView.pause();
    }

    @Override
    public void onDestroy() {
        // The banner is torn down before super.onDestroy.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();
    }

    protected AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // The width is converted from pixels to dp and truncated. For example, 1080 px at density
        // 2.625 gives 411 dp for the adaptive banner.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
