/*
 * Runs at launch to prepare the app. OpenCV is initialized once when the class loads. Each onStart
 * checks runtime permissions and requests any that are missing. Once none are missing, or the
 * request returns, initAppData rebuilds the storage folders, copies bundled raw resources into
 * storage and opens LoginActivity.
 */
package com.beltato.moooplus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ETLlearning.ETLPlays.R;

import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
    static {
        // initDebug loads the OpenCV libraries packaged with the app; the result is only logged
        // and does not stop startup.
        boolean res = OpenCVLoader.initDebug();
        Log.d("OpenCV", res ? "OpenCV: Init success!!" : "OpenCV: Init error!!");
    }

    void checkPermissions() {
        // Below API 23 permissions are granted at install, so setup runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.INTERNET,
                    Manifest.permission.WAKE_LOCK
            };

            List<String> missingPermissions = new ArrayList<>();

            for (String perm : permissions) {
                int res = checkSelfPermission(perm);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(perm);
                }
            }

            if (missingPermissions.size() > 0) {
                Log.d("ASS", "check permission");
                // Request code 1000 is matched in onRequestPermissionsResult.
                requestPermissions(missingPermissions.toArray(new String[0]), 1000);
            } else {
                Log.d("ASS", "start camera 1");
                initAppData();
            }
        } else {
            Log.d("ASS", "start camera 2");
            initAppData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.d("ASS", "Permission completed = " + requestCode);
        // Setup runs whatever the user chose, including when a permission is denied.
        if (requestCode == 1000) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initAppData();
                }
            });
        }
    }

    void initAppData() {
        // tmp is deleted and recreated on every setup, so each run starts with an empty temp
        // folder.
        StorageUtils.deleteStoragePath("tmp");
        StorageUtils.ensureDirectory("tmp");
        StorageUtils.ensureDirectory("Stories");
        StorageUtils.createPublishedFolder();
        StorageUtils.ensureDirectory("Published Project");
        StorageUtils.ensureDirectory("Thumbs");

        // Copied after the directories exist, since the files are written into the storage root.
        copyAssets();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String token = settings.getString("token", null);

        // The token is read but the login screen opens in every case.
        startActivity(new Intent(this, LoginActivity.class));
    }

    void copyAssets() {
        try {
            // An empty name makes sure the storage root itself exists before files are written to
            // it.
            StorageUtils.ensureDirectory("");

            InputStream is = getResources()
                    .openRawResource(R.raw.haarcascade_frontalface_alt);
            // The file name is appended directly to the storage directory string.
            File file = new File(StorageUtils.getStorageDir() + "haarcascade_frontalface_alt.xml");
            FileOutputStream fos = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int read;

            // Copies in 4096-byte chunks until read returns -1; an existing file is overwritten on
            // every start.
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }

            is.close();
            fos.close();


            is = getResources()
                    .openRawResource(R.raw.ft);
            file = new File(StorageUtils.getStorageDir() + "ft.dat");
            fos = new FileOutputStream(file);

            buffer = new byte[4096];
            read = 0;

            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }

            is.close();
            fos.close();

            is = getResources()
                    .openRawResource(R.raw.facemask);
            file = new File(StorageUtils.getStorageDir() + "facemask.png");
            fos = new FileOutputStream(file);

            buffer = new byte[4096];
            read = 0;

            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }

            is.close();
            fos.close();

            // Create no media file
            File nomedia = new File(StorageUtils.resolveStoragePath(".nomedia"));
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }

            Log.d("Nomedia", nomedia.exists() ? "Has nomedia" : "nomedia missing!");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the permission check and setup repeat each time the activity
        // becomes visible.
        checkPermissions();
    }
}
