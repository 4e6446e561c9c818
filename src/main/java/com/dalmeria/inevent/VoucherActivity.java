package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.VoucherFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Shows the user's ticket voucher for the current event by hosting a VoucherFragment, which turns
 * on the Up button itself. A user who is not signed in is sent to SignInActivity instead.
 */
public class VoucherActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // The voucher belongs to the signed-in user; the fragment reads that user without a check.
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        // The fragment replaces this title with the tool's voucher tab title when there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.voucher);
        }

        // On recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            currentFragment = new VoucherFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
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
