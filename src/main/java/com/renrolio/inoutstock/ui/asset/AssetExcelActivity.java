/*
 * Lets the user save an .xlsx template, import asset rows from an .xlsx file, or export assets to
 * CSV, with the mode chosen by the "export" and "receipt" intent extras. In an online asset
 * session all of this is handed to AssetExcelOnline. Otherwise the screen builds its own buttons,
 * and each button opens a system document picker whose result comes back to onActivityResult under
 * its request code. File work runs on a background thread through run, which sets the busy flag,
 * disables the buttons and posts the outcome to the status line. Import takes two passes: reading
 * the rows, then a confirmed second run that writes them.
 */
package com.renrolio.inoutstock.ui.asset;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.AssetExcel;
import com.renrolio.inoutstock.data.repo.AssetLedgerFilter;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.sync.SyncPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AssetExcelActivity extends AppCompatActivity {
  /**
   * A unit of file work whose returned text becomes the status line. Any exception it throws is
   * reported by run's failure branch instead.
   */
  private interface Task {
    /**
     * Runs in the background and returns the status text to show.
     */
    String run() throws Exception;
  }
  private TextView status;
  private ProgressBar progress;
  /**
   * Buttons that busy() disables while a job is running.
   */
  private final List<View> actions = new ArrayList<>();
  private AssetExcelOnline online;
  private boolean exporting;
  private boolean receipt;
  /**
   * Changed only through busy() on the UI thread. While set, it blocks both a second run and the
   * back gesture.
   */
  private boolean busy;
  
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    if (!AssetUi.guard(this)) {
      return;
    }
    receipt = getIntent().getBooleanExtra("receipt",false);
    exporting = getIntent().getBooleanExtra("export",false);
    LinearLayout layout = AssetUi.screen(this, exporting ? R.string.asset_excel_export : R.string.asset_excel_import);
    // This branch returns early, so status, progress and actions are never created.
    // onActivityResult therefore forwards to online before it touches any of them.
    if (SyncPrefs.isOnlineAssetSession(this)) {
      online = new AssetExcelOnline(this, layout, exporting);
      getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          // Back is ignored while the online helper reports work in progress.
          if(!online.busy()){finish();}
        }
      });
      return;
    }
    if(!exporting) {
      AssetUi.text(layout, getString(receipt ? R.string.asset_excel_receipt_rules : R.string.asset_excel_opening_rules),true);
    }
    status = AssetUi.text(layout, "", false);
    status.setVisibility(View.GONE);
    progress = new ProgressBar(this);
    layout.addView(progress);
    progress.setVisibility(View.GONE);
    // Request codes: 1 = template, 2 = import, 3 = export
    if (exporting) {
      actions.add(AssetUi.button(layout, R.string.asset_excel_export, () -> document(3,"text/csv","assets.csv")));
    } else {
      actions.add(AssetUi.button(layout, R.string.asset_excel_template,
          () -> document(1, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
              receipt ? "asset-receipt.xlsx" : "asset-opening.xlsx")));
      actions.add(AssetUi.button(layout, R.string.asset_excel_choose, () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").addCategory(Intent.CATEGORY_OPENABLE), 2)));
    }
    AssetUi.text(layout, getString(exporting ? R.string.asset_excel_export_rules : R.string.asset_excel_rules),false);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          // Back is swallowed while a local job runs, so the screen stays open until its result is
          // posted.
          if(!busy){finish();}
        }
      });
  }
  
  /**
   * The code comes back as the requestCode in onActivityResult. EXTRA_TITLE only suggests a file
   * name in the picker.
   */
  private void document(int code, String type, String name) {
    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name), code);
  }
  
  private void busy(boolean value) {
    busy = value;
    progress.setVisibility(value ? View.VISIBLE : View.GONE);
    for (View view : actions) {
      view.setEnabled(!value);
    }
  }
  
  /**
   * A call made while busy is dropped without notice. The task runs on a thread named
   * "asset-excel", and both outcomes are applied on the UI thread.
   */
  private void run(Task task) {
    if (busy) {
      return;
    }
    busy(true);
    status.setVisibility(View.VISIBLE);
    status.setText(R.string.asset_excel_working);
    new Thread(() -> {
      try {
        String message = task.run();
        runOnUiThread(() -> {
          // The activity may have been destroyed while the thread ran, so its views are left
          // alone.
          if (isDestroyed()) {
            return;
          }
          busy(false);
          status.setText(message);
        });
      } catch (Exception error) {
        Log.w("AssetExcel", "Asset spreadsheet operation failed", error);
        runOnUiThread(() -> {
          if (isDestroyed()) {
            return;
          }
          busy(false);
          // An IllegalArgumentException with a message shows that message inside the failure text.
          // Any other error, or one with a null message, shows the generic file-error string.
          status.setText(getString(R.string.asset_excel_failed, error instanceof IllegalArgumentException && error.getMessage() != null ? error.getMessage() : getString(R.string.asset_excel_file_error)));
        });
      }
    }, "asset-excel").start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Without an online helper, resuming outside a local standalone session closes the screen.
    if(online != null){online.resume();}
    else if(!SyncPrefs.isLocalStandaloneSession(this)){finish();}
  }

  @Override
  protected void onDestroy() {
    if(online != null){online.close();}
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // A cancelled picker or a missing Uri does nothing.
    if (result != RESULT_OK || data == null || data.getData() == null) {
      return;
    }
    Uri uri = data.getData();
    if(online != null){online.result(code,uri);return;}
    if (code == 1) {
      run(() -> {
        // Mode "wt" truncates the chosen file, so shorter output leaves none of the old file's
        // bytes behind.
        try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
          if (stream == null) {
            throw new IOException(getString(R.string.asset_excel_file_error));
          }
          AssetExcel.template(this, stream);
        }
        return getString(R.string.asset_excel_template_saved);
      });
    }
    if (code == 3) {
      run(() -> {
        int count;
        try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
          if (stream == null) {
            throw new IOException(getString(R.string.asset_excel_file_error));
          }
          // The filter and the keyword come from the launching intent. Missing long extras default
          // to 0.
          Intent source = getIntent();
          AssetLedgerFilter filter = new AssetLedgerFilter(
              source.getStringExtra("report_dimension"),
              source.getStringExtra("report_value"),
              source.getLongExtra("report_since",0L),
              source.getLongExtra("report_until",0L));
          count = AssetExcel.export(this, stream, source.getStringExtra("keyword"),
              source.getLongExtra("category",0L), filter);
        }
        return getString(R.string.asset_excel_exported, count);
      });
    }
    if (code == 2) {
      run(() -> {
        List rows;
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
          if (stream == null) {
            throw new IOException(getString(R.string.asset_excel_file_error));
          }
          rows = AssetExcel.read(this, stream, receipt);
        }
        // One token is made per file read and handed to importCards when the user confirms.
        String token = UUID.randomUUID().toString();
        // busy(false) runs here, before the dialog appears, so the confirm button's run is not
        // rejected by the busy check.
        runOnUiThread(() -> {
          if (isDestroyed()) {
            return;
          }
          busy(false);
          new MaterialAlertDialogBuilder(this)
              .setTitle(R.string.asset_excel_import)
              .setMessage(getString(R.string.asset_excel_confirm, rows.size(), getString(receipt ? R.string.asset_receipt : R.string.asset_register)))
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(R.string.asset_excel_import, (dialog, which) -> run(() -> getString(R.string.asset_excel_imported,
                  AssetRepo.importCards(this, rows, receipt, token, done -> runOnUiThread(() -> {
                    if (!isDestroyed()) {
                      status.setText(getString(R.string.asset_excel_progress, done, rows.size()));
                    }
                  })))))
              .show();
        });
        // This text is set by the outer run after the dialog has been shown, so it sits beneath
        // the open dialog.
        return getString(R.string.asset_excel_ready, rows.size());
      });
    }
  }
}
