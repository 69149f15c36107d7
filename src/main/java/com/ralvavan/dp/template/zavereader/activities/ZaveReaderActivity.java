package com.ralvavan.dp.template.zavereader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.template.zavereader.ZaveReaderController;
import com.ralvavan.dp.template.zavereader.widget.ProgressionTaskView;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.avecomics.darkjujuapp.R;

/**
 * Screen shown while AVE data is prepared; once the controller reports completion it launches the
 * reader and finishes itself.
 */
public class ZaveReaderActivity extends Activity implements ZaveReaderController.AVEDataListener, IReaderFactory.EventsListener<Intent> {

    private ZaveReaderController _zaveReaderController;

    private ProgressionTaskView _zaveReaderLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Build the UI of the class : ProgressionTaskView.
        buildUI();

        // Build the controller (it's an onClickListener and it contains too all
        // the download process).
        _zaveReaderController = new ZaveReaderController(_zaveReaderLayout, this);
    }

    /**
     * Set the content of the view.
     */
    protected void buildUI() {
        // Create the ProgressionTaskView with the current context.
        _zaveReaderLayout = new ProgressionTaskView(this);
        _zaveReaderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Set the content view.
        setContentView(_zaveReaderLayout);
    }

    @Override
    protected void onStart() {
        // Resources are bound before super.onStart and released after super.onStop, so they only
        // exist while the activity is visible.
        _zaveReaderController.bindAllResources();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        _zaveReaderController.unbindAllResources();
    }

    @Override
    protected void onDestroy() {
        // The download listener added on each start is released once the screen is closed.
        ZaveDownloadManager.getInstance(this).removeListener(_zaveReaderController);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Broadcasts are received only between onResume and onPause, so progress events while
        // paused are not delivered here.
        _zaveReaderController.unregisterBroadcasts();
    }

    @Override
    protected void onResume() {
        _zaveReaderController.registerBroadcasts();

        super.onResume();
    }

    /**
     * Starts a reader to read the AVE document at PATH.
     *
     * @param path The path of the AVE Document.
     */
    protected void startReaderActivity(String path, String docIssueKey, String aqHash) {
        // Add some option to the reader in the intent used to launch the reader.
        String readerFitInBestLayout = getResources().getString(R.string.reader_fit_in_best_layout);
        // Any resource value other than "true", ignoring case, turns the option off.
        boolean extraOptionFitInBestLayout = readerFitInBestLayout.equalsIgnoreCase("true");

        // Skips launching when the activity is already finishing, so a late completion callback
        // cannot start a second reader.
        if (this.isFinishing() == false) {
            // Display the AVE document.
            IReaderFactory readerFactory = new ReaderFactory(this, path);
            readerFactory.putExtraIntegrityInfo(aqHash, docIssueKey);
            readerFactory.putExtra("ExtraOptionFitInBestLayout", extraOptionFitInBestLayout);
            readerFactory.start(this);

            // Fade in the animation when starting the reader.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finished after the launch so that back navigation from the reader does not return to
            // this screen.
            ZaveReaderActivity.this.finish();
        }
    }

    @Override
    public void onCompletedAVEData(String path, String docIssueKey, String aqHash) {
        // When the AVE data is complete, starts the reader working
        // with the AVE Document.
        startReaderActivity(path, docIssueKey, aqHash);
    }

    @Override
    public void onActivityFinish() {
        finish();
    }

    @Override
    public void onDocTypeDetermined(Intent intent) {
        // Only the default reader class is swapped for the private one; any other reader component
        // is started as given.
        if (intent.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity")) {
            intent.setClass(this, ReaderPrivateActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public void onDocTypeDeterminationException(Exception e) {
        // The exception message fills the placeholder in the localized error text.
        String errorMessage = String.format(getString(com.ralvavan.stats.R.string.afdpreader_fatal_error_cant_find_reader), e.getMessage());

        DialogUtils.showSimpleDialog(this, -1, getString(com.ralvavan.stats.R.string.afdpreaderengine_dialog_title_error), errorMessage, null);
        e.printStackTrace();
    }
}
