/*
 * Background WorkManager job that fetches notifications with a blocking call and hands the
 * response's data object to MobileNotificationProcessor. A 401 or 403 clears the stored session,
 * the seen-key state and the posted notifications. That case ends as success, so it is not
 * retried. Any other failure asks for a retry.
 */
package com.fentezo.tiendamix;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public final class NotificationSyncWorker extends Worker {
    public NotificationSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull @Override public Result doWork() {
        try {
            JSONObject response = MobileApiClient.notificationsBlocking(getApplicationContext());
            JSONObject data = response == null ? null : response.optJSONObject("data");
            if (data != null) MobileNotificationProcessor.process(getApplicationContext(), data);
            // A null response or a missing data object still counts as success.
            return Result.success();
        } catch (MobileApiClient.ApiException error) {
            if (error.statusCode == 401 || error.statusCode == 403) {
                new PersistentSessionStore(getApplicationContext()).clear();
                new NotificationStateStore(getApplicationContext()).reset();
                NotificationHelper.clearAll(getApplicationContext());
                return Result.success();
            }
            return Result.retry();
        } catch (Exception error) {
            return Result.retry();
        }
    }
}
