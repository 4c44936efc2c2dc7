/*
 * Exposes two Capacitor calls to the web layer: one requests the media-read permissions that fit
 * the running Android version, the other opens an image and returns its GPS position, altitude and
 * capture time. requestPhotoPermissions hands the call to the framework, which calls
 * onPermissionsResult once the user answers. getMetadata reads the stored grant state of
 * accessMediaLocation to decide whether to ask MediaStore for the original file. Requesting
 * permissions first therefore affects what getMetadata can return, since location tags of shared
 * media may be redacted without that grant.
 */
package cz.selsatia.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.InputStream;

@CapacitorPlugin(
    name = "ExifReader",
    permissions = {
        @Permission(alias = "readMediaImages", strings = { Manifest.permission.READ_MEDIA_IMAGES }),
        @Permission(alias = "readExternalStorage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
        @Permission(alias = "accessMediaLocation", strings = { Manifest.permission.ACCESS_MEDIA_LOCATION })
    }
)
public class ExifReaderPlugin extends Plugin {

    private static final String TAG = "ExifReader";

    /**
     * Request runtime permissions needed to read photo EXIF from MediaStore.
     */
    @PluginMethod
    public void requestPhotoPermissions(PluginCall call) {
        // From API 33, image access uses READ_MEDIA_IMAGES instead of the generic storage
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAliases(
                new String[]{ "readMediaImages", "accessMediaLocation" },
                call,
                "onPermissionsResult"
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissionForAliases(
                new String[]{ "readExternalStorage", "accessMediaLocation" },
                call,
                "onPermissionsResult"
            );
        } else {
            // Below API 29 ACCESS_MEDIA_LOCATION does not exist, so only the storage permission is
            // requested.
            requestPermissionForAliases(
                new String[]{ "readExternalStorage" },
                call,
                "onPermissionsResult"
            );
        }
    }

    @PermissionCallback
    private void onPermissionsResult(PluginCall call) {
        // Resolves with an empty object whether the user granted or denied, so the web side must
        // check permission state itself.
        call.resolve(new JSObject());
    }

    /**
     * Read EXIF metadata (GPS coordinates and dateTime) from the given media URI.
     * 
     * @param call PluginCall containing a 'uri' parameter (content:// or a file path URI);
     *             resolves with keys: lat, lng, altitude (optional), dateTime (optional)
     */
    @PluginMethod
    public void getMetadata(PluginCall call) {
        String uri = call.getString("uri");
        
        if (uri == null || uri.isEmpty()) {
            call.reject("Missing uri parameter");
            return;
        }

        Context context = getContext();
        if (context == null) {
            call.reject("Context not available");
            return;
        }

        try {
            ExifInterface exif;
            Uri fileUri = Uri.parse(uri);
            if ("content".equals(fileUri.getScheme())) {
                // The original, unredacted file is requested only when the location grant is
                // present; otherwise the plain URI is opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getPermissionState("accessMediaLocation") == PermissionState.GRANTED) {
                    fileUri = MediaStore.setRequireOriginal(fileUri);
                }
                ContentResolver resolver = context.getContentResolver();
                // ExifInterface parses the attributes in its constructor, so the stream can be
                // closed when this block ends.
                try (InputStream stream = resolver.openInputStream(fileUri)) {
                    // ContentResolver.openInputStream may return null, for example when the
                    // provider crashed.
                    if (stream == null) {
                        call.reject("Cannot open stream for uri");
                        return;
                    }
                    exif = new ExifInterface(stream);
                }
            } else {
                String path = fileUri.getPath();
                if (path == null) {
                    call.reject("Cannot resolve file path from uri");
                    return;
                }
                exif = new ExifInterface(path);
            }
            
            JSObject result = new JSObject();
            
            // Extract GPS coordinates
            float[] latLng = new float[2];
            // getLatLong returns false when the GPS tags are absent or incomplete; then lat, lng
            // and altitude are all omitted rather than sent as zero.
            if (exif.getLatLong(latLng)) {
                result.put("lat", latLng[0]);
                result.put("lng", latLng[1]);
                
                // Try to get altitude if available
                double altitude = exif.getAltitude(Double.NaN);
                if (!Double.isNaN(altitude)) {
                    result.put("altitude", altitude);
                }
            }
            
            // Extract datetime (prefer DateTimeOriginal, fallback to DateTime)
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            // The fallback order means a camera capture time wins over a file-modification
            // DateTime when both exist.
            if (dateTime == null) {
                dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (dateTime != null) {
                result.put("dateTime", dateTime);
            }
            
            call.resolve(result);
            
        } catch (IOException e) {
            Log.e(TAG, "EXIF read error", e);
            call.reject("Failed to read EXIF data: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Unexpected EXIF error", e);
            call.reject("Unexpected error reading EXIF: " + e.getMessage());
        }
    }
}
