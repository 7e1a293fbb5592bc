package mmi.android.speedtotext;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;

/**
 * A preference activity with a support Toolbar above its list, since the AppCompat themes give a
 * PreferenceActivity no action bar.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

	/**
	 * The preferences to show, set by the subclass before super.onCreate.
	 */
	private int preferencesResource;

	private Toolbar toolbar;

	protected void setPreferencesResource(int preferencesResource) {
		this.preferencesResource = preferencesResource;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to hold a Toolbar with the id activity_settings_toolbar, since the next
		// line casts it and uses it right away.
		setContentView(R.layout.activity_settings);
		toolbar = (Toolbar) findViewById(R.id.activity_settings_toolbar);
		toolbar.setTitle(getTitle());
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		// preferencesResource is read here, so setPreferencesResource must have run before this
		// point.
		addPreferencesFromResource(preferencesResource);
	}

	/**
	 * @return the Toolbar standing in for the action bar.
	 */
	protected Toolbar getSupportActionBar() {
		// Null until onCreate has run.
		return toolbar;
	}
}
