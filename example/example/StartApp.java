package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fentezo.tiendamix.AppBrand;
import com.fentezo.tiendamix.MainActivity;
import com.fentezo.tiendamix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import host.Host;
import storestub.StoreServer;

/**
 * The README's start command: launches MainActivity under Robolectric, the way the device would,
 * after the host's part (Host.prepare), and prints what the app shows and what the store's stand-in
 * server recorded. The user answers "allow" when the app asks to post notifications, then the
 * scheduled notification sync runs once. With -Dupload, the user taps a page's file field and picks
 * those files in the system picker.
 *
 *   mvn -q test -Dtest=StartApp [-Ddeep_link=https://store.example/...] [-Dupload=file,file]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        StoreServer server = Host.prepare();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("deep_link", "");
        if (!link.isEmpty()) intent.putExtra("deep_link", link);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(33, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        Host.runUntil(() -> server.devices.values().stream().anyMatch(d -> "granted".equals(d.notificationsPermission) && !d.pushToken.isEmpty())
                && AppBrand.cachedLogo(app) != null && server.log.stream().anyMatch(line -> line.startsWith("GET /apk/")));
        Host.runUntil(() -> false == ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString().startsWith("Descargando"));

        System.out.println("Brand: " + AppBrand.name(app) + " " + AppBrand.primaryColor(app)
                + (AppBrand.cachedLogo(app) != null ? ", logo cached" : ", initials " + AppBrand.initials(app)));
        System.out.println("Status line: " + ((TextView) activity.findViewById(R.id.txtStatus)).getText());
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + next.getAction() + " " + next.getData());
        }
        String upload = System.getProperty("upload", "");
        if (!upload.isEmpty()) pickFiles(activity, webView, upload.split(","));
        WorkInfo sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("tiendamix_notification_sync").get().get(0);
        System.out.println("Notification sync: " + sync.getState() + " every " + sync.getPeriodicityInfo().getRepeatIntervalMillis() / 60000 + " min");
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(sync.getId());
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(sync.getId());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Host.runUntil(() -> shadowOf(notifications).size() >= 2);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification [" + notification.getChannelId() + "] " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + (notification.extras.containsKey(Notification.EXTRA_PICTURE) ? " (with picture)" : ""));
        }
        server.devices.forEach((id, device) -> System.out.println("Server device " + id + ": enrolled " + (device.enrolment != null)
                + ", push token " + (device.pushToken.isEmpty() ? "none" : "set") + ", notifications " + device.notificationsPermission
                + ", last activity " + (device.lastActivity > 0)));
        System.out.println("Server log:");
        server.log.forEach(line -> System.out.println("  " + line));
    }

    private static void pickFiles(MainActivity activity, WebView webView, String[] paths) {
        Uri[][] answer = {null};
        boolean[] answered = {false};
        ValueCallback<Uri[]> page = files -> {
            answer[0] = files;
            answered[0] = true;
        };
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, Host.fileField(FileChooserParams.MODE_OPEN_MULTIPLE));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("File picker: " + picker.intent.getAction() + " " + Arrays.toString(picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
                + (picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) ? ", several files" : ""));
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(new File(paths[0])));
        for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(new File(paths[i]))));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        Host.runUntil(() -> answered[0]);
        System.out.println(answer[0] != null ? "Upload: the page got " + Arrays.toString(answer[0])
                : "Upload refused: " + ShadowToast.getTextOfLatestToast());
    }
}
