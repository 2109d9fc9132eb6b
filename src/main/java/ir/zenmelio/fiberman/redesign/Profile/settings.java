/*
 * Settings screen showing the installed app version and one switch whose state is kept in the
 * private "appSettings_1" preferences under "getStatementNotification". initViews loads the
 * layout, fills in the version text and sets the switch from the stored value. Only after that
 * does it attach the listener that writes each change back. Home and back both finish with
 * TransitionUtils.exitTransition, and onCreate registers the screen with TrackerSetup as
 * "SettingsScrn".
 */
package ir.zenmelio.fiberman.redesign.Profile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;

public class settings extends BaseActivity {

    //region View-Type Declare

    Toolbar toolbar;
    Switch notificationSwitch;

    //endregion

    //region protected methods

    @Override
    protected void initListeners()
    {
        super.initListeners();
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        setContentView(R.layout.profile_settings);

        toolbar = findViewById(R.id.settingsToolbar);
        notificationSwitch = findViewById(R.id.notificationSwitch);

        TextView version = findViewById(R.id.setting_appversion);

        try
        {
            // getPackageInfo throws NameNotFoundException when the package cannot be found; the
            // catch only logs, so the version view keeps the layout's own text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            version.setText("نسخه " + versionName);
        }
        catch (Exception ex)
        {
            Log.e("FiberErr", "settings: " + ex.getMessage());
        }

        // The contains check only chooses between two false defaults: a missing key and a stored
        // false both leave the switch unchecked, and only a stored true checks it.
        boolean getStatementNotification = (
                getSharedPreferences("appSettings_1", Context.MODE_PRIVATE).contains("getStatementNotification") ?
                        getSharedPreferences("appSettings_1", Context.MODE_PRIVATE).getBoolean("getStatementNotification", false) : false
        );
        notificationSwitch.setChecked(getStatementNotification);

        // The listener is attached after setChecked, so setting the initial state writes nothing.
        // From here each toggle stores the new value with apply(), which returns before the disk
        // write finishes.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                getSharedPreferences("appSettings_1",Context.MODE_PRIVATE).edit().putBoolean("getStatementNotification", value).apply();
            }
        });

        // setSupportActionBar has to come before the getSupportActionBar calls below, which
        // dereference its result.
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
    }

    @Override
    protected void initData()
    {
        super.initData();
    }

    //endregion

    //region Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TrackerSetup trackerSetup = new TrackerSetup();
        trackerSetup.initTracker(this, "SettingsScrn");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Up arrow: finish and play the exit transition, then let super handle the item as well.
        if (id == android.R.id.home)
        {
            finish();
            TransitionUtils.exitTransition(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        TransitionUtils.exitTransition(this);
    }

    //endregion
}
