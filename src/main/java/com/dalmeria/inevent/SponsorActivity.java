/*
 * One sponsor's page: logo, company name, category, website and tags.
 * Opened with the int extra "sponsorID". The sponsor is read from the local database, which the
 * sponsors list fills; the website opens in the browser.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Category;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.view.TagView;

import java.sql.SQLException;

/**
 * Filled once in onCreate; the sponsor and its category are read together and neither is reloaded
 * later.
 */
public class SponsorActivity extends ToolbarActivity {

    private int sponsorID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.sponsorTitle);
        }

        // A missing extra yields 0, looked up like any other id.
        sponsorID = getIntent().getIntExtra("sponsorID", 0);

        Sponsor sponsor = null;
        Category category = null;
        try {
            // Both queries share one helper and one try, so an error in either is only logged.
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(this);
            sponsor = dbHelper.getSponsorDao().queryForId(sponsorID);
            // A stored sponsor holds its category's id only; the row gives the name.
            if (sponsor != null && sponsor.getCategory() != null) {
                // A category id with no row leaves category null, and the category line is then
                // hidden like an unnamed one.
                category = dbHelper.getCategoryDao().queryForId(sponsor.getCategory().getId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached with sponsor null when no row matched or a query failed; return stops onCreate
        // after finish().
        if (sponsor == null) {
            ToastHelper.make(R.string.sponsorNotFound, this);
            finish();
            return;
        }

        GlobalContents.getGlobalContents(this).getImageLoader(sponsor.getLogo(),
                (ImageView) findViewById(R.id.sponsorLogo), sponsor.getCompanyName());
        ((TextView) findViewById(R.id.sponsorName)).setText(sponsor.getCompanyName());
        showText((TextView) findViewById(R.id.sponsorCategory), category == null ? null : category.getName());

        ViewGroup layoutTags = (ViewGroup) findViewById(R.id.layoutTags);
        // Tags come from getTagList() and are appended in that order, one view each.
        for (Tag tag : sponsor.getTagList()) {
            layoutTags.addView(TagView.createTag(this, tag));
        }

        final String website = sponsor.getWebsite();
        TextView buttonWebsite = (TextView) findViewById(R.id.sponsorWebsite);
        // With no website the button is hidden, so the listener set below cannot be reached by a
        // tap.
        showText(buttonWebsite, website);
        buttonWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(website);
                if (uri.getScheme() == null) {
                    uri = Uri.parse("http://" + website);
                }
                // ACTION_VIEW lets the system choose which installed app opens the address.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }

    /** Shows the text, or hides the view when there is none. */
    private static void showText(TextView view, String text) {
        view.setText(text);
        // Hides on null or "" only; whitespace-only text keeps the view visible.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out after the activity has been told to finish.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is treated as Back so both leave with the same transition; true consumes the event.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
