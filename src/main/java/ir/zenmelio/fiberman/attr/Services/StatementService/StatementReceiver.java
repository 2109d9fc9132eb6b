package ir.zenmelio.fiberman.attr.Services.StatementService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StatementReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
