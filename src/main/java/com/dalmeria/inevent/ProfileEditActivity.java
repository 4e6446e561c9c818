/*
 * Shows the profile edit form by hosting a ProfileEditFragment. The fragment saves and finishes
 * this screen itself (result 100). Its picture picker asks for runtime permissions through this
 * activity's PermissionsManager, which is why the activity implements ActionPermission.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileEditFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;

public class ProfileEditActivity extends ToolbarActivity implements ActionPermission {

    /**
     * The same instance is handed out by getPermissionManager and fed by
     * onRequestPermissionsResult, so the answers reach the manager that the fragment's picture
     * picker asked through.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.Profile);
        }

        // The form edits the signed-in user.
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
            // Returning here skips adding the fragment below, so no form is built on a screen that
            // is already finishing.
            finish();
            return;
        }

        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the form, so it is added only on the
            // first start and looked up otherwise, keeping currentFragment on the shown form.
            currentFragment = new ProfileEditFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up takes the same path as the Back key and leaves without the fragment's save.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The super call keeps the framework's own handling, and the manager is then handed the
        // same request code and result arrays.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }
}
