package fm.xiami.curadio.activity;

public class FeedBackActivity extends fm.xiami.curadio.BaseActivity {
}
