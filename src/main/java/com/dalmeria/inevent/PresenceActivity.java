/*
 * Hosts a PresenceFragment under a toolbar with Up navigation. The optional presenceFor extra is
 * passed to the fragment as an argument, falling back to UNDEFINED when null. The optional title
 * extra sets the toolbar title and is kept across recreation. An empty or missing title shows the
 * Presence string.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.PresenceFragment;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class PresenceActivity extends ToolbarActivity {
	PresenceFor presenceFor = PresenceFor.UNDEFINED;
	String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A fragment is built on every create, but it is added to the container only when there is
		// no saved state.
		currentFragment = new PresenceFragment();
		Intent intent = getIntent();
		if(intent!=null) {
			if (intent.hasExtra("presenceFor")) {
				presenceFor = (PresenceFor) intent.getSerializableExtra("presenceFor");
				// An extra that is present but null becomes UNDEFINED, so the fragment always gets
				// a value.
				if (presenceFor == null)
					presenceFor = PresenceFor.UNDEFINED;

				Bundle bundle = new Bundle();
				bundle.putSerializable("presenceFor", presenceFor);
				currentFragment.setArguments(bundle);
			}
			if (intent.hasExtra("presenceTitle")) {
				title = intent.getStringExtra("presenceTitle");
			}
		}

		if( savedInstanceState==null ){
      getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
    }
    else{
			// After recreation the saved title replaces the one read from the intent, falling back
			// to "" if absent.
			title = savedInstanceState.getString("presenceTitle", "");
		}

		if( title!=null && !title.isEmpty() )
			getSupportActionBar().setTitle(title);
		else
			getSupportActionBar().setTitle(R.string.Presence);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored as a Serializable and read back with getString; this works because the value is a
		// String.
		outState.putSerializable("presenceTitle", title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after the back press so the finish uses the slide transition.
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
		}

		// Only Up is handled here; every other item returns false.
		return handled;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
}
