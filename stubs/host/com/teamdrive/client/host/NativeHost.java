// Stand-in for the Qt app's C++ side (the app's JNI functions and libfileshareutils), which implements
// every native method of com.alteria.nativecomponents. It is not rebuilt here: these Robolectric shadows
// record each call with its arguments in `calls` and print it; getMimeType and canOpenInSmartOffice
// answer from the file's extension. Registered in robolectric.properties.
package com.teamdrive.client.host;

import com.alteria.nativecomponents.JAppStateObserver;
import com.alteria.nativecomponents.JDatePicker;
import com.alteria.nativecomponents.JFileExporter;
import com.alteria.nativecomponents.JKeyboardHelper;
import com.alteria.nativecomponents.JMediaPicker;
import com.alteria.nativecomponents.JWebView;
import com.alteria.nativecomponents.LocalDocumentsProvider;
import com.alteria.nativecomponents.QmlApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentProvider;

public class NativeHost {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        String[] types = {
            "txt", "text/plain", "html", "text/html", "pdf", "application/pdf",
            "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
            "mp4", "video/mp4", "3gp", "video/3gpp",
            "doc", "application/msword",
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls", "application/vnd.ms-excel",
            "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt", "application/vnd.ms-powerpoint",
            "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        };
        for (int i = 0; i < types.length; i += 2)
            MIME_TYPES.put(types[i], types[i + 1]);
    }
    private static final List<String> OFFICE_EXTENSIONS = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf");

    static void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                call.append(", ");
            call.append(args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : String.valueOf(args[i]));
        }
        String text = call.append(')').toString();
        calls.add(text);
        System.out.println("host: " + text);
    }

    static String extension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    @Implements(JAppStateObserver.class)
    public static class AppStateObserver {
        @Implementation protected void signalAppInBackground(boolean inBackground) { record("signalAppInBackground", inBackground); }
        @Implementation protected void signalNetworkStateChange() { record("signalNetworkStateChange"); }
        @Implementation protected void log(int level, String message) { record("log", level, message); }
        @Implementation protected void openFileReference(String reference) { record("openFileReference", reference); }
    }

    @Implements(QmlApi.Companion.class)
    public static class QmlApiCompanion {
        @Implementation protected void navigationBarChanged(int height) { record("navigationBarChanged", height); }
        @Implementation protected void statusBarChanged(int height) { record("statusBarChanged", height); }
    }

    @Implements(JFileExporter.class)
    public static class FileExporter {
        @Implementation protected String getMimeType(String filePath) {
            record("getMimeType", filePath);
            return MIME_TYPES.get(extension(filePath));
        }
        @Implementation protected boolean canOpenInSmartOffice(String path) {
            record("canOpenInSmartOffice", path);
            return OFFICE_EXTENSIONS.contains(extension(path));
        }
        @Implementation protected void uploadFiles(String[] files) { record("uploadFiles", (Object) files); }
        @Implementation protected void uploadFileVersion(String path) { record("uploadFileVersion", path); }
    }

    @Implements(JMediaPicker.class)
    public static class MediaPicker {
        @Implementation protected void importDone(long cObjectPointer, int returnCode, String filePath) { record("importDone", cObjectPointer, returnCode, filePath); }
        @Implementation protected void emitAuthorized(long cObjectPointer) { record("emitAuthorized", cObjectPointer); }
        @Implementation protected void emitDenied(long cObjectPointer) { record("emitDenied", cObjectPointer); }
    }

    @Implements(JWebView.class)
    public static class WebView {
        @Implementation protected void loadFinished(long cObjectPointer, boolean successful) { record("loadFinished", cObjectPointer, successful); }
    }

    @Implements(JDatePicker.class)
    public static class DatePicker {
        @Implementation protected void dateSelected(long seconds, long objectPointer) { record("dateSelected", seconds, objectPointer); }
    }

    @Implements(JKeyboardHelper.class)
    public static class KeyboardHelper {
        @Implementation protected void keyboardChanged(long instance, int x, int y, int width, int height) { record("keyboardChanged", instance, x, y, width, height); }
    }

    @Implements(LocalDocumentsProvider.class)
    public static class DocumentsProvider extends ShadowContentProvider {
        @Implementation protected void setNativeFileProviderSharedFolder(String folder) { record("setNativeFileProviderSharedFolder", folder); }
        @Implementation protected void registerFileChange(long spaceID, String filePath) { record("registerFileChange", spaceID, filePath); }
    }
}
