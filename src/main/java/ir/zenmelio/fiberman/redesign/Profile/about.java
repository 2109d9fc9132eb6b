/*
 * Shows the about screen. Three image buttons open fixed links in whatever app handles
 * ACTION_VIEW, and a hidden tap pattern on the logo opens a dialog with four circular member
 * pictures. initViews sets the layout and binds the fields that initListeners wires, so initViews
 * has to run first. Logo presses go to onLogoTap, which updates left and right counters through
 * recordTap and isRightHalf and calls showEasterDialog once sixteen balanced taps are counted. The
 * home button and back both finish with TransitionUtils.exitTransition, and onCreate registers the
 * screen with TrackerSetup as "AboutScrn".
 */
package ir.zenmelio.fiberman.redesign.Profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;

public class about extends BaseActivity {

    //region protected methods

    @Override
    protected void initListeners()
    {
        super.initListeners();

        telegramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button starts whichever installed app handles ACTION_VIEW for its fixed
                // link, such as a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
                startActivity(intent);
            }
        });

        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example"));
                startActivity(intent);
            }
        });

        linkedinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/company/example-company"));
                startActivity(intent);
            }
        });

        parsLogo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN counts, so one press counts as one tap whatever move and up
                // events follow it.
                if(event.getAction() == MotionEvent.ACTION_DOWN ) {
                    // getX is relative to the logo view, while isRightHalf compares it with half
                    // the display width.
                    onLogoTap((int) event.getX());
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

    }

    @Override
    protected void initViews()
    {
        super.initViews();

        // The content view must be set before any findViewById below, or every lookup returns
        // null.
        setContentView(R.layout.about_us);

        toolbar = findViewById(R.id.aboutToolbar);

        telegramButton  = findViewById(R.id.about_telegram);
        websiteButton   = findViewById(R.id.about_website);
        linkedinButton  = findViewById(R.id.about_linkedin);
        parsLogo        = findViewById(R.id.parsZenmelioLogo);

        // Making the toolbar the action bar is what gives the three getSupportActionBar calls
        // after it a non-null result; the up arrow it shows is handled in onOptionsItemSelected.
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

    //region private methods

    private int leftTaps = 0;
    /**
     * Counters of accepted taps on each half; they never differ by more than one, and a rejected
     * tap or showEasterDialog sets both back to zero.
     */
    private int rightTaps = 0;

    private void onLogoTap(int x){
        recordTap(x);

        // Because the counters never differ by more than one, a total of 16 means 8 taps on each
        // side.
        if(leftTaps + rightTaps == 16){
            showEasterDialog();
        }

    }

    /**
     * A tap is accepted only on the side that is not ahead. From 0/0 either side counts, but after
     * right 1, left 0 only a left tap does. A tap on the side already ahead is not counted and
     * resets both counters, so R, L, R, L goes on while R, R starts over from zero.
     */
    private void recordTap(int x){
        if(isRightHalf(x)){
            if(rightTaps <= leftTaps){
                rightTaps++;
                return;
            }
        } else {
            if(leftTaps <= rightTaps){
                leftTaps++;
                return;
            }
        }
        //fail
        resetTapCounts();
    }

    /**
     * Compares x with half the display width in pixels: on a 1080-pixel-wide display middle is
     * 540, so x 541 counts as right and x 540 as left.
     */
    private boolean isRightHalf(int x){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int middle = metrics.widthPixels/2;
        return middle < x;
    }

    private void resetTapCounts(){
        leftTaps = 0;
        rightTaps = 0;
    }

    private void showEasterDialog() {
        // Resetting here means the next sequence of 16 starts from zero, whether or not the dialog
        // is closed.
        resetTapCounts();
        final Typeface vazirLight = Typeface.createFromAsset(getAssets(), "fonts/Vazir-Light-FD.ttf");

        // Create view and assign the custom layout
        View dialogView = Global.layoutInflater.inflate(R.layout.profile_aboutus_easterdialog, null);

        ImageView thirdMemberImage = dialogView.findViewById(R.id.easterShayan_Image);
        ImageView fourthMemberImage = dialogView.findViewById(R.id.easterMehdi_Image);
        ImageView secondMemberImage = dialogView.findViewById(R.id.easterFaramarz_image);
        ImageView firstMemberImage = dialogView.findViewById(R.id.easterSadra_image);

        AppCompatButton cancelButton =dialogView.findViewById(R.id.alertDialog_btn_cancel);
        cancelButton.setTypeface(vazirLight);

        // Each image loads a drawable that also serves as its own placeholder, decoded as a
        // center-cropped bitmap. setResource wraps that bitmap in a circular RoundedBitmapDrawable
        // instead of Glide's plain assignment.
        Glide.with(this).load(R.drawable.sadra).asBitmap().centerCrop().placeholder(R.drawable.sadra).into(new BitmapImageViewTarget(firstMemberImage) {
            @Override
            protected void setResource(Bitmap resource)
            {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                firstMemberImage.setImageDrawable(circularBitmapDrawable);
            }
        });


        Glide.with(this).load(R.drawable.faramarz).asBitmap().centerCrop().placeholder(R.drawable.faramarz).into(new BitmapImageViewTarget(secondMemberImage) {
            @Override
            protected void setResource(Bitmap resource)
            {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                secondMemberImage.setImageDrawable(circularBitmapDrawable);
            }
        });


        Glide.with(this).load(R.drawable.shayan).asBitmap().centerCrop().placeholder(R.drawable.shayan).into(new BitmapImageViewTarget(thirdMemberImage) {
            @Override
            protected void setResource(Bitmap resource)
            {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                thirdMemberImage.setImageDrawable(circularBitmapDrawable);
            }
        });


        Glide.with(this).load(R.drawable.mehdi).asBitmap().centerCrop().placeholder(R.drawable.mehdi).into(new BitmapImageViewTarget(fourthMemberImage) {
            @Override
            protected void setResource(Bitmap resource)
            {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                fourthMemberImage.setImageDrawable(circularBitmapDrawable);
            }
        });

        // Build the alert dialog using builder class
        AlertDialog.Builder builder = new AlertDialog.Builder(about.this);

        // Cancelling is turned off on both the builder and the created dialog, and outside touches
        // are ignored, so only the cancel button closes it.
        builder.setCancelable(false);
        builder.setView(dialogView);

        // Finally, create the alert dialog and show it
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    //endregion

    //region View-Type Declare

    ImageButton telegramButton;
    ImageButton websiteButton;
    ImageButton linkedinButton;
    ImageView parsLogo;
    Toolbar toolbar;

    //endregion

    //region Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TrackerSetup trackerSetup = new TrackerSetup();
        trackerSetup.initTracker(this, "AboutScrn");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the options menu be displayed even though nothing is added to it
        // here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow arrives as android.R.id.home. The screen finishes and plays the
        // exit transition, and the item is still passed on to super.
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

        // The exit transition runs after super.onBackPressed has started finishing the activity,
        // the same order as the home-button path.
        TransitionUtils.exitTransition(this);
    }

    //endregion


}
