package eu.ralvara.app.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.DiagnosticsFragment;

/**
 * A plain window with a back arrow that shows one screen outside the drawer, chosen by the
 * "fragment" extra ("diagnostics" from the settings).
 */
public class BaseActivity extends ServiceConnectedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null && "diagnostics".equals(getIntent().getStringExtra("fragment"))) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, DiagnosticsFragment.newInstance(), "diagnostics")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
