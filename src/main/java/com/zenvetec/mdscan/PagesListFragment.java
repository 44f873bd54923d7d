/*
 * Shows the pages of the current ScanDocument singleton as a list and drives what the user does
 * with them: selecting, dragging to reorder, deleting by swipe or dialog, copy and paste, page
 * templates, renaming, splitting, export and OCR. Options-menu and context-menu items both go
 * through onOptionsItemSelected2, and context actions read contextMenuInfo, which
 * onCreateContextMenu sets and onContextItemSelected clears. The inEditMode, inOverviewMode and
 * isTwoPane flags choose the visible menu groups, what a row click does and the title text, and
 * most actions end with a new or refreshed PagesAdapter and then updateTitle. OCR runs one task
 * per page on a thread pool, adds up totals under a lock on the fragment and reports progress
 * through a Handler that a timer polls. In two-pane mode the host is cast to PagesListActivity to
 * pause, resume, show or hide the detail pane.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calroren.jpegoptimizer.JpegOptimizerActivity;
import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A list fragment representing a list of Pages. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link PagesChangeListener}
 * interface.
 */
public class PagesListFragment extends ScannerFragment implements ImagePickerUtils.ImportCallback {

  /**
   * Name of a boolean Intent extra read in onAttach; when the host activity's intent carries true,
   * pages already selected in the document are processed at once instead of through the
   * yes/no/later prompt, but only if no secondary scanner exists.
   */
  public static String dontAskProcessExtra = "EXTRA_DONT_ASK_PROCESS";

  /**
   * The fragment's current callback object, which is notified of list item
   * clicks.
   */
  private PagesChangeListener changeListener = noOpChangeListener;

  /**
   * Package-visible so RenameTask can read the selection flags; it is replaced by a new
   * PagesAdapter on resume, reload, template change, import and process finish, so a reference
   * kept elsewhere can point to an old adapter.
   */
  PagesAdapter pagesAdapter;
  /**
   * Adapter of the OCR language dialog built by startOcrFlow; the checkbox listener swaps it
   * between scripts and languages, and the dialog's OK handler reads the selection from whichever
   * one is current at that moment.
   */
  private LanguageAdapter languageAdapter;

  /**
   * True if the app is running in two-pane mode.
   */
  private boolean isTwoPane = false;

  /**
   * Set by enterEditMode and cleared by exitEditMode; read only in two-pane mode by
   * onCreateOptionsMenu2, where true hides both the normal and the edit page menu groups.
   */
  private boolean inOverviewMode = false;

  /**
   * True if the app is in edit mode
   */
  private boolean inEditMode = false;

  /**
   * The serialization (saved instance state) Bundle key representing the
   * activated item position.
   */
  private static final String STATE_ACTIVATED_POSITION = "activated_position";

  /**
   * The current activated item position.
   */
  private int activatedPosition = ListView.INVALID_POSITION;
  /**
   * Row info of the last long-pressed list item, set in onCreateContextMenu and cleared in
   * onContextItemSelected after each item; copy, paste and preview do nothing while it is null, so
   * they act only from the context menu, and delete uses it to choose between the pressed page and
   * the selection.
   */
  AdapterView.AdapterContextMenuInfo contextMenuInfo = null;

  /**
   * A dummy implementation of the {@link PagesChangeListener} interface that does
   * nothing. Used only when this fragment is not attached to an activity.
   */
  private static PagesChangeListener noOpChangeListener = new PagesChangeListener() {
    @Override
    public void onPagesChanged() {
    }
  };

  // OCR statistics
  private int ocrWordCount;
  /**
   * Sum of per-page confidence values from OcrWorker; runOcr divides it by the page count for the
   * result dialog, e.g. 3 pages scoring 90, 80 and 70 give 240 / 3 = 80.
   */
  private float ocrConfidenceSum;
  /**
   * Number of pages whose OCR task has finished, with or without a result; the timer in runOcr
   * polls it and the Handler compares it to the progress maximum to detect the end.
   */
  private int processedPageCount;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Restore the previously serialized activated item position.
    if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
      setActivatedItem(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
    }

    if (SettingsPrefs.getUiTheme(getActivity()) == 3) {
      if (isTwoPane)
        view.setBackgroundColor(0xffcccccc);
    }

    // Scrolls the list to the document's current page and rewrites the title before the context
    // menu is registered on the list.
    restoreSelection();
    registerPageContextMenu();
  }


  /**
   * Binds the host as PagesChangeListener, throwing if it is not one, sets the action bar display
   * options and, when the document already has selected pages, either starts processing them or
   * asks first; the title is updated last.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Activities containing this fragment must implement its callbacks.
    if (!(activity instanceof PagesChangeListener)) {
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }
    changeListener = (PagesChangeListener) activity;

    // The host must be an AppCompatActivity, or this cast throws ClassCastException.
    ActionBar bar = ((AppCompatActivity)activity).getSupportActionBar();
    if (bar != null){
      bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
          | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    // A nonzero count means pages are still selected in the document and are offered for
    // processing; with 0 no prompt or batch is started.
    int lastP = ScanDocument.getInstance().countSelected();
    if (lastP != 0) {
      if (activity.getIntent().getBooleanExtra(PagesListFragment.dontAskProcessExtra, false))
      {
        // When a secondary scanner exists nothing is started here; onActivityCreated calls start2
        // on that scanner instead.
        if (AppEnvironment.getSecondaryScanner() == null)
        {
          ScanProcessor pageProcessor = new ScanProcessor();
          // startBatch receives the activity, true, the selected count and INDIVIDUAL mode, and
          // runs before start2 on the same ScanProcessor; the prompt's Yes button and
          // onImportStarted use the same pair of calls.
          pageProcessor.startBatch(activity,true, ScanDocument.getInstance().countSelected(), ScanProcessor.ProcessMode.INDIVIDUAL);
          pageProcessor.start2(activity);
        }
      }
      else
        showProcessPrompt(activity, lastP);
    }

    updateTitle(activity);
  }

  /**
   * Yes starts a batch for the selection as counted when pressed; No clears the selection, so the
   * next attach sees a count of 0 and does not ask again; Later keeps the selection, so the
   * question comes back on the next attach.
   */
  private void showProcessPrompt(final Activity activity, int count) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // askprocess is a format string filled with the document title and the count, e.g. a document
    // titled "Invoice" with 3 selected pages.
    builder.setMessage(String.format(getString(R.string.askprocess), ScanDocument.getInstance().getTitle(), count));
    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        ScanProcessor pageProcessor = new ScanProcessor();
        pageProcessor.startBatch(activity, true, ScanDocument.getInstance().countSelected(), ScanProcessor.ProcessMode.INDIVIDUAL);
        pageProcessor.start2(activity);
      }
    });
    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        ScanDocument.getInstance().clearSelection();
      }
    });
    builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.show();
  }


  @Override
  public void onDetach() {
    // Swapping back to the no-op listener lets later calls to changeListener.onPagesChanged run
    // with no host activity attached.
    super.onDetach();

    // Reset activity callback to no-op.
    changeListener = noOpChangeListener;
  }

  /**
   * Clears inOverviewMode only, leaving inEditMode as it is, and rebuilds the menu so the two-pane
   * page groups can show again.
   */
  public void exitEditMode() {
    inOverviewMode = false;
    refreshMenu();
  }

  /**
   * Sets inOverviewMode only, leaving inEditMode as it is, and rebuilds the menu; in two-pane mode
   * both page menu groups are then hidden.
   */
  public void enterEditMode() {
    inOverviewMode = true;
    refreshMenu();
  }

  /**
   * Called by RenameTask once the split document has become current: in two-pane mode the detail
   * pane is resumed and shown, then a new adapter, edit mode off, list refresh, menu, title and a
   * sync all apply to the new current document.
   */
  public void reloadPages() {
    if (isTwoPane) {
      ((PagesListActivity) getActivity()).onDetailResume();
      ((PagesListActivity) getActivity()).showDetail();
    }
    setListAdapter(pagesAdapter = new PagesAdapter(getActivity()));
    inEditMode = false;
    refreshListContent();
    refreshMenu();
    updateTitle(getActivity());
    ScanDocument.getInstance().scheduleSync(getActivity());
  }


  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // In edit mode a tap only flips that row's selection flag; otherwise the row becomes the
    // document's current page and the host is notified. In both cases the title is rebuilt, so the
    // selected count or page number stays correct.
    super.onListItemClick(l, v, position, id);

    if (inEditMode) {
      pagesAdapter.toggleSelection(position);
    } else {
      ScanDocument.setCurrentPage(position);
      // Notify the active callbacks interface (the activity, if the
      // fragment is attached to one) that an item has been selected.
      changeListener.onPagesChanged();
    }

    updateTitle(getActivity());

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key is written only while a row is activated, so onViewCreated restores a position only
    // when the key is present.
    if (activatedPosition != ListView.INVALID_POSITION) {
      // Serialize and persist the activated item position.
      outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
    }
  }

  /**
   * Turns on activate-on-click mode. When this mode is on, list items will be
   * given the 'activated' state when touched.
   */
  public void setMultiChoiceMode(boolean isMulti) {
    // true allows one checked row at a time; false turns checked-row marking off.
    if (isMulti)
      getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    else
      getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
  }

  /**
   * For INVALID_POSITION the previously activated row is unchecked before the field is
   * overwritten; any other position is checked and stored, so the field names the row last
   * checked.
   */
  private void setActivatedItem(int position) {
    if (position == ListView.INVALID_POSITION) {
      getListView().setItemChecked(activatedPosition, false);
    } else {
      getListView().setItemChecked(position, true);
    }

    activatedPosition = position;
  }


  private void refreshMenu() {
    // Every menu redraw in this fragment goes through the base class's notifyActivityUpdate.
    notifyActivityUpdate();
  }

  /**
   * Pushes inEditMode into the adapter as its drag mode and refreshes the rows, saving the first
   * visible position before and scrolling back to it after so the list does not jump; before any
   * adapter exists it does nothing.
   */
  void refreshListContent() {
    if (pagesAdapter == null)
      return;
    int firstPos = getListView().getFirstVisiblePosition();

    pagesAdapter.setDragMode(inEditMode);
    pagesAdapter.refresh();

    getListView().setSelectionFromTop(firstPos, 0);
  }

  public void restoreSelection() {
    getListView().setSelection(ScanDocument.getCurrentPage());
    updateTitle(getActivity());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    addMenuItems(menu, inflater);
  }

  @Override
  public void onCreateOptionsMenu2(Menu menu) {
    // Shows the edit group while inEditMode and the normal group otherwise, hides both in two-pane
    // overview, picks the template groups by whether the document has a page view, and removes the
    // OCR items when getShowWatermarks returns false.
    if (menu == null) {
      return;
    }

    if (!StoreConfig.getShowWatermarks()) {
      menu.removeItem(R.id.action_ocr_all);
      menu.removeItem(R.id.view_as_text);
    }

    if (isTwoPane) {
      if (inOverviewMode) {
        menu.setGroupVisible(R.id.group_pages, false);
        menu.setGroupVisible(R.id.group_pages_edit, false);
      } else {
        if (inEditMode) {
          menu.setGroupVisible(R.id.group_pages, false);
          menu.setGroupVisible(R.id.group_pages_edit, true);
        } else {
          menu.setGroupVisible(R.id.group_pages, true);
          menu.setGroupVisible(R.id.group_pages_edit, false);
        }
      }

    } else {
      if (inEditMode) {
        menu.setGroupVisible(R.id.group_pages, false);
        menu.setGroupVisible(R.id.group_pages_edit, true);
      } else {
        menu.setGroupVisible(R.id.group_pages, true);
        menu.setGroupVisible(R.id.group_pages_edit, false);
      }
    }

    // A null page view shows the no-template group; a set template, e.g. after a docsize item,
    // shows the template group instead.
    if (ScanDocument.getInstance().getPageView() == null) {
      menu.setGroupVisible(R.id.group_no_template, true);
      menu.setGroupVisible(R.id.group_template, false);
    } else {
      menu.setGroupVisible(R.id.group_no_template, false);
      menu.setGroupVisible(R.id.group_template, true);
    }
  }

  @Override
  public int getMenuId() {
    return R.menu.pages_tbar;
  }

  @Override
  public int getTitleId() {
    return isTwoPane ? R.menu.pages_two_pane : R.menu.pages;
  }

  @Override
  public int getIconId() {
    return R.menu.pages_abar;
  }

  /**
   * Implemented by the host activity, as onAttach enforces; onPagesChanged is called after a row
   * click changes the current page, and in two-pane mode after a drop or a template change.
   */
  public interface PagesChangeListener {
    void onPagesChanged();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.cust_drop_list_content, container, false);
    // The inflated layout must contain an adsplace view, or findViewById returns null and this
    // line throws.
    v.findViewById(R.id.adsplace).setVisibility(android.view.View.GONE);
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Two-pane mode is decided by whether the host layout holds page_detail_container, before
    // setupDragDrop and the theme tint use it; an existing secondary scanner is started, and the
    // floating button, if present, starts the camera flow.
    super.onActivityCreated(savedInstanceState);

    if (getActivity().findViewById(R.id.page_detail_container) != null) {
      // If the detail container view is present, then the
      // activity should be in two-pane mode.
      isTwoPane = true;
    } else {
      isTwoPane = false;
    }

    if (isTwoPane && SettingsPrefs.getUiTheme(getActivity()) == 3 && getView() != null)
      getView().setBackgroundColor(0xffcccccc);

    setupDragDrop();

    {
      ScanProcessor t = AppEnvironment.getSecondaryScanner();
      if (t != null)
        t.start2(getActivity());
    }

    FloatingActionButton scanFab = getActivity().findViewById(R.id.fab);
    if (scanFab != null) {
      scanFab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startCamera();
        }
      });
    }
  }

  private void startCamera() {
    // The camera is reached through PermissionHelper, which receives this fragment and the list
    // view.
    PermissionHelper.requestCameraPermissionForFragment(this, getListView());
  }

  /**
   * Returns true when any row is selected; otherwise shows a cancelable not-selected alert and
   * returns false, so each caller simply returns.
   */
  private boolean hasSelectedPages() {
    if (pagesAdapter.hasSelection()) {
      return true;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(getString(R.string.pagenotsel)).setCancelable(true);
    AlertDialog alert = builder.create();
    alert.show();
    return false;
  }

  /**
   * Replaces the ItemStore clipboard with every selected page in list order or, with no selection,
   * only the long-pressed page; flag index i maps to page i, e.g. flags [false, true, true] copy
   * pages 1 and 2.
   */
  private void copySelectedPages() {
    if (contextMenuInfo == null) {
      return;
    }

    ItemStore.clearItems();
    if (pagesAdapter.hasSelection()) {
      int n2 = pagesAdapter.getSelectedFlags().size();
      for (int i = 0; i < n2; ++i) {
        if (pagesAdapter.getSelectedFlags().get(i)) {
          ItemStore.addItem(ScanDocument.getInstance().getPageClamped(i));
        }
      }
    } else {
      ItemStore.addItem(ScanDocument.getInstance().getPageClamped(contextMenuInfo.position));
    }
  }

  /**
   * After a non-cancelable confirmation, deletes every page whose flag is set, sets backAsUp on
   * the host, pauses the two-pane detail, and refreshes the rows at the same scroll position
   * before updating the title.
   */
  private void confirmDeleteSelected() {
    if (!hasSelectedPages()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final String message = getString(R.string.askdeletepages);
    final String yes = getString(R.string.yes);
    final String no = getString(R.string.no);
    builder.setMessage(message).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        ScanDocument.getInstance().deletePages(getActivity(), pagesAdapter.getSelectedFlags());
        ((FragmentActivityMDScan) getActivity()).backAsUp = true;
        if (isTwoPane) {
          ((PagesListActivity) getActivity()).onDetailPause();
        }
        final ListView list = getListView();
        int firstPos = list.getFirstVisiblePosition();
        pagesAdapter.refresh();
        pagesAdapter.notifyDataSetChanged();
        list.setSelectionFromTop(firstPos, 0);
        updateTitle(getActivity());
      }
    }).setNegativeButton(no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * id is a zero-based page index shown one-based, e.g. id 0 puts "1?" after the message text; Yes
   * deletes that page, sets backAsUp on the host, refreshes the rows at the same scroll position
   * and updates the title.
   */
  void confirmDeletePage(int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final String message = getString(R.string.askdeleteonepage) + Integer.toString(id + 1) + "?";
    final String yes = getString(android.R.string.yes);
    final String no = getString(android.R.string.no);
    builder.setMessage(message).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        ScanDocument.getInstance().deletePage(id, getActivity());
        ((FragmentActivityMDScan) getActivity()).backAsUp = true;
        int firstPos = getListView().getFirstVisiblePosition();
        pagesAdapter.refresh();
        if (isTwoPane) {
          ((PagesListActivity) getActivity()).onDetailPause();
        }
        getListView().setSelectionFromTop(firstPos, 0);
        updateTitle(getActivity());
      }
    }).setNegativeButton(no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Moves the selected pages into a new document: the new ScanDocument is created in the current
   * document's folder before the dialog opens and its title fills the input; OK hands it to
   * RenameListener, while Cancel or dismissing deletes its directory so no empty document is left
   * behind.
   */
  private void showSaveAsDialog() {
    if (!hasSelectedPages()) {
      return;
    }

    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    alert.setTitle(getString(R.string.newname));
    final EditText input = new EditText(getActivity());

    final ScanDocument split = new ScanDocument(getActivity(), ScanDocument.getInstance().getDocFolder());

    input.setText(split.getTitle());
    alert.setView(input);

    final String ok = getString(android.R.string.ok);
    final String cancel = getString(android.R.string.cancel);

    alert.setPositiveButton(ok, new RenameListener(this, input, split));

    alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        AppUtils.deletePath(split.getDirPath());
      }
    });
    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        AppUtils.deletePath(split.getDirPath());
      }
    });

    alert.show();
  }

  /**
   * An empty entry falls back to the platform "untitled" string; the title is stored, the document
   * saved and the window title rebuilt.
   */
  protected void renameDocument() {
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    alert.setTitle(getString(R.string.rename));
    final EditText input = new EditText(getActivity());

    input.setText(ScanDocument.getInstance().getTitle());
    alert.setView(input);

    final String ok = getString(android.R.string.ok);
    final String cancel = getString(android.R.string.cancel);

    alert.setPositiveButton(ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String value = input.getText().toString();
        if (value.length() == 0)
          value = getActivity().getString(android.R.string.untitled);
        ScanDocument.getInstance().setTitle(getActivity(), value);
        ScanDocument.getInstance().saveDocument();
        updateTitle(getActivity());
      }
    });

    alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // ignore
      }
    });

    alert.show();
  }

  /**
   * Builds "<title>, <suffix>": in edit mode the selected count over the page count, e.g. 2 of 5
   * selected gives "Doc, <selected> 2/5"; in two-pane mode the one-based current page, e.g. index
   * 0 of 5 gives "1/5"; otherwise the page count followed by the pages word.
   */
  private void updateTitle(Activity activity) {
    String title = ScanDocument.getInstance().getTitle();

    if (inEditMode) {
      title += ", " + getString(R.string.selected) + " " + Integer.toString(pagesAdapter.countSelected()) + "/"
          + Integer.toString(ScanDocument.getInstance().getPageCount());
    } else {
      if (isTwoPane) {
        title += ", " + getString(R.string.pagenum) + " " + Integer.toString(ScanDocument.getCurrentPage() + 1) + "/"
            + Integer.toString(ScanDocument.getInstance().getPageCount());
      } else
        title += ", " + Integer.toString(ScanDocument.getInstance().getPageCount()) + " " + getString(R.string.pages);
    }

    activity.setTitle(title);
  }

  /**
   * Single-choice list whose labels pair index for index with a values array; the stored language
   * is preselected by exact match, or the first entry when none matches, and OK stores the chosen
   * value and runs OCR, stopping without change when that value is empty.
   */
  private void showOcrLanguagePicker() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final String[] ocr_idx = getResources().getStringArray(R.array.huawei_lang_ondev_val);
    final String ocrlang = SettingsPrefs.getOcrLanguage(getActivity());
    // A one-element array so the anonymous click listener can change the chosen index that the OK
    // handler later reads.
    final int[] idx = new int[] { 0 };
    for (int i = 0, l = ocr_idx.length; i < l; i++)
      if (ocrlang.compareTo(ocr_idx[i]) == 0) {
        idx[0] = i;
        break;
      }

    builder.setTitle(R.string.sel_ocr_language).setSingleChoiceItems(R.array.huawei_lang_ondev, idx[0], new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        idx[0] = item;
      }
    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

      }
    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String lang = ocr_idx[idx[0]];
        if (lang.length() <= 0)
          return;
        SettingsPrefs.setOcrLanguage(getActivity(), lang);
        runOcr();
      }
    });

    builder.show();
  }



  /**
   * Settles the OCR language or script before runOcr: it returns early with no pages or when the
   * feature check is true, defers to showOcrLanguagePicker for engines three and four, and shows
   * need_ocr_module when neither languages nor scripts are available.
   */
  private void startOcrFlow() {
    if (ScanDocument.getInstance().getPageCount() == 0) {
      return;
    }

    if (StoreConfig.isPaidFeatureAllowed(getActivity(), R.id.ocr_feature)) {
      AppUtils.showFeatureLockDialog(getActivity(), R.id.ocr_feature);
      return;
    }

    if (SettingsPrefs.isOcrEngineThree(getActivity()) || SettingsPrefs.isOcrEngineFour(getActivity())) {
      showOcrLanguagePicker();
      return;
    }

    CharSequence[] languageNames = OcrLanguageManager.getLanguageNames();
    CharSequence[] scriptNames = OcrLanguageManager.getScriptNames();

    if ((languageNames == null || languageNames.length == 0) && (scriptNames == null || scriptNames.length == 0)) {

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.need_ocr_module);
      builder.show();
      return;
    }

    CharSequence[] languageCodes = OcrLanguageManager.getLanguageCodes();

    int nLang = (languageNames == null) ? 0 : languageNames.length;
    int nScript = (scriptNames == null) ? 0 : scriptNames.length;

    // With exactly one language and no script there is nothing to choose, so its code is stored,
    // script mode is turned off and OCR runs at once; the next check does the same for a single
    // script.
    if ((nLang == 1) && (nScript == 0)) {
      // OCR with single language
      SettingsPrefs.setOcrLanguage(getActivity(), languageCodes[0].toString());
      SettingsPrefs.setUseTessScript(getActivity(), false);
      runOcr();
      return;
    }

    if ((nLang == 0) && (nScript == 1)) {
      // OCR with single script
      SettingsPrefs.setOcrScript(getActivity(), scriptNames[0].toString());
      SettingsPrefs.setUseTessScript(getActivity(), true);
      runOcr();
      return;
    }
    // more options

    final String ocrlang = SettingsPrefs.getOcrLanguage(getActivity());
    final String ocrscript = SettingsPrefs.getOcrScript(getActivity());

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    LayoutInflater inflater = getActivity().getLayoutInflater();
    // Pass null as the parent view because its going in the dialog layout
    View choose_lang1 = inflater.inflate(R.layout.choose_lang, null);
    RecyclerView listView = (RecyclerView) choose_lang1.findViewById(R.id.list);

    final CheckBox checkBox = (CheckBox) choose_lang1.findViewById(R.id.script);
    // The checkbox switches between scripts and languages only when both exist; otherwise it is
    // hidden and set to whichever kind exists, e.g. scripts only checks it and stores script mode.
    if ((nLang > 0) && (nScript > 0))
      checkBox.setChecked(SettingsPrefs.isUseTessScript(getActivity()));
    else {
      checkBox.setVisibility(View.INVISIBLE);
      checkBox.setChecked(nScript > 0);
      SettingsPrefs.setUseTessScript(getActivity(), nScript > 0);
    }



    listView.setLayoutManager(new LinearLayoutManager(getActivity()));

    builder.setTitle(R.string.sel_ocr_language).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

        // An empty selection closes the dialog without changing the stored settings or running
        // OCR.
        ArrayList<String> cl = languageAdapter.getSelected();
        if (cl.size() == 0)
          return; // dont clear

        // In script mode only the first selected entry is stored, so exactly one script is used.
        if (checkBox.isChecked()) {
          SettingsPrefs.setOcrScript(getActivity(), cl.get(0));
          SettingsPrefs.setUseTessScript(getActivity(), true);
          runOcr();
        } else {
          String ocr_lang = "";
          String ocr_name = "";

          // Selected names are matched back to their codes by index; codes are joined with "+" and
          // names appended with no separator, e.g. choosing the first and third of three languages
          // stores code0+code2.
          for (int i = 0; i < nLang; i++) {
            if (cl.contains((String) languageNames[i])) {
              if (ocr_lang.length() != 0)
                ocr_lang += "+";
              ocr_lang += languageCodes[i].toString();
              ocr_name += languageNames[i].toString();
            }
          }

          if (ocr_lang.length() > 0) {
            SettingsPrefs.setOcrLanguage(getActivity(), ocr_lang);
            SettingsPrefs.setOcrLanguageNames(getActivity(), ocr_name);
            SettingsPrefs.setUseTessScript(getActivity(), false);
            runOcr();
          }
        }


      }
    });

    builder.setView(choose_lang1);

    builder.create();

    // The row click listener handed to LanguageAdapter is empty; the adapter keeps the selection
    // itself, and OK reads it through getSelected.
    View.OnClickListener onLangClick = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
    };

    String[] items_lang= null, items_script = null;
    if (languageNames != null)
      items_lang = new String[languageNames.length];
    if (scriptNames != null)
      items_script = new String[scriptNames.length];
    ArrayList<String> checkedLang = new ArrayList<>();
    ArrayList<String> checkedScript = new ArrayList<>();
    // A script row is pre-checked when it equals the stored script exactly.
    for (int i = 0; i < nScript; i++) {
      if (ocrscript.equals(scriptNames[i]))
        checkedScript.add((String) scriptNames[i]);
      items_script[i] = (String) scriptNames[i];
    }


    for (int i = 0; i < nLang; i++) {
      // Each code is searched as a substring of the stored language, so a combined value such as
      // code0+code2 pre-checks both entries.
      if (ocrlang.contains(languageCodes[i])) {
        checkedLang.add((String) languageNames[i]);
      }
      items_lang[i] = (String) languageNames[i];
    }

    // The first list follows the stored script preference; the final copies below let the checkbox
    // listener rebuild either list with the same pre-checked entries.
    if (SettingsPrefs.isUseTessScript(getActivity()) && (items_script != null)) {
      languageAdapter = new LanguageAdapter(items_script, checkedScript, onLangClick, false);
      listView.setAdapter(languageAdapter);
    } else { // using tess langs
      languageAdapter = new LanguageAdapter(items_lang, checkedLang, onLangClick, true);
      listView.setAdapter(languageAdapter);
    }

    final String[] items_script_final = items_script, items_lang_final=items_lang;
    // The listener is attached after the earlier setChecked calls, so those calls do not rebuild
    // the adapter.
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          languageAdapter = new LanguageAdapter(items_script_final, checkedScript, onLangClick, false);
          listView.setAdapter(languageAdapter);
        } else {
          languageAdapter = new LanguageAdapter(items_lang_final, checkedLang, onLangClick, true);
          listView.setAdapter(languageAdapter);
        }
      }
    });

    builder.show();
  }

  /**
   * Inserts the clipboard pages after the long-pressed row; nothing happens outside the context
   * menu or when the clipboard is empty.
   */
  private void pastePages() {
    if (contextMenuInfo == null) {
      return;
    }

    int nPages = ItemStore.getCount();
    if (nPages == 0) {
      return;
    }

    ScanDocument doc = ScanDocument.getInstance();

    // Every clipboard page is inserted after the same long-pressed position, the last first, so
    // they keep their order. A cleared flag is inserted just after that index each time, so the
    // selection flags stay aligned with the pages.
    for (int i = nPages - 1; i >= 0; --i) {
      // E.g. pasting A and B after row 2 inserts B at 3, then A at 3, which moves B to 4, so the
      // rows read A, B.
      doc.insertAfter(getActivity(), contextMenuInfo.position, ItemStore.getItem(i));
      pagesAdapter.insertFlag(contextMenuInfo.position, false);
    }
    int firstPos = getListView().getFirstVisiblePosition();
    pagesAdapter.refresh();
    getListView().setSelectionFromTop(firstPos, 0);
    updateTitle(getActivity());
  }

  /**
   * Opens a preview of the long-pressed page's image as wide as its row, placed 46 pixels right of
   * and below the row's top-left corner; nothing shows when the row view is null.
   */
  private void previewPage() {
    if (contextMenuInfo == null) {
      return;
    }

    View v = contextMenuInfo.targetView;

    String path = ScanDocument.getInstance().getPageClamped(contextMenuInfo.position).pagePath();
    if (v != null) {
      PagePreviewView.show(getActivity(), path, v.getWidth(), v.getLeft() + 46, v.getTop() + 46);
    }
  }

  private void reeditPages() {
    if (!hasSelectedPages()) {
      return;
    }

    // The dialog receives the adapter's selection flag list and is reached only when at least one
    // page is selected.
    new ReeditOptionsDialog(getActivity(), pagesAdapter.getSelectedFlags());
  }

  protected void selectAllPages() {
    // Each flag change is followed by refresh so the rows redraw their checked state.
    pagesAdapter.selectAll();
    pagesAdapter.refresh();
  }

  protected void selectNonePages() {
    pagesAdapter.clearSelection();
    pagesAdapter.refresh();
  }

  /**
   * Wires gestures on the list, cast to DragDropListView: a swipe on a row asks to delete that
   * page, a drop moves the page and saves the order, a remove event toggles that row's selection,
   * and swiping is blocked while a drag is in progress.
   */
  void setupDragDrop() {
    final ListView v = getListView();

    if (v != null) {
      SwipeSelectController.ItemLongClickListener clearListener = new SwipeSelectController.ItemLongClickListener() {
        @Override
        public SwipeSelectController.UndoAction onDismiss(AbsListView view, int a) {
          // The row's item id is used as the page index, and deletion waits for the confirmation
          // dialog posted to the UI thread; returning null offers no undo action.
          int id = (int) pagesAdapter.getItemId(a);
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              confirmDeletePage(id);
            }
          });
          return null;
        }
      };
      dragUndoHelper = new SwipeSelectController(v, clearListener, SwipeSelectController.SelectMode.SINGLE_UNDO);
      // Swipe follows the swipe-to-delete preference; onDragStopped restores the same rule after a
      // drag.
      dragUndoHelper.setSwipeDisabled(!SettingsPrefs.isSwipeToDel(getActivity()));
    } else
      dragUndoHelper = null;

    final DragDropListView dragList = (DragDropListView) v;

    dragList.setDropListener(new DragDropListView.DropListener() {
      @Override
      public void drop(int from, int to) {
        // After the move the document is saved and a sync scheduled; in two-pane mode the drop
        // target becomes the current page and the host is notified, e.g. dragging row 4 to row 1
        // makes index 1 current.
        pagesAdapter.moveItem(from, to);
        dragList.setSelection(to);
        ScanDocument.getInstance().saveDocument();
        ScanDocument.getInstance().scheduleSync(getActivity());
        if (isTwoPane) {
          ((PagesListActivity) getActivity()).onDetailPause();
          ScanDocument.setCurrentPage(to);
          changeListener.onPagesChanged();
        }
      }
    });

    dragList.setRemoveListener(new DragDropListView.RemoveListener() {
      @Override
      public void remove(int position) {
        pagesAdapter.onSelectionChanged(pagesAdapter.getItem(position));
      }
    });


    dragList.setDragListener(new DragDropListView.DragListener() {

      @Override
      public void onDragStarted() {
        // Swipe stays off for the whole drag so a sideways movement during the drag is not taken
        // as a delete swipe.
        dragUndoHelper.setSwipeDisabled(true);
      }

      @Override
      public void drag(int from, int to) {
      }

      @Override
      public void onDragStopped() {
        dragUndoHelper.setSwipeDisabled(!SettingsPrefs.isSwipeToDel(getActivity()));
      }
    });

  }

  /**
   * Runs OCR on every page in parallel behind a progress dialog: counters and the cancel flag are
   * reset, one task per page is queued on a fixed pool, and a timer posts processedPageCount to
   * the Handler every 100 ms; once the count reaches the page count the Handler shows the word
   * count and average confidence, or resets the pages if the run was cancelled.
   */
  void runOcr() {
    if (ScanDocument.getInstance().getPageCount() == 0) {
      return;
    }

    if (!OcrLanguageManager.isStorageReady(getActivity())) {
      ScanDocument.getInstance().saveOcr(getActivity());
    }

    ScanDocument.getInstance().setAllRotation(0);
    ocrWordCount = 0;
    ocrConfidenceSum = 0;
    processedPageCount = 0;
    ocrCancelled = false;

    final ProgressDialog progress = new ProgressDialog(getActivity());
    progress.setMessage(getActivity().getString(R.string.processing));
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setProgress(0);
    progress.setCancelable(false);
    progress.setMax(ScanDocument.getInstance().getPageCount());

    final Timer timer = new Timer();

    // A Handler built without a looper argument is bound to the looper of the thread that creates
    // it, here the thread running this menu action, so the dialog calls in handleMessage run on
    // that thread.
    final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // what holds the number of finished pages, from the timer or a worker, or -1 from a
        // worker's uncaught exception handler.
        int new_value = msg.what;
        try {
          if (new_value >= 0) {
            progress.setProgress(new_value);

            // When storage is not ready the document's average quality is appended as a
            // percentage, e.g. "(75%)".
            String message = OcrLanguageManager.isStorageReady(getActivity()) ? getActivity().getString(R.string.processing) : getActivity().getString(R.string.processing)+"("+Integer.toString(ScanDocument.getInstance().getAverageQuality())+"%)";
            progress.setMessage(message);

            // The end is detected when the finished count equals the maximum, which was set to the
            // page count, e.g. 5 of 5.
            if (msg.what == progress.getMax()) {
              // finished
              timer.cancel();
              if (!ocrCancelled) {
                progress.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.ocr_result_title);
                // The average is the confidence sum divided by the page count and cast to int, so
                // the fraction is dropped.
                alertDialogBuilder.setMessage(String.format(getActivity().getString(R.string.ocr_results), ocrWordCount,
                    (int) (ocrConfidenceSum / ScanDocument.getInstance().getPageCount())));
                alertDialogBuilder.setPositiveButton(R.string.view_as_text, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface alert, int which) {
                    openViewAsText();
                  }
                });
                alertDialogBuilder.show();
                // backup
                ScanDocument.getInstance().scheduleSync(getActivity());
              } else {
                ScanDocument.getInstance().resetPages();
              }
            }
          } else {
            // exception
            timer.cancel();
            progress.dismiss();
          }
        } catch (Exception e) {
          // Any exception raised while handling a message, e.g. once the fragment has no activity,
          // stops the timer so polling ends.
          timer.cancel();
        }
      }
    };

    progress.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ScanDocument.getInstance().setAllRotation(1); // stop worker threads
        // Read when the count reaches the maximum, switching the outcome from the results dialog
        // to resetPages.
        ocrCancelled = true;
      }
    });

    progress.show();

    {
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          handler.sendEmptyMessage(processedPageCount);
        }
      };
      // Leaves one processor free but never drops below one thread: 4 processors give 3 threads, 1
      // processor gives 1.
      int n_procs = Math.max(AppEnvironment.getProcessorCount() - 1, 1);
      int n_pages = ScanDocument.getInstance().getPageCount();
      OcrWorker[] workers = new OcrWorker[n_procs];
      ExecutorService ex = Executors.newFixedThreadPool(n_procs);

      // One task per page index; at most n_procs run at a time and the rest wait in the pool's
      // queue.
      for (int i = 0; i < n_pages; i++) {
        ex.execute(new OcrWorker(i, handler));
      }
      // Queued tasks still run; the threads end once the queue is empty.
      ex.shutdown();

      // Polling starts at once and repeats every 100 ms until a Handler branch cancels the timer.
      timer.schedule(task, 0, 100);
    }
  }

  private boolean ocrCancelled = false;

  /**
   * Task for one page, run on a pool thread through execute: it OCRs its page through
   * getPageClamped and posts the new finished count to the Handler.
   */
  private class OcrWorker extends Thread {

    private int pageIndex;
    private Handler resultHandler;

    OcrWorker(int index, Handler handler) {
      pageIndex = index;
      resultHandler = handler;
    }

    @Override
    public void run() {
      // On an uncaught exception, -1 is sent so the handler dismisses the progress dialog. The
      // pool's thread runs this task, so the handler is set on it.
      Thread.currentThread().setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread th, Throwable th2) {
          resultHandler.sendEmptyMessage(-1);
        }
      });



      // results[0] is added to the word count and results[1] to the confidence sum; a null result
      // adds nothing but the page still counts as processed.
      int results[] = ScanDocument.getInstance().getPageClamped(pageIndex).runOcr(getActivity());

      // workers run in parallel, so the shared counters are updated under a lock
      int processed;
      synchronized (PagesListFragment.this) {
        if (results != null) {
          ocrWordCount += results[0];
          ocrConfidenceSum += results[1];
        }
        processedPageCount++;
        // Reading the count inside the lock gives each worker its own value to post, e.g. the
        // third page to finish posts 3.
        processed = processedPageCount;
      }
      resultHandler.sendEmptyMessage(processed);
    }
  }

  @Override
  public void onScanResult(Fragment f, int requestCode, int resultCode,
                           Intent data) {
    // Scan results arriving through ImagePickerUtils take the same path as ordinary results.
    onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Only RESULT_OK results are handled, tried in order with a return after the first handler that
   * takes the result: the save-folder tree, the scanner, the camera and the picker import; the PDF
   * export and compression request codes are checked after those.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (resultCode == Activity.RESULT_OK) {
      if (SaveImagesDialog.handleTreeResult(getActivity(), requestCode, resultCode, intent)) {
        return;
      }
    }
    // A scanner result outside batch mode with a current page opens area selection when that
    // preference is on; otherwise it reopens PageActivity for layout 0 or PagesListActivity for
    // any other layout with CLEAR_TOP, and layout 1 adds start_expanded.
    if ((resultCode == Activity.RESULT_OK)
        && CameraUtils.handleScannerResult(getActivity(), requestCode, resultCode, intent,
        CameraUtils.ScanAction.NEW_PAGE, "", null)
        && !CameraUtils.getBatchMode()
        && ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage()) != null) {
      if (SettingsPrefs.isScannerShowSelArea(getContext())) {
        startActivity(new Intent(getActivity(), SelectAreaActivity.class));
      } else {
        Intent selectAreaIntent = new Intent(getActivity(), SettingsPrefs.getUiLayout(getContext()) == 0 ? PageActivity.class : PagesListActivity.class);
        selectAreaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (SettingsPrefs.getUiLayout(getContext()) == 1)
          selectAreaIntent.putExtra("start_expanded", true);
        startActivity(selectAreaIntent);
      }
      return;
    }
    if ((resultCode == Activity.RESULT_OK)
        && CameraUtils.handleCameraResult(getActivity(), requestCode, resultCode,
        intent, CameraUtils.ScanAction.NEW_PAGE, "", null)) {
      if (CameraUtils.getBatchMode()) {
        return;
      }
      if (isTwoPane) {
        ((PagesListActivity) getActivity()).onDetailPause();
      }

      // A camera page that is missing or has invalid metadata goes to area selection, after a
      // bounds calculation is started if auto-select is on; a valid page goes straight to the
      // layout's page screen.
      Page page = ScanDocument.getInstance().getPageAt(ScanDocument.getInstance().getDisplayIndex());
      if ((page == null) || (!(new ScanMetadata(page.pagePath()).isValid()))) {
        if (SettingsPrefs.isAutoSelect(getActivity()))
          AppEnvironment.startPrimaryScan(getActivity(), ScanProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
        startActivity(new Intent(getActivity(), SelectAreaActivity.class));
      } else {
        Intent selectAreaIntent = new Intent(getActivity(), SettingsPrefs.getUiLayout(getActivity()) == 0 ? PageActivity.class : PagesListActivity.class);
        selectAreaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (SettingsPrefs.getUiLayout(getActivity()) == 1)
          selectAreaIntent.putExtra("start_expanded", true);
        startActivity(selectAreaIntent);
      }
      return;
    }
    if ((resultCode == Activity.RESULT_OK) && ImagePickerUtils.handlePickerResultForFragment(this, requestCode, resultCode, intent, false, "")) {
      if (isTwoPane) {
        ((PagesListActivity) getActivity()).onDetailPause();
      }
      return;
    }
    // The export branch has no return, so the compression check below still runs, though it
    // requires a different request code.
    if ((requestCode == AppEnvironment.requestCodeS) && (resultCode == Activity.RESULT_OK)) {
      PdfExporter.exportToUri(this, requestCode, resultCode, intent);
    }

    if ((resultCode == Activity.RESULT_OK) && (requestCode == AppEnvironment.requestCodeC)) {
      if (isTwoPane) {
        ((PagesListActivity) getActivity()).onDetailPause();
      }
      if (pagesAdapter != null) {
        pagesAdapter.notifyDataSetChanged();
      }
    }

  }

  public void onProcessStateChanged(ScanProcessor.ProcessState state) {
    // Only the PROCESSED state refreshes the rows, keeping the scroll position.
    if (state == ScanProcessor.ProcessState.STATE_PROCESSED)
      refreshListContent();
  }

  /**
   * Replaces the adapter and, in two-pane mode, pauses the detail while pages are still selected
   * in the document and resumes it otherwise; any exception from these steps is ignored, e.g. when
   * the list view is already gone.
   */
  public void onProcessFinished(ScanProcessor.ProcessState state) {
    try {
      pagesAdapter = new PagesAdapter(getActivity());
      setListAdapter(pagesAdapter);
      final ListView list = getListView();

      int firstPos = list.getFirstVisiblePosition();
      if (isTwoPane) {
        if (ScanDocument.getInstance().countSelected() > 0)
          ((PagesListActivity) getActivity()).onDetailPause();
        else
          ((PagesListActivity) getActivity()).onDetailResume();
      }
      list.setSelectionFromTop(firstPos, 0);
    } catch (Exception ignored) {
    }
  }

  /**
   * Shared by the options and context menus and returns true when the item was handled; cases that
   * end in break, such as the page sizes, opt-out and tags, fall through to return false, so the
   * caller also passes them to its superclass.
   */
  @Override
  public boolean onOptionsItemSelected2(int itemId) {
    switch (itemId) {
      case R.id.action_load: {
        ImagePickerUtils.launchPickerForFragment(this);
        return true;
      }

      case R.id.menu_camera: {
        startCamera();
        return true;
      }

      case R.id.menu_edit: {
        // Entering edit mode turns on drag mode in the adapter through refreshListContent, hides
        // the two-pane detail and switches the title to the selected count.
        inEditMode = true;
        refreshListContent();
        refreshMenu();
        if (isTwoPane) {
          ((PagesListActivity) getActivity()).hideDetail();
        }
        updateTitle(getActivity());
        return true;
      }

      case R.id.merge_pages:
        PageSizeDialogs.showMergeDialog(this);
        return true;

      case R.id.selectall: {
        selectAllPages();
        return true;
      }

      case R.id.selectnone: {
        selectNonePages();
        return true;

      }

      case R.id.delete: {
        // From the context menu with no selection the long-pressed page is deleted; with a
        // selection, or from the options menu, the selected pages are.
        if (contextMenuInfo != null) {
          if (pagesAdapter.hasSelection()) {
            confirmDeleteSelected();
          } else {
            confirmDeletePage(contextMenuInfo.position);
          }
        } else {
          confirmDeleteSelected();
        }
        updateTitle(getActivity());
        return true;
      }

      case R.id.rename: {
        renameDocument();
        return true;
      }

      case R.id.copy:
        copySelectedPages();
        return true;

      case R.id.paste:
        pastePages();
        return true;

      case R.id.preview: {
        previewPage();
        return true;
      }

      case R.id.savejpegs: {
        SaveImagesDialog.showSaveDialog(this);
        return true;
      }

      case R.id.docsize_custom: {
        // The custom size applies only when the size dialog's button is clicked, while the other
        // sizes apply at once; each installs the template, builds a new adapter, menu and title,
        // and in two-pane mode moves to page 0 and notifies the host.
        PageSizeDialogs.showSizeDialog(getActivity(), null, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

            PageTemplate p0 = PaperSizes.getCustomSize(getActivity());

            ScanDocument.getInstance().setPageView(p0);
            setListAdapter(pagesAdapter = new PagesAdapter(getActivity()));

            refreshMenu();
            updateTitle(getActivity());

            if (isTwoPane) {
              ((PagesListActivity) getActivity()).onDetailPause();
              ScanDocument.setCurrentPage(0);
              changeListener.onPagesChanged();
            }
          }
        });
        break;
      }

      case R.id.savepdf:
        PdfExporter.createPdfDocument(this);
        return true;

      case R.id.docsize_idcart: {
        PageTemplate p2 = PaperSizes.getCardSize(getActivity());

        ScanDocument.getInstance().setPageView(p2);
        setListAdapter(pagesAdapter = new PagesAdapter(getActivity()));
        refreshMenu();
        updateTitle(getActivity());

        if (isTwoPane) {
          ((PagesListActivity) getActivity()).onDetailPause();
          ScanDocument.setCurrentPage(0);
          changeListener.onPagesChanged();
        }

        break;
      }

      case R.id.docsize_drivercart_rus: {
        PageTemplate p2 = PaperSizes.getPhotoSize(getActivity());

        ScanDocument.getInstance().setPageView(p2);
        setListAdapter(pagesAdapter = new PagesAdapter(getActivity()));
        refreshMenu();
        updateTitle(getActivity());

        if (isTwoPane) {
          ((PagesListActivity) getActivity()).onDetailPause();
          ScanDocument.setCurrentPage(0);
          changeListener.onPagesChanged();
        }

        break;
      }

      case R.id.docsize_passport1: {
        PageTemplate p2 = PaperSizes.getCompactSize(getActivity());

        ScanDocument.getInstance().setPageView(p2);
        setListAdapter(pagesAdapter = new PagesAdapter(getActivity()));
        refreshMenu();
        updateTitle(getActivity());

        if (isTwoPane) {
          ((PagesListActivity) getActivity()).onDetailPause();
          ScanDocument.setCurrentPage(0);
          changeListener.onPagesChanged();
        }

        break;
      }

      case R.id.docsize_passport2: {
        PageTemplate p2 = PaperSizes.getWideSize(getActivity());

        ScanDocument.getInstance().setPageView(p2);
        setListAdapter(pagesAdapter = new PagesAdapter(getActivity()));
        refreshMenu();
        updateTitle(getActivity());

        if (isTwoPane) {
          ((PagesListActivity) getActivity()).onDetailPause();
          ScanDocument.setCurrentPage(0);
          changeListener.onPagesChanged();
        }

        break;
      }

      case R.id.optout_template: {
        // Releases the document's template and then rebuilds the list, menu and title the same way
        // a size change does.
        ScanDocument.getInstance().release();
        setListAdapter(pagesAdapter = new PagesAdapter(getActivity()));
        refreshMenu();
        updateTitle(getActivity());

        if (isTwoPane) {
          ((PagesListActivity) getActivity()).onDetailPause();
          ScanDocument.setCurrentPage(0);
          changeListener.onPagesChanged();
        }

        break;
      }

      case R.id.shareasjpegs: {
        ScanDocument.getInstance().shareImages(getActivity());
        return true;
      }

      case R.id.share: {
        PermissionHelper.requestFragmentStoragePermission(this, getView());
        return true;
      }

      case R.id.sendzip: {
        ScanDocument.getInstance().sendZip(getActivity());
        return true;
      }

      case R.id.reedit: {
        reeditPages();
        return true;
      }

      case R.id.printpdf: {
        PdfExporter.printDocument(getActivity());
        return true;
      }

      case R.id.compress: {
        AppUtils.startFragmentForResultCompat(this, new Intent(getActivity(), JpegOptimizerActivity.class), AppEnvironment.requestCodeC);
        return true;
      }

      case R.id.tags:
        FolderMover.showTagsDialog(getActivity());
        break;

      case R.id.quickmail:
        // quickmail and sendlink use the same feature check as OCR but pass 0 to the lock dialog.
        if (StoreConfig.isPaidFeatureAllowed(getActivity(), R.id.ocr_feature)) {
          AppUtils.showFeatureLockDialog(getActivity(), 0);
          return true;
        }
        new EmailShareHelper(getActivity(), ScanDocument.getInstance(), false);
        return true;

      case R.id.sendlink:
        if (StoreConfig.isPaidFeatureAllowed(getActivity(), R.id.ocr_feature)) {
          AppUtils.showFeatureLockDialog(getActivity(), 0);
          return true;
        }

        PermissionHelper.requestAccountPermission(this, getView());
        return true;

      case R.id.split: {
        showSaveAsDialog();
        updateTitle(getActivity());
        return true;
      }

      case R.id.done: {
        // Leaving edit mode turns off drag mode, shows the two-pane detail again and schedules a
        // sync.
        inEditMode = false;
        refreshListContent();
        refreshMenu();
        if (isTwoPane) {
          ((PagesListActivity) getActivity()).showDetail();
        }
        updateTitle(getActivity());

        // backup
        ScanDocument.getInstance().scheduleSync(getActivity());

        return true;
      }

      case R.id.action_ocr_all: {
        final boolean isStorageReady = OcrLanguageManager.isStorageReady(getActivity());

        // When OCR storage is not ready and engine four is not chosen, the language flow runs
        // first and does its own feature check; otherwise the check happens here and runOcr uses
        // the stored settings.
        if (!isStorageReady && !SettingsPrefs.isOcrEngineFour(getActivity())) {
          startOcrFlow();
        } else if (StoreConfig.isPaidFeatureAllowed(getActivity(), R.id.ocr_feature)) {
          AppUtils.showFeatureLockDialog(getActivity(), R.id.ocr_feature);
        } else {
          runOcr();
        }
        return true;
      }

      case R.id.view_as_text: {
        openViewAsText();
        return true;
      }

      default:
        break;
    }

    return false;
  }

  private void openViewAsText() {
    // The text view opens only when countExistingFiles finds some; with 0 the notrecognized
    // message is shown instead.
    final int n = ScanDocument.getInstance().countExistingFiles();
    if (n == 0) {
      AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
      builder1.setMessage(R.string.notrecognized);
      builder1.show();
    } else {
      Intent intent = new Intent(getActivity(), ViewAsTextActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (onOptionsItemSelected2(item.getItemId())) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // contextMenuInfo is cleared whether or not the item was handled, so a later options-menu
    // click cannot act on the old row.
    if (onOptionsItemSelected2(item.getItemId())) {
      contextMenuInfo = null;
      return true;
    } else {
      contextMenuInfo = null;
      return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getActivity().getMenuInflater();
    inflater.inflate(R.menu.pages_context, menu);
    // For the list the pressed row is recorded; outside edit mode preview shows only in
    // single-pane mode and the edit group is hidden, and paste shows only when the clipboard holds
    // items.
    if (v == getListView()) {
      contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
      if (!inEditMode) {
        menu.setGroupVisible(R.id.group_preview, !isTwoPane);
        menu.setGroupVisible(R.id.group_edit, false);
      }
      menu.setGroupVisible(R.id.group_paste, ItemStore.hasItems());
    }
  }

  private void registerPageContextMenu() {
    registerForContextMenu(getListView());
  }

  private SwipeSelectController dragUndoHelper = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setHasOptionsMenu makes the host call onCreateOptionsMenu; a sync of the current document is
    // also scheduled when the fragment is created.
    setHasOptionsMenu(true);
    ScanDocument.getInstance().scheduleSync(getActivity());
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // A new adapter on every resume makes the rows reflect the document as it is now, then the
    // list scrolls to the current page.
    setListAdapter(pagesAdapter = new PagesAdapter(getActivity()));
    restoreSelection();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results that PermissionHelper does not handle go to the base class.
    if (!PermissionHelper.handleFragmentPermissionResult(this, requestCode, permissions, grantResults)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onImportStarted() {
    Activity ctx = getActivity();
    // A new adapter is installed, then the pages selected in the document are processed with the
    // same startBatch and start2 pair used in onAttach.
    setListAdapter(pagesAdapter = new PagesAdapter(ctx));
    ScanProcessor pageProcessor = new ScanProcessor();
    pageProcessor.startBatch(ctx, true, ScanDocument.getInstance().countSelected(), ScanProcessor.ProcessMode.INDIVIDUAL);
    pageProcessor.start2(ctx);
  }

  @Override
  public void onImportFinished() {
    // Area selection opens as soon as the import ends.
    startActivity(new Intent(getActivity(), SelectAreaActivity.class));
  }
}
