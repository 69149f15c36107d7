package com.ralvavan.dp.kioskwidgets.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedController;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedListener;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;

/**
 * This class is used to display a splashscreen with the possibility to add a request monitoring system.<br />
 * It listens to the kiosk kit initialization and launches {@link #startMainActivity()} once it is ready,
 * or on error, keeping the splashscreen visible for at least the configured minimum delay.
 */
public abstract class SplashscreenActivity extends Activity implements KioskKitInitializedListener {

    /**
     * Uptime base taken in onCreate; getTimeElapsed and the minimum splash delay in forceStart are
     * both measured from this value.
     */
    protected long _timeStarted;
    /**
     * Posted and removed on _rootLayout, so buildUI must have run before any of the start-check
     * methods are called.
     */
    private Runnable _checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkCanStart();
        }
    };
    private FrameLayout _rootLayout;
    /**
     * Set before a start is actually scheduled, so every start path checks it to launch
     * startMainActivity at most once.
     */
    protected boolean _forceStartCalled;
    protected KioskKitInitializedController _kioskKitInitializedController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // uptimeMillis does not count deep sleep, so time spent asleep does not count toward the
        // minimum delay.
        _timeStarted = SystemClock.uptimeMillis();
        _forceStartCalled = false;

        buildUI();
        // Runs after buildUI, so _rootLayout already exists when the controller listener can call
        // forceStart.
        intialized();

    }

    protected void intialized() {

        _kioskKitInitializedController = KioskKitInitializedController.getInstance(this);

        // This anonymous listener is replaced right away by the activity itself, so its callbacks
        // take effect only if the controller calls them during this set.
        _kioskKitInitializedController.setKioskKitInitializedListener(new KioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean ready) {
                if(_kioskKitInitializedController.isReady()) {

                    // Once ready, forceStart is delayed 5000 ms so onUpdateSucceed or an error can
                    // start earlier; the flag stops a second start.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!_forceStartCalled)
                                forceStart();
                        }
                    }, 5000);
                }
            }

            @Override
            public void onErrorKioskKitInitializedHappened(ConnectionError connectionError) {
                // A DemoEnable error shows its message and keeps the splash 4000 ms before
                // starting; any other error starts at once.
                if(connectionError.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
                    showDialogError(connectionError.getMessage(), null);

                    if (!_forceStartCalled) {
                        // The flag is set before the 4000 ms wait so later callbacks cannot start
                        // a second time during the dialog.
                        _forceStartCalled = true;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                forceStart();
                            }
                        }, 4000);
                    }
                } else if (!_forceStartCalled)
                    forceStart();
            }

            @Override
            public void onUpdateSucceed() {

                if (!_forceStartCalled)
                    forceStart();

            }
        });

        // The activity itself becomes the listener; its callbacks repeat the anonymous ones above.
        _kioskKitInitializedController.setKioskKitInitializedListener(this);

        // Monitoring is tied to the kiosk controller here, once, as part of creation.
        RequestMonitor.initWhenKioskControllerIsReady(_kioskKitInitializedController.getKioskKitController());
    }

    /**
     * implements the UI display here. At the end of this method a call to {@link #onCreateView()} is made
     */
    protected void buildUI() {
        //creating the root layout
        _rootLayout = new FrameLayout(this);
        // LinearLayout params on a view used as the content view; setContentView sizes it to match
        // parent either way.
        _rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //creating the view in the child

        View backgroundView = onCreateView();
        _rootLayout.addView(backgroundView);

        setContentView(_rootLayout);
    }

    /**
     * call this method to know how much time has elapsed from when the activity was created
     *
     * @return elapsed time in milliseconds
     */
    public long getTimeElapsed() {
        long timeEnded = SystemClock.uptimeMillis();
        long elapsed = timeEnded - _timeStarted;

        return elapsed;
    }

    /**
     * perform a check once that determines if we can end the splashscreen and go to main activity
     *
     * @return true if we can go to main activity
     */
    protected boolean checkCanStart() {
        // Always true; subclasses override this to wait for their own work before starting.
        boolean canGo = true;

        //how you check depends on what kind of process you need to run before launching the start, so you replace this method accordingly

        if (!_forceStartCalled)
            forceStart();

        return canGo;
    }

    /**
     * launches the startMainActivity() method no matter what
     */
    protected void forceStart() {
        // Flag and listener are cleared first so no controller callback or delayed runnable can
        // start again.
        _forceStartCalled = true;
        _kioskKitInitializedController.setKioskKitInitializedListener(null);

        // Drops any pending delayed check so it cannot call forceStart a second time.
        removeStartCheck();

        int delay = 0;

        //keep the splashscreen on screen for at least the configured minimum delay

        int minDelay = getResources().getInteger(R.integer.splashscreen_minimum_delay);
        // Example: with a 2000 ms minimum and 700 ms elapsed, the start is posted 1300 ms later;
        // once the minimum has passed, the delay is 0.
        if (getTimeElapsed() < minDelay) {
            delay = (int) (minDelay - getTimeElapsed());
        }

        // startMainActivity still runs on a later message even when the delay is 0.
        Handler handler = SafeHandler.getInstance().createHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        }, delay);
    }

    protected void showDialogError(String msgError, Runnable onOk) {

        // Icon id 0 and an empty title; onOk may be null.
        DialogUtils.showSimpleDialog(this, 0, "", msgError, onOk);

    }

    /**
     * immediately called now, the checkCanStart() method
     */
    public void startCheckImmediately() {
        // Cancels a pending delayed check so the check does not also run again later.
        _rootLayout.removeCallbacks(_checkRunnable);
        _checkRunnable.run();
    }

    /**
     * start the check after a specific amount of time
     *
     * @param delayMillis delay in milliseconds
     */
    public void startCheckDelayed(long delayMillis) {
        // Only one delayed check is ever pending; a new call replaces the earlier one.
        _rootLayout.removeCallbacks(_checkRunnable);
        _rootLayout.postDelayed(_checkRunnable, delayMillis);
    }

    /**
     * remove effect of start check. You will have to call startCheckImmediately or branch to
     * startCheckDelayed to perform it again
     */
    public void removeStartCheck() {
        _rootLayout.removeCallbacks(_checkRunnable);
    }

    /**
     * replace method, called by buildUI as the place to put the content of the layout
     *
     * @return View representing the visual content of the layout
     */
    protected abstract View onCreateView();

    protected abstract void startMainActivity();

    @Override
    protected void onStart() {
        super.onStart();

        _kioskKitInitializedController.onStart();
    }

    @Override
    protected void onResume() {
        // The controller is notified before the framework resume, but is paused before
        // super.onPause.
        _kioskKitInitializedController.onResume();

        super.onResume();
    }

    @Override
    protected void onPause() {
        _kioskKitInitializedController.onPause();
        super.onPause();
    }

    @Override
    public void onKioskKitInitialized(boolean ready) {

        // The ready argument is ignored; the controller state decides.
        if(_kioskKitInitializedController.isReady()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!_forceStartCalled)
                        forceStart();
                }
            }, 5000);
        }
    }

    @Override
    public void onErrorKioskKitInitializedHappened(ConnectionError connectionError) {

        if(connectionError.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
            showDialogError(connectionError.getMessage(), null);

            if (!_forceStartCalled) {
                // Set before waiting so the 4000 ms dialog period cannot be cut short by another
                // callback.
                _forceStartCalled = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        forceStart();
                    }
                }, 4000);
            }
        } else if (!_forceStartCalled)
            forceStart();

    }

    @Override
    public void onUpdateSucceed() {

        if (!_forceStartCalled)
            forceStart();
    }

    public boolean isForceStartCalled() {
        return _forceStartCalled;
    }
}
