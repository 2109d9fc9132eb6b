/*
 * Wraps the activity's base context with Calligraphy and initialises fonts, then runs three empty
 * hooks in a fixed order during onCreate. Subclasses override initViews, initData and
 * initListeners, so their views exist before data and listeners are bound.
 */
package ir.zenmelio.fiberman.attr.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ir.zenmelio.fiberman.attr.Functions.PublicActions;

public class BaseActivity extends AppCompatActivity {

  protected void initViews() {
  }

  protected void initData() {
  }

  protected void initListeners() {
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fonts are set up before the hooks run, so views built in initViews already pick them up.
    PublicActions.initFonts(this);

    initViews();
    initData();
    initListeners();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
