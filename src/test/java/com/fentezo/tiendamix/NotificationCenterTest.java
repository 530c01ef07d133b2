/*
 * Covers the notification list screen: it loads items from the server, shows a loading state, an
 * empty text or an error text, and opens an item either as a toast or as a deep link back into
 * MainActivity. Opening an item also reports it as read, which the test confirms through the
 * server's record of this install. Pausing and resuming reloads the list, so a session change
 * takes effect on the next resume.
 */
package com.fentezo.tiendamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class NotificationCenterTest extends AppTest {
    private ActivityController<NotificationCenterActivity> open() {
        return Robolectric.buildActivity(NotificationCenterActivity.class).setup();
    }

    private static TextView emptyText(NotificationCenterActivity activity) {
        return activity.findViewById(R.id.txtEmpty);
    }

    @Test public void listsServerItemsAndOpensThem() {
        NotificationCenterActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.listNotifications);
        // Items arrive asynchronously, and the count reaching 2 shows the list has loaded.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingNotifications).getVisibility());
        assertEquals(View.GONE, emptyText(activity).getVisibility());
        // The list is given a size and laid out so its rows exist and can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Newest first: the holiday notice has no link, so its message is shown.
        list.getChildAt(0).performClick();
        assertEquals("El 24 cerramos a las 14:00.", ShadowToast.getTextOfLatestToast());
        list.getChildAt(1).performClick();
        // An item with a link opens MainActivity with that link as deep_link and closes the list.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://store.example/ofertas", opened.getStringExtra("deep_link"));
        assertTrue(activity.isFinishing());
        // Both items end up read on the server, the one shown as a toast as well as the one
        // opened.
        await(() -> device().read.contains("a:101") && device().read.contains("a:102"));
    }

    @Test public void showsEmptyAndErrorTextsAndBackCloses() throws Exception {
        // An empty array from the server shows the empty text instead of an error.
        server.store.put("notifications", new JSONArray());
        ActivityController<NotificationCenterActivity> controller = open();
        NotificationCenterActivity activity = controller.get();
        await(() -> emptyText(activity).getVisibility() == View.VISIBLE);
        assertEquals("No tienes notificaciones todavía.", emptyText(activity).getText().toString());
        new PersistentSessionStore(app).save("desconocido");
        // Resuming reloads the list. With the unknown session, the text ends with the server's 401
        // message.
        controller.pause().resume();
        await(() -> emptyText(activity).getText().toString().endsWith("La sesión persistente no es válida."));
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
