package com.fentezo.tiendamix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.graphics.Region;
import android.net.Uri;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import com.google.firebase.ApiHelpers;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ApiHelpersTest extends AppTest {
    @Test public void helpersMakeThePlatformObjectsTheyName() {
        NotificationChannel channel = ApiHelpers.newNotificationChannel("offers", "Ofertas", 3);
        assertEquals("offers", channel.getId());
        assertEquals(3, channel.getImportance());
        assertEquals(Uri.parse("content://x"), ApiHelpers.newTriggerContentUri(Uri.parse("content://x"), 1).getUri());
        Region region = new Region(0, 0, 10, 10);
        Map<Region, View> targets = new HashMap<>();
        targets.put(region, new View(app));
        AccessibilityNodeInfo.TouchDelegateInfo touch = ApiHelpers.newTouchDelegateInfo(targets);
        assertEquals(1, touch.getRegionCount());
        assertEquals(ClassLoader.getSystemClassLoader(), ApiHelpers.newDelegateLastClassLoader("", ClassLoader.getSystemClassLoader()).getParent());
        EditorInfo info = new EditorInfo();
        ApiHelpers.setContentMimeTypes(info, new String[]{"image/png"});
        assertArrayEquals(new String[]{"image/png"}, info.contentMimeTypes);
        ApiHelpers.setContentMimeTypes(info, null);
        assertNull(info.contentMimeTypes);
    }
}
