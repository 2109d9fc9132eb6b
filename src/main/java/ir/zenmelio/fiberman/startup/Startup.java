/*
 * Runs as the launching screen. initData prepares both databases and goes straight to the home tab
 * when the Auth_1 preferences already hold an access_token. Otherwise a click on the button posts
 * the trimmed mobile number to the token endpoint. A success stores the token and goes home, while
 * an error or a bad response leaves the user here with a snackbar message. The waiting dialog
 * shown before the request is dismissed on every outcome.
 */
package ir.zenmelio.fiberman.startup;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.database.InfoDbHelper;
import ir.zenmelio.fiberman.attr.database.StoreDataHelper;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.attr.packages.snackbar.SnackbarUtils;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The launcher. It copies the bundled databases on the first start, then opens the home screen at
 * once for a signed-in user, or signs the user in by mobile number first.
 */
public class Startup extends BaseActivity {

    private TextInputEditText mobileInput;
    private AppCompatButton signInButton;

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.startup_signin);
        mobileInput = findViewById(R.id.startup_input_mobile);
        signInButton = findViewById(R.id.startup_btn_signIn);
    }

    @Override
    protected void initData() {
        super.initData();
        new StoreDataHelper(this).prepareDatabase();
        new InfoDbHelper(this).prepareDatabase();

        // Only the key's presence is tested, not its value or expiry; onSignedIn writes this key
        // just before it opens home, so the next launch skips sign-in.
        if (getSharedPreferences("Auth_1", MODE_PRIVATE).contains("access_token"))
            openHome();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leading and trailing spaces are removed here, so a field of only spaces counts
                // as empty in signIn.
                signIn(mobileInput.getText().toString().trim());
            }
        });
    }

    private void showMessage(String message) {
        // Every message is shown in the view with id container, so the layout must contain that
        // view.
        SnackbarUtils.makeRtlSnackbar(findViewById(R.id.container), message, Snackbar.LENGTH_LONG).show();
    }

    private void signIn(final String mobile) {
        if (mobile.isEmpty()) {
            showMessage("شماره تلفن همراه را وارد کنید");
            return;
        }
        WaitingDialog.showWaiting(this);
        // JSONObject.put declares JSONException, which is why building the request sits in a try;
        // the catch also dismisses the dialog that was just shown.
        try {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://core.isp.example/access/token",
                    new JSONObject().put("mobile", mobile),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            onSignedIn(mobile, response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    WaitingDialog.dismissWaiting();
                    // With no response at all there is nothing for checkResponse to explain.
                    if (error.networkResponse == null)
                        showMessage(getResources().getString(R.string.strings_problemwhenhttp));
                    else
                        PublicActions.checkResponse(findViewById(R.id.container), error.networkResponse, "حساب",
                                "Startup - signIn", error.getMessage(), true, Startup.this);
                }
            });
            Global.requestQueue.add(request);
        } catch (Exception e) {
            WaitingDialog.dismissWaiting();
            showMessage(getResources().getString(R.string.strings_problem_caused));
            Log.e("FiberErr", "Startup - signIn: " + e);
        }
    }

    /**
     * The token goes to Auth_1, which every request reads, and with its details to the acessToken
     * table. The mobile number is the user's logged name.
     */
    private void onSignedIn(String mobile, JSONObject response) {
        WaitingDialog.dismissWaiting();
        try {
            // getString throws when a key is missing, so a response without any of the four token
            // fields reaches the catch before either preference is written.
            String accessToken = response.getString("access_token");
            StoreDataHelper storeDataHelper = new StoreDataHelper(this);
            storeDataHelper.openDatabase();
            // Locale.US keeps the saved time in ASCII digits and the yyyy-MM-dd HH:mm:ss shape,
            // whatever the device language.
            storeDataHelper.insertAccessToken(accessToken, response.getString("token_type"), response.getString("expire_time"),
                    response.getString("refresh_token"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            storeDataHelper.close();

            getSharedPreferences("userDetails_1", MODE_PRIVATE).edit().putString("user_loggedName", mobile).apply();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the home screen opened next already sees the token.
            getSharedPreferences("Auth_1", MODE_PRIVATE).edit().putString("access_token", accessToken).apply();
            openHome();
        } catch (Exception e) {
            showMessage(getResources().getString(R.string.strings_problem_caused));
            Log.e("FiberErr", "Startup - onSignedIn: " + e);
        }
    }

    private void openHome() {
        startActivity(new Intent(this, mainTabBar_home.class));
        // Finishing removes this screen, so Back from home does not return to sign-in.
        finish();
    }
}
