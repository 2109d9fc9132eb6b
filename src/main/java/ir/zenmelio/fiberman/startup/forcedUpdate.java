package ir.zenmelio.fiberman.startup;

import ir.zenmelio.fiberman.attr.base.BaseActivity;

public class forcedUpdate extends BaseActivity {
}
