package selvitia.com.swarajkriyaapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the clear broadcast that OnRestartClass schedules or sends.
 */
public class BrFor12AmAlarmClearSP extends BroadcastReceiver
{
    Context context;
    String tagText = "";
    String valueText = "";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
    }

}
