/*
 * Shows a support screen: a help-desk web page in a WebView, plus a contact section and a button
 * that opens an external help-desk link. onCreateView inflates the layout once, binds the views,
 * and wires the button and WebView. After each page load, a script is injected that passes the
 * user's name, app version and avatar to the chat widget. When the page asks for a file, the
 * fragment checks storage read permission, keeps the page's callback in filePathCallback and
 * starts an image picker, and onActivityResult hands the picked URIs back. A refused permission
 * leads to a dialog that either asks again or opens the app's system settings.
 */
package ir.zenmelio.fiberman.startup.homeScreen.support;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;

public class SupportFragment extends Fragment {
    View rootView;
    LinearLayout loadingContainer, contactContainer;
    AppCompatButton telegramButton;
    WebView webView;
    /**
     * This is the file input callback the page is waiting on. It is held from onShowFileChooser
     * until onActivityResult, then set to null once answered so a later result cannot reach it
     * twice.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * The pre-Lollipop branch of onActivityResult checks for this code, while the chooser itself
     * is started with 100.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> fileCallback;

    private void setupTelegramButton() {
        telegramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the help-desk link to whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_helpdesk"));
                startActivity(i);
            }
        });
    }

    /**
     * Returns null when no name is stored, and escapeJs passes that null through, so
     * buildChatScript writes the text null into the script.
     */
    private String getLoggedName(SharedPreferences dataPrefs) {
        return dataPrefs.getString("user_loggedName", null);
    }

    /**
     * Exactly one of the WebView and the contact section is visible after each call.
     */
    private void setWebViewVisible(Boolean showWeb) {
        if (showWeb) {
            contactContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        } else {
            contactContainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the custom permission dialog. OK opens settings when showSettings is true and
     * otherwise asks for the permission again, while cancel only dismisses.
     */
    private void showAlertDialog(String msg, boolean showSettings) {
        Typeface faceVazirLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Vazir-Light-FD.ttf");
        View view = Global.layoutInflater.inflate(R.layout.attr_custom_alert_dialog, null);
        /**** Views ********/
        TextView alertDialog_txt_title = view.findViewById(R.id.alertDialog_txt_title);
        TextView alertDialog_txt_content = view.findViewById(R.id.alertDialog_txt_content);
        final AppCompatButton alertDialog_btn_ok = view.findViewById(R.id.alertDialog_btn_rightGreen);
        final AppCompatButton alertDialog_btn_cancel = view.findViewById(R.id.alertDialog_btn_leftOrange);
        /*******Set Font**********/
        alertDialog_txt_title.setTypeface(faceVazirLight);
        alertDialog_txt_content.setTypeface(faceVazirLight);
        alertDialog_btn_ok.setTypeface(faceVazirLight);
        /*****Build Alert*******/
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The title is hidden, so only the message and two buttons show.
        alertDialog_txt_title.setVisibility(View.GONE);
        alertDialog_txt_content.setText(msg);
        final AlertDialog dialog = builder.create();
        dialog.show();
        alertDialog_btn_ok.setText(showSettings ? R.string.mainFragments_profile_menuTitle_settings : R.string.notification_list_btn_ok);
        alertDialog_btn_cancel.setText(R.string.mdtp_cancel);
        /********Yes Button********/
        alertDialog_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asking again runs checkStoragePermission, which sends a new request with code
                // 999.
                if (showSettings) openAppSettings();
                else checkStoragePermission();
                dialog.dismiss();
            }
        });
        /********No Button********/
        alertDialog_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Configures the WebView, registers the navigation and chrome clients, and starts loading the
     * support page. The chrome client set later replaces the plain one set first, so file chooser
     * handling comes from the second.
     */
    private void setupWebView() {
        setWebViewVisible(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.addJavascriptInterface(new HtmlBridge(), "MYOBJECT");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the support host's pages load here, where the MYOBJECT bridge is; any
                // other link opens outside the app.
                if ("helpdesk.example".equals(Uri.parse(url).getHost()))
                    return false;
                // If no app can open the URL, the exception is swallowed and true is still
                // returned, so the tap does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, so each page registers the listener that hands
                // user details to the chat widget when it reports ready.
                String script = buildChatScript();
                view.loadUrl("javascript:" + script);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // The error is only logged, and the contact section stays hidden.
                Log.e("FiberError", "supportFragment - setSupportWebView - " + "onReceivedError: " + description);
                //If you want to view fail URL. Use failingUrl variable.
            }
        });
        String url = "https://helpdesk.example/support.html";
        Log.d("params", "is: " + url);
        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (checkStoragePermission()) {
                    // An older unanswered callback is given null so that page stops waiting before
                    // the new callback is stored.
                    if (SupportFragment.this.filePathCallback != null) {
                        SupportFragment.this.filePathCallback.onReceiveValue(null);
                        SupportFragment.this.filePathCallback = null;
                    }
                    SupportFragment.this.filePathCallback = filePathCallback;
                    // The page's own chooser intent is narrowed to openable images, so any other
                    // file types the page asks for are dropped.
                    Intent intent = fileChooserParams.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    try {
                        // 100 is the code onActivityResult matches on Lollipop and later.
                        startActivityForResult(intent, 100);
                    } catch (ActivityNotFoundException e) {
                        SupportFragment.this.filePathCallback = null;
                        try {
                            Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        } catch (Error r) {
                            Log.e("FiberError", "supportFragment: " + r);
                        }
                        return false;
                    }
                    return true;
                }
                // Without permission, a request has already been sent, and returning false tells
                // the WebView no chooser opened. The user must pick again after granting.
                return false;
            }
        });
    }

    /**
     * Returns true when reading storage is allowed. Otherwise it sends a request with code 999 and
     * returns false at once, without waiting for the answer. Below Jelly Bean the check is skipped
     * and true is returned.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 999);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Chooses between the two dialog messages. A true rationale flag after a plain refusal means
     * the system prompt can still appear, so the dialog offers to ask again. When the flag is
     * false, as after a refusal with don't-ask-again, the dialog sends the user to settings
     * instead.
     */
    private void showStoragePermissionAlert() {
        if (getActivity() == null) {
            return;
        }

        String msg;
        boolean showSettings = false;
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            msg = "برنامه اجازه\u200cی دسترسی به اسکرین\u200cشات\u200cهای شما را ندارد. برای این منظور، به برنامه دسترسی لازم را بدهید.";
        } else {
            showSettings = true;
            msg = "برنامه اجازه\u200cی دسترسی به اسکرین\u200cشات\u200cهای شما را ندارد. برای این منظور، در تنظیمات گوشی خود از بخش مجوزها به برنامه دسترسی لازم را بدهید.";
        }

        showAlertDialog(msg, showSettings);
    }

    /**
     * Opens the system details page for this app's package, where the permission can be granted by
     * hand.
     */
    private void openAppSettings() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        getActivity().startActivity(intent);
    }

    /**
     * Builds the script run after each page load. It starts from a version with NULL placeholders
     * and replaces it with real values. If anything throws while reading, such as getActivity
     * returning null, the placeholder version is returned.
     */
    private String buildChatScript() {
        String viewScript = "window.addEventListener('raychat_ready', function (ets) {\n" +
                "    window.Raychat.setUser({\n\t   email: 'NULL',\n\t   name: 'NULL',\n\t   avatar: 'NULL',\n\t   updateOnce: false\n\t});\n" +
                "});";

        try {
            SharedPreferences dataPrefs = getActivity().getSharedPreferences("userDetails_1", Context.MODE_PRIVATE);
            viewScript = "window.addEventListener('raychat_ready', function (ets) {\n" +
                    "    window.Raychat.setUser({\n" +
                    "\t   email: '" + getAppVersion() + "',\n" +
                    "\t   name: '" + escapeJs(getLoggedName(dataPrefs)) + "',\n" +
                    "\t   avatar: '" + getAvatarUrl(dataPrefs) + "',\n" +
                    "\t   updateOnce: false\n" +
                    "\t});\n" +
                    "});";
        } catch (Exception ignored) {
        }

        return viewScript;
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. Example: O'Neil becomes O\'Neil.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private String getAppVersion() {
        String appVersion = "0";
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception ee) {
        }
        appVersion += "@" + Build.VERSION.SDK_INT + ".app";
        return appVersion;
    }

    private String getAvatarUrl(SharedPreferences dataPrefs) {
        // With no stored id, 4 is used, so the URL ends in avatar-4.png.
        int avatarId = dataPrefs.getInt("user_avatar_id", 4);
        return "http://avatars.example/assets/img/post/user_avatar/avatar-" + avatarId + ".png";
    }

    /**
     * These IDs come from main_fragments_support_fragment. This must run before
     * setupTelegramButton and setupWebView, which use the fields.
     */
    private void bindViews() {
        telegramButton = rootView.findViewById(R.id.support_btn_telegram);
        loadingContainer = rootView.findViewById(R.id.loadingWebView);
        contactContainer = rootView.findViewById(R.id.contactContainer);
        webView = rootView.findViewById(R.id.supportWebView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so a recreated view gets the same WebView and
        // loaded page back. Tracker setup and wiring therefore happen only once per fragment
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.main_fragments_support_fragment, container, false);
            new TrackerSetup().initTracker(getActivity(), "SupportScrn");
            bindViews();
            setupTelegramButton();
            setupWebView();
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // On Lollipop and later only code 100 is handled, and other codes return silently.
        // parseResult gives null for a cancelled pick, which still answers the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != 100 || filePathCallback == null) {
                return;
            }
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            filePathCallback = null;

        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            // This older path delivers a single URI, or null when the pick was cancelled or no
            // intent came back.
            if (null == this.fileCallback) return;
            Uri result = null;
            if (intent != null) {
                result = resultCode == Activity.RESULT_OK ? intent.getData() : null;
            }
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        } else {
            // Reached only below Lollipop with a code other than 1, and shows an upload failure
            // message.
            try {
                Toast.makeText(getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            } catch (Error r) {
                Log.e("FiberError", "supportFragment: " + r);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 999 matches the code sent by checkStoragePermission.
        if (requestCode == 999) {
            // Received permission result for storage permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Permission has been granted
                /******** Permission Granted **********/
                Snackbar.make(getView(), "متشکرم، حالا می\u200cتوانید فایل خود را ارسال کنید.", Snackbar.LENGTH_LONG).show();
            } else {
                // Any refusal, including an empty result array from a cancelled request, leads to
                // the explanatory dialog.
                showStoragePermissionAlert();
            }
        }
    }
}
