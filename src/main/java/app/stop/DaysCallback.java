/*
 * Receives the multi-day reply for a TimeLineFragment. A dias object rebuilds its list, and a
 * positive period total updates its title. A reply without dias empties the list, and request
 * errors are only logged.
 */
package app.stop;

import android.util.Log;

import app.worktime.ServerClient;

import com.taldevel.lightofworkandroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DaysCallback extends ServerClient.ResponseHandler {
    public final TimeLineFragment tl;

    public DaysCallback(TimeLineFragment tl) { this.tl = tl;}

    @Override
    public void onRequestError(String err) {
        Log.i(tl.logTag, err);
    }

    @Override
    public void onMultipleDaysData(JSONObject result) {
        try {
            if (result.has("dias")) {
                JSONObject daysJO = result.getJSONObject("dias");
                TimeLineFragment.showDays(tl, daysJO);
                if (result.has("segundosTotalesPeriodo")) {
                    long seconds = result.getLong("segundosTotalesPeriodo");
                    // A total of 0, or no total at all, leaves the period title as it was; a total
                    // of 3725 shows as the title text followed by ": 01:02:05".
                    if (seconds > 0L) {
                        String title = tl.getResources().getString(R.string.tl_title) + ": " + tl.formatDuration(seconds);
                        tl.periodText.setText(title);
                    }
                }
            }
            else {
                // A response without "dias" means no data: the list is emptied and the period
                // title is replaced with the no-data text.
                TimeLineFragment.showDays(tl, new JSONObject());
                tl.periodText.setText(tl.context.getResources().getString(R.string.tl_no_data));
            }
        } catch (JSONException e) {
            // A parse failure is only printed; if it happens before showDays, the list keeps its
            // previous content.
            e.printStackTrace();
        }
    }
}
