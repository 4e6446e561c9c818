/*
 * Full-screen host of LinkedInFragment, which runs the LinkedIn sign-in in a web view. The
 * caller's extras become the fragment's arguments, so LinkedInFragment.LinkLinkedInFlag=true
 * links LinkedIn to the signed-in user instead of signing in.
 */
package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.fragment.LinkedInFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class SignInWithLinkedInActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_with_linkedin);

        // On recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            currentFragment = new LinkedInFragment();
            if (getIntent().getExtras() != null) {
                currentFragment.setArguments(new Bundle(getIntent().getExtras()));
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, currentFragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.fade_out);
    }
}
