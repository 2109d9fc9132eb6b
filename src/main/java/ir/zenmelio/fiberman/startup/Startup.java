package ir.zenmelio.fiberman.startup;

import ir.zenmelio.fiberman.attr.base.BaseActivity;

public class Startup extends BaseActivity {
}
