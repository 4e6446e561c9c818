/*
 * Shows the photo gallery screen for a signed-in user by hosting a PhotoFragment, and sends users
 * with no login to SignInActivity instead. The toolbar title comes from the company tool's "photo"
 * tab text, with the Gallery string as fallback. Runtime permission results are handed to one
 * PermissionsManager, which the activity exposes through ActionPermission.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PhotoFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;

public class PhotoActivity extends ToolbarActivity implements ActionPermission {

	/**
	 * Request codes grouped here for picking from storage, taking a picture and cropping; 0, 1 and
	 * 2 keep them distinct.
	 */
	public final static int PHOTO_FRAG_ACCESS_STORAGE_REQ_CODE_PICK = 0;
	public final static int PHOTO_FRAG_TAKE_PICTURE_REQ_CODE = 1;
	public final static int PHOTO_FRAG_ACCESS_STORAGE_REQ_CODE_CROP = 2;

	protected static final String TAG = "Photo";
	public Person user;
    private GlobalContents globalContents;

    /**
     * One manager for the whole activity lifetime, so requests and their results go through the
     * same instance.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
        globalContents = GlobalContents.getGlobalContents(this);

        user = globalContents.getAuthenticatedUser();
        if(user == null) {
            final Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {
            getSupportActionBar().setTitle(GlobalContents.getTool(this).getTabText("photo", getString(R.string.Gallery)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // On recreation the fragment manager restores the fragment, so a new one is added only
            // on first creation.
            if( savedInstanceState==null ){
                currentFragment = new PhotoFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
            }
        }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after the back press so the finish uses the slide transition.
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// All permission results go to the manager, whatever the request code.
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override public PermissionsManager getPermissionManager(){
		return permissionsManager;
	}

}
