package com.ralvavan.dp.template.zavereader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.template.zavereader.ZaveReaderController;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.avecomics.darkjujuapp.R;

/**
 * Full screen progress view with a background image and a switcher between an indeterminate wait
 * panel and a download panel with title, bar and cancel button.
 */
public class ProgressionTaskView extends LinearLayout {

	/**
	 * String used to get the cancel button if wants to attach an Event Listener.
	 */
	public static final String ACTION_DOWNLOAD_CANCEL = "ActionDownloadCancel";

	/**
	 * The index of the WaitProgressBar in the _viewSwitcher.
	 * 
	 * @see #_viewSwitcher
	 */
	private static final int INDEX_WAIT_PROGRESS_BAR = 0;

	/**
	 * The index of the ZipDownloadProgressBar in the _viewSwitcher.
	 * 
	 * @see #_viewSwitcher
	 */
	private static final int INDEX_DOWNLOAD_PROGRESS_BAR = 1;

	/** The TextView describing the current fetch of the downloading. */
	private TextView _titleTextView;

	/** The {@link ProgressBar} showing the progress of the current download: version or data. */
	private ProgressBar _versionProgressBar;

	/** The {@link Button} used to cancel the downloads. */
	private Button _cancelButton;

	/**
	 * The ViewSwitcher used to switch the two loading state: Wait Download and Download.
	 * 
	 * The INDEX_WAIT_PROGRESS_BAR is the wait progress bar and the INDEX_DOWNLOAD_PROGRESS_BAR is
	 * the download progress bar.
	 */
	private ViewSwitcher _viewSwitcher;

	private LinearLayout _downloadLayout;

	private LinearLayout _waitLayout;

	private ImageView _imageBackground;

	/**
	 * Starts at -1, so the showWaitLayout call in the constructor displays child 0: adding the
	 * first child at index 0 leaves the switcher showing no child.
	 */
	private int _currentViewIndex = -1;

	/**
	 * Tracks whether the cancel button is detached, so repeated add or remove calls do not add it
	 * twice or remove it when absent.
	 */
	private boolean _isRemovedCancelButton;

	public ProgressionTaskView(Context context) {
		super(context);
		buildUI();
		// Called after buildUI because it uses the switcher built there.
		showWaitLayout();
	}

	private void buildUI() {
		// Set the gravity to be in the middle of the cell.
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.BLACK);

		FrameLayout frameLayout = new FrameLayout(getContext());

		_imageBackground = new ImageView(getContext());
		_imageBackground.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		_imageBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);

		_viewSwitcher = new ViewSwitcher(getContext());
		FrameLayout.LayoutParams paramsViewSwitcher = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		_viewSwitcher.setLayoutParams(paramsViewSwitcher);

		// Adds the progress bars in the view switcher.
		_viewSwitcher.addView(buildWaitProgressBar(), INDEX_WAIT_PROGRESS_BAR);
		// The insertion indices must match the INDEX constants, since showWaitLayout and
		// showDownloadLayout select children by them.
		_viewSwitcher.addView(buildDownloadProgressBar(), INDEX_DOWNLOAD_PROGRESS_BAR);

		// Set the animation to display the content.
		_viewSwitcher.setInAnimation(getContext(), android.R.anim.fade_in);
		_viewSwitcher.setOutAnimation(getContext(), android.R.anim.fade_out);

		frameLayout.addView(_imageBackground);
		frameLayout.addView(_viewSwitcher);

		addView(frameLayout);
	}

	private View buildWaitProgressBar() {
		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams paramsRelativeLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsRelativeLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayout.setLayoutParams(paramsRelativeLayout);
		relativeLayout.setGravity(Gravity.CENTER);

		_waitLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsLayout.gravity = Gravity.CENTER;
		_waitLayout.setLayoutParams(paramsLayout);

		int padding = Pixels.convertDipsToPixels(12);
		_waitLayout.setPadding(padding, padding, padding, padding);
		_waitLayout.setOrientation(VERTICAL);

		TextView waitText = new TextView(getContext());
		waitText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// This label is created empty and never added to the layout.
		waitText.setText("");
		waitText.setTextColor(Color.WHITE);
		waitText.setTypeface(Typeface.DEFAULT_BOLD);

		ProgressBar rootProgressBar = new ProgressBar(getContext());
		rootProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		rootProgressBar.setIndeterminate(true);

		_waitLayout.addView(rootProgressBar);

		relativeLayout.addView(_waitLayout);

		return relativeLayout;
	}

	private View buildDownloadProgressBar() {
		/** INIT THE RELATIVE LAYOUT. */
		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams paramsRelativeLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsRelativeLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayout.setLayoutParams(paramsRelativeLayout);
		relativeLayout.setGravity(Gravity.CENTER);

		/** INIT THE LINEAR LAYOUT. */
		_downloadLayout = new LinearLayout(getContext());
		_downloadLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		int paddingTB = Pixels.convertDipsToPixels(12);
		int paddingLR = Pixels.convertDipsToPixels(36);
		_downloadLayout.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
		_downloadLayout.setOrientation(VERTICAL);
		_downloadLayout.setGravity(Gravity.CENTER);

		/** INIT THE TITLE LABEL TEXT VIEW. */
		_titleTextView = new TextView(getContext());
		_titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		_titleTextView.setText(R.string.afdptzr_action_downloading);
		_titleTextView.setTextColor(Color.WHITE);
		_titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
		_titleTextView.setTextSize(18f);

		/** INIT THE DOWNLOAD PROGRESS. */
		_versionProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(200),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsLayout.topMargin = Pixels.convertDipsToPixels(8);
		_versionProgressBar.setLayoutParams(paramsLayout);
		_versionProgressBar.setIndeterminate(false);
		// Progress runs from 0 to 100: the first half is download, the second half is unzip.
		_versionProgressBar.setMax(100);

		/** INIT THE CANCEL BUTTON. */
		_cancelButton = new Button(getContext());
		LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsButton.topMargin = Pixels.convertDipsToPixels(18);
		_cancelButton.setLayoutParams(paramsButton);
		// The tag lets the controller's click listener recognise this button.
		_cancelButton.setTag(ACTION_DOWNLOAD_CANCEL);
		_cancelButton.setText(R.string.afdptzr_action_cancel);
		_isRemovedCancelButton = false;

		/** ADD ALL CHILDS. */
		_downloadLayout.addView(_titleTextView);
		_downloadLayout.addView(_versionProgressBar);
		_downloadLayout.addView(_cancelButton);
		relativeLayout.addView(_downloadLayout);

		return relativeLayout;
	}

	/**
	 * Shows the wait layout in the view switcher.
	 */
	public void showWaitLayout() {
		if (_currentViewIndex != INDEX_WAIT_PROGRESS_BAR) {
			// Set the current index to the current.
			_currentViewIndex = INDEX_WAIT_PROGRESS_BAR;

			_viewSwitcher.setDisplayedChild(INDEX_WAIT_PROGRESS_BAR);
		}
	}

	/**
	 * Shows the download layout in the view switcher.
	 */
	public void showDownloadLayout() {
		if (_currentViewIndex != INDEX_DOWNLOAD_PROGRESS_BAR) {
			// Resets the title, since an earlier unzip may have left the installing label.
			_titleTextView.setText(R.string.afdptzr_action_downloading);
			// Set the current index to the current.
			_currentViewIndex = INDEX_DOWNLOAD_PROGRESS_BAR;

			_viewSwitcher.setDisplayedChild(INDEX_DOWNLOAD_PROGRESS_BAR);
		}
	}

	/**
	 * Remove the download overlay layout
	 */
	public void removeDownloadLayout() {
		// _downloadLayout is a child of a RelativeLayout inside the switcher, so it is removed from
		// that parent.
		if (_downloadLayout.getParent() != null) {
			((ViewGroup) _downloadLayout.getParent()).removeView(_downloadLayout);
		}
	}

	public void removeCancelButton() {
		if (!_isRemovedCancelButton) {
			// Once removed, the button stays hidden until addCancelButton is called;
			// setUnzipProgress removes it because the install step is not cancelable.
			_downloadLayout.removeView(_cancelButton);
			_isRemovedCancelButton = true;
		}
	}

	public void addCancelButton() {
		if (_isRemovedCancelButton) {
			_downloadLayout.addView(_cancelButton);
			_isRemovedCancelButton = false;
		}
	}

	public void showInstallLabel() {
		_titleTextView.setText(R.string.afdptzr_action_installing);
	}

	public void showDownloadLabel() {
		_titleTextView.setText(R.string.afdptzr_action_downloading);
	}

	/**
	 * Sets the progress of the progress bar.
	 * 
	 * @param progress : A pourcentage representing the progress bar progression.
	 */
	public void setProgress(int progress) {
		// Show the progress bar update.
		showDownloadLayout();
		// Callers pass values already mapped to 0 to 100.
		_versionProgressBar.setProgress(progress);
	}

	/**
	 * Shows the download progress bar and updates increase the progression.
	 */
	public void setDownloadProgress(int progression) {
		// Show the download progression.
		showDownloadLayout();
		// Set the progression.
		setProgress((int) (progression / 2f));
	}

	/**
	 * Shows the extraction progress bar and updates its progression bar.
	 */
	public void setUnzipProgress(int progression) {
		// Remove the cancel button
		removeCancelButton();

		// Show the download progression.
		showDownloadLayout();

		// Display install label
		showInstallLabel();

		// Set the progression.
		setProgress(50 + (int) (progression / 2f));
	}

	/**
	 * Sets the controller of the current view.
	 * 
	 * @param zaveReaderController The controller to set.
	 * @see ZaveReaderController
	 */
	public void setController(ZaveReaderController zaveReaderController) {
		// Only the cancel button is wired; a null controller clears its listener.
		_cancelButton.setOnClickListener(zaveReaderController);
	}

	public void bindAllResources() {
		// Drawables are loaded here rather than at construction so that unbindAllResources can
		// release them while stopped.
		_imageBackground.setImageResource(R.drawable.afdptzr_app_background_final);
		setBackgroundColor(Color.BLACK);
		setPadding(0, 0, 0, 0);

		_downloadLayout.setBackgroundResource(R.drawable.afdptzr_app_popup_background);
		_waitLayout.setBackgroundResource(R.drawable.afdptzr_app_popup_background);
	}

	public void unbindAllResources() {
		// The background image view's image and the three backgrounds are cleared.
		_imageBackground.setImageDrawable(null);
		AQViewUtils.setBackgroundDrawable(this, null);
		AQViewUtils.setBackgroundDrawable(_downloadLayout, null);
		AQViewUtils.setBackgroundDrawable(_waitLayout, null);
	}
}
