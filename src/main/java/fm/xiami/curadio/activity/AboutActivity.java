package fm.xiami.curadio.activity;

public class AboutActivity extends fm.xiami.curadio.BaseActivity {
}
