/*
 * Reads a parcelable list of servicesStuck and an alert day limit from the launching intent and
 * lists them through ServiceSelectionAdapter. The "goToClass" extra picks whether a selected
 * service opens chargeService or renewService. The Up button and the back key both finish the
 * screen with the exit transition, and onCreate starts screen tracking.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesSelection;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.chargeService.chargeService;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.renewService.renewService;

import java.util.ArrayList;

public class serviceSelection extends BaseActivity {
    private ArrayList<servicesStuck> services = new ArrayList<>();

    /**
     * onCreate sets this static field to the most recently created screen; this file never clears
     * it.
     */
    public static serviceSelection instance;
    private ServiceSelectionAdapter adapter;
    private int remainingDaysLimit;
    private Toolbar toolbar;

    private RecyclerView recyclerView;

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    // receives the services list and the target screen from the intent
    @Override
    protected void initViews() {
        super.initViews();


        recyclerView = findViewById(R.id.adslServiceSelection_list);

        //setup Toolbar
        toolbar = findViewById(R.id.adslServiceSelectionToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        Bundle extras = getIntent().getExtras();
        // If reading the extras throws, for example when the intent has no extras, the error is
        // only logged, and the screen keeps the empty initial list and a limit of 0.
        try {
            services = extras.getParcelableArrayList("servicesList");
            remainingDaysLimit = extras.getInt("remaining_days_alert_limit");
            onExtrasLoaded();
        } catch (Exception e) {
            Log.e("FiberError", "serviceSelection - declareElements: " + e.getMessage());
        }
        // If "goToClass" is neither "chargeService" nor "renewService", the method returns early
        // and the RecyclerView gets no adapter, so the list stays blank.
        Class targetClass;
        if (getIntent().getStringExtra("goToClass").equals("chargeService")) {
            targetClass = chargeService.class;

        } else if (getIntent().getStringExtra("goToClass").equals("renewService")) {
            targetClass = renewService.class;
        } else {
            return;
        }
        initList(targetClass);

    }

    private void onExtrasLoaded() {

    }


    /**
     * The adapter gets the list reference and the limit as they are after initViews read the
     * extras; the layout manager is set before the adapter so the RecyclerView can lay out rows.
     */
    private void initList(Class targetClass) {
        adapter = new ServiceSelectionAdapter(services, targetClass, remainingDaysLimit);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        refreshList();
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // For the Up button the activity is finished and the exit transition starts; every item is
        // still passed on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                TransitionUtils.exitTransition(serviceSelection.this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.adsl_serviceselection);
        super.onCreate(savedInstanceState);
        TransitionUtils.enterTransition(serviceSelection.this);
        TrackerSetup ts = new TrackerSetup();
        ts.initTracker(serviceSelection.this, "SelectServiceScrn");

        // The static reference is set only after tracking has started and the base onCreate has
        // run.
        instance = this;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The exit transition runs after super.onBackPressed, which by default finishes the
        // activity, matching the Up button path.
        TransitionUtils.exitTransition(serviceSelection.this);
    }
}
