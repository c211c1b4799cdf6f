package fm.xiami.curadio.activity;

import fm.xiami.curadio.BaseActivity;

public class LoginRegisterActivity extends BaseActivity {
	public static final String ACT_FINISH_LOG_REG = "com.xiami.finish_log_reg";
}
