/*
 * Screen that lists this installation's notifications. onCreate wires the list to an adapter, and
 * each onResume reloads from the API. The load turns the response's data.items array into
 * NotificationItem rows, or shows an empty or error message. Tapping a row marks it read locally
 * and on the server. It then either hands the row's deep link to MainActivity and closes, or shows
 * the message as a toast.
 */
package com.fentezo.tiendamix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationCenterActivity extends AppCompatActivity {
    private ProgressBar loading;
    private TextView empty;
    private NotificationAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        loading = findViewById(R.id.loadingNotifications);
        empty = findViewById(R.id.txtEmpty);
        RecyclerView list = findViewById(R.id.listNotifications);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationAdapter(this::openItem);
        list.setAdapter(adapter);
    }

    @Override protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the screen returns to
        // the foreground.
        if (adapter != null) load();
    }

    private void load() {
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        MobileApiClient.notifications(this, (response, error) -> {
            loading.setVisibility(View.GONE);
            // On error the list is emptied so no earlier rows remain, and the error text is
            // appended to the empty message.
            if (error != null) {
                empty.setText("No se pudieron sincronizar los avisos de esta instalación.\n\n" + error.getMessage());
                empty.setVisibility(View.VISIBLE);
                adapter.setItems(new ArrayList<>());
                return;
            }
            List<NotificationItem> items = new ArrayList<>();
            JSONObject data = response.optJSONObject("data");
            JSONArray array = data == null ? null : data.optJSONArray("items");
            // A missing data object or items array gives an empty list, and entries that are not
            // JSON objects are skipped.
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) items.add(new NotificationItem(object));
                }
            }
            adapter.setItems(items);
            // The empty text was hidden at the start of load, and it is shown again only once the
            // parsed list is known to be empty.
            if (items.isEmpty()) {
                empty.setText("No tienes notificaciones todavía.");
                empty.setVisibility(View.VISIBLE);
            }
        });
    }

    private void openItem(NotificationItem item) {
        // The row is marked read before the server call so the list updates at once. The markRead
        // callback ignores its result, so a failed call is not reflected on screen.
        item.read = true;
        adapter.notifyDataSetChanged();
        MobileApiClient.markRead(this, item.key, (response, error) -> {
        });
        // An empty or null deep link falls back to a toast. With CLEAR_TOP and SINGLE_TOP, a
        // MainActivity already in the task receives the intent instead of a new copy being
        // stacked.
        if (item.deepLink != null && !item.deepLink.isEmpty()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("deep_link", item.deepLink);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, item.message, Toast.LENGTH_SHORT).show();
        }
    }
}
