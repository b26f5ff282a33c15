/*
 * Runs once a day to reset the DailyAlarm preferences and record the day this happened.
 * OnRestartClass compares the stored day with today to decide whether to run this receiver at once
 * or to schedule it for just after the next midnight.
 */
package selvitia.com.swarajkriyaapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;

public class BrFor12AmAlarmClearSP extends BroadcastReceiver
{
    Context context;
    String tagText = "";
    String valueText = "";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;

        // The DailyAlarm run flags hold for one day only
        context.getSharedPreferences("DailyAlarm", Context.MODE_PRIVATE).edit().clear().apply();

        // Today as unpadded day-month ("5-3"), the form OnRestartClass compares
        Calendar calendar = Calendar.getInstance(Locale.US);
        // MONTH is zero-based, hence the +1, and neither part is zero-padded, so the string
        // matches the one OnRestartClass builds.
        context.getSharedPreferences("MORE_DATA_DETAILS", Context.MODE_PRIVATE).edit()
                .putString("SPClearDate", calendar.get(Calendar.DAY_OF_MONTH) + "-" + (calendar.get(Calendar.MONTH) + 1))
                .apply();
    }

}
