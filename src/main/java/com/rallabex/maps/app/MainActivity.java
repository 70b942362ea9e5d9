/*
 * Hosts the map screen: onCreate sets up crash reporting, the content resolver, the layout and
 * ads, then builds the AppController and one DialogController per dialog tag, which dialogs fetch
 * through getAlertDialogController. Lifecycle, permission, result, configuration and back-press
 * callbacks are forwarded to the controller. The tile download service is started and bound in
 * onStart with a listener from the controller, and unbound in onStop. VIEW intents, whether
 * launching the activity or delivered later, import a track from their data URI.
 */
package com.rallabex.maps.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.coderminus.maps.R;
import com.rallabex.maps.app.dialogs.CalculateCacheDialogController;
import com.rallabex.maps.app.dialogs.DialogController;
import com.rallabex.maps.app.dialogs.DownloadQueueDialogController;
import com.rallabex.maps.app.dialogs.SelectLayersDialogController;
import com.rallabex.maps.app.dialogs.SelectMapDialogController;
import com.rallabex.maps.app.dialogs.SelectOverlaysDialogController;
import com.rallabex.maps.app.dialogs.SelectTracksDialogController;
import com.rallabex.maps.provider.db.tracks.TracksProviderHelper;
import com.rallabex.maps.service.TileDownloadService;
import com.rallabex.maps.service.TileDownloadServiceConnection;
import com.rallabex.mapson.app.BuildConfig;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity {

    // region fields
    private AppController mController;
    @NonNull
    private Map<String, DialogController> mDialogControllers = new HashMap<>();
    /**
     * Guards doUnbindService so unbinding happens only after a bind in this instance.
     */
    boolean mIsBound;

    // endregion

    // region initialization

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // crash reporting
        Fabric.with(this, new Crashlytics());

        // Runs before init creates the AppController.
        AppContentResolver.init(getContentResolver());
        // set content view
        setContentView(R.layout.activity_main);

        AdManager.initialize(this);

        // init
        init(savedInstanceState);

        // Also handles the launching intent, not only later ones delivered to onNewIntent; a
        // recreated activity has handled it already.
        if (savedInstanceState == null) {
            processIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        String action = intent.getAction();
        // Only a VIEW action matches, compared case-insensitively; a null or other action is
        // ignored, and the data URI is passed to the import as received.
        if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            TracksProviderHelper.importTrack(getContentResolver(), data);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setStrictMode() {
        if (BuildConfig.DEVELOPER_MODE) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog()
                    .penaltyDeath();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                vmPolicyBuilder.detectLeakedClosableObjects();
            }
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }
    }

    private void init(Bundle savedInstanceState) {

        // Created first because every dialog controller below takes the controller or one of its
        // providers.
        mController = new AppController(this, savedInstanceState);

        mDialogControllers.put(CalculateCacheDialogController.TAG,
                new CalculateCacheDialogController(mController.getMapStateProvider(),
                        mController.getCacheAreaCancelListener()));
        mDialogControllers.put(SelectLayersDialogController.TAG,
                new SelectLayersDialogController(mController.getMapStateProvider()));
        mDialogControllers.put(SelectOverlaysDialogController.TAG,
                new SelectOverlaysDialogController(mController.getUiStateProvider(), mController));
        mDialogControllers.put(DownloadQueueDialogController.TAG,
                new DownloadQueueDialogController(mController, getContentResolver(), this,
                        getSupportLoaderManager()));
        mDialogControllers.put(SelectTracksDialogController.TAG,
                new SelectTracksDialogController(mController));
        mDialogControllers.put(SelectMapDialogController.TAG,
                new SelectMapDialogController(mController));

        runDiagnostics();

        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void checkDangerousPermissions() {
        // Called from onResume, so permissions are checked again each time the activity returns to
        // the foreground.
        PermissionCheckHelper.checkWriteExternalStoragePermission(this, mController);
    }

    // endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request code and grant results are forwarded; the permission names are not
        // passed on.
        PermissionCheckHelper.onRequestPermissionsResult(requestCode, grantResults, mController);
    }

    private void runDiagnostics() {
        // checks external storage state in the background
        new AsyncTask<Void, Void, Void>() {
            @Nullable
            @Override
            protected Void doInBackground(Void... params) {
                isExternalStorageAvailable();
                isExternalStorageWritable();

                return null;
            }

            private boolean isExternalStorageWritable() {
                String state = Environment.getExternalStorageState();
                return Environment.MEDIA_MOUNTED.equals(state);
            }

            private boolean isExternalStorageAvailable() {
                String state = Environment.getExternalStorageState();
                return Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            }
        }.execute();
    }

    // region lifecycle methods
    @Override
    protected void onPause() {
        super.onPause();
        mController.onPause();
    }

    @Override
    protected void onStart() {
        // The service is bound and its listener registered before the controller's onStart runs.
        doBindService();
        mController.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The controller stops before the service connection is dropped.
        mController.onStop();
        doUnbindService();
        super.onStop();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Called here rather than in onResume, so it runs after the activity's fragments have been
        // resumed.
        mController.onResume();
    }


    @Override
    protected void onResume() {
        // check for missing permissions
        checkDangerousPermissions();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The controller shuts down before the framework tears the activity down.
        mController.stopAll();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The controller writes its state into the Bundle before the framework saves view and
        // fragment state.
        mController.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mController.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {

        // A true result lets the default back handling run, for example finishing the activity;
        // false means the controller consumed the press.
        if (mController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    // endregion

    // region work with Service

    /**
     * Binds Background Service
     */
    void doBindService() {

        Intent intent = new Intent(this, TileDownloadService.class);
        // Starting as well as binding keeps the service running after unbindService until it is
        // stopped, since a started service outlives its bindings.
        startService(intent);
        bindService(intent, TileDownloadServiceConnection.getInstance(), Context.BIND_AUTO_CREATE);
        // The connection is a shared singleton, so setting the listener replaces any earlier one.
        TileDownloadServiceConnection.getInstance().setServiceListener(mController.createDownloadServiceListener());
        mIsBound = true;
    }

    /**
     * UnBinds Background Service
     */
    void doUnbindService() {
        if (mIsBound) {
            // Clears the connection's own state before the system binding is released.
            TileDownloadServiceConnection.getInstance().unbind();
            unbindService(TileDownloadServiceConnection.getInstance());
            mIsBound = false;
        }
    }

    // endregion

    // region public interface
    public AppController getRouter() {
        return mController;
    }

    public DialogController getAlertDialogController(String dialogControllerTag) {
        // Returns null for a tag not registered in init.
        return mDialogControllers.get(dialogControllerTag);
    }

    /**
     * Returns the same instance as getRouter.
     */
    public AppController getController() {
        return mController;
    }

    // endregion

}
