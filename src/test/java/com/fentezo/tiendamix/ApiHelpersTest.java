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

import com.google.firebase.Timestamp$$ExternalSyntheticApiModelOutline0;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ApiHelpersTest extends AppTest {
    @Test public void helpersMakeThePlatformObjectsTheyName() {
        NotificationChannel channel = Timestamp$$ExternalSyntheticApiModelOutline0.m("offers", "Ofertas", 3);
        assertEquals("offers", channel.getId());
        assertEquals(3, channel.getImportance());
        assertEquals(Uri.parse("content://x"), Timestamp$$ExternalSyntheticApiModelOutline0.m(Uri.parse("content://x"), 1).getUri());
        Region region = new Region(0, 0, 10, 10);
        Map<Region, View> targets = new HashMap<>();
        targets.put(region, new View(app));
        AccessibilityNodeInfo.TouchDelegateInfo touch = Timestamp$$ExternalSyntheticApiModelOutline0.m(targets);
        assertEquals(1, touch.getRegionCount());
        assertEquals(ClassLoader.getSystemClassLoader(), Timestamp$$ExternalSyntheticApiModelOutline0.m("", ClassLoader.getSystemClassLoader()).getParent());
        EditorInfo info = new EditorInfo();
        Timestamp$$ExternalSyntheticApiModelOutline0.m(info, new String[]{"image/png"});
        assertArrayEquals(new String[]{"image/png"}, info.contentMimeTypes);
        Timestamp$$ExternalSyntheticApiModelOutline0.m(info, null);
        assertNull(info.contentMimeTypes);
    }
}
