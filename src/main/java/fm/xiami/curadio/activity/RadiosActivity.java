/*
 * An activity that only runs the base class's creation and sets no layout.
 */
package fm.xiami.curadio.activity;

import android.os.Bundle;

import fm.xiami.curadio.BaseActivity;

public class RadiosActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
