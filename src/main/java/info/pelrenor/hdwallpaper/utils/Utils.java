package info.pelrenor.hdwallpaper.utils;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;

public class Utils {

    public static boolean isInternetAvaliable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network.
        return info != null && info.isConnected();
    }

    /**
     * The SHA hash of the app's signing certificate, Base64 encoded; sent as the Hashkey header.
     * Empty when it cannot be read (or context is null).
     */
    public static String getKeyHash(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // An unsigned build (as under Robolectric) has no signatures and sends an empty hash.
            for (Signature signature : info.signatures == null ? new Signature[0] : info.signatures) {
                // "SHA" is the JCA alias for SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Returns after the first signature. NO_WRAP keeps the value on one line for a
                // header.
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            // Any failure ends in the empty string below, not an exception.
            e.printStackTrace();
        }
        return "";
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // OK sends an empty message to the handler.
    public static void showAlertWithOkHandler(Context context, String title, String message, final Handler handler) {
        // Not cancelable, so OK is the only way to close the dialog and the handler always gets
        // its message.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (handler != null) {
                            // The message has what = 0.
                            handler.sendEmptyMessage(0);
                        }
                    }
                })
                .show();
    }

    public static String getOS() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The MediaStore content Uri of a saved image; the file is added to the store when it is not
     * there yet; when the store refuses file paths (scoped storage from API 29, as under
     * Robolectric), the file's own Uri instead. null when the file does not exist.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks the file up by its path in DATA. With several rows, the first one is used.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?",
                new String[]{filePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only a file that exists is inserted. Otherwise the result is null.
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            try {
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (IllegalArgumentException e) {
                return Uri.fromFile(imageFile);
            }
        }
        return null;
    }
}
