/*
 * Company picker, opened by MainActivity when the app has no company set (Constants.COMPANY_ID is
 * -1).
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Asks CompanyService for the company list over the EventBus and lists each company's name. On a
 * tap it stores that company's companyID and starts MainActivity again.
 */
public class CompanySelectorActivity extends ToolbarActivity {

    /**
     * Parallel to the adapter's rows: index i holds the JSON object whose "name" is row i, so a
     * clicked position maps straight back to its company.
     */
    private List<JsonObject> companies = new ArrayList<JsonObject>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_selector);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.companySelectorTitle);
        }

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listCompanies = (ListView) findViewById(R.id.listCompanies);
        listCompanies.setAdapter(adapter);
        listCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes companies because onCompanyList fills both lists in the
                // same loop; "companyID" must hold a number for getAsInt.
                JsonObject company = companies.get(position);
                // The chosen company is the app's while it runs.
                Constants.COMPANY_ID = company.get("companyID").getAsInt();

                startActivity(new Intent(CompanySelectorActivity.this, MainActivity.class));
                // Finishing removes the picker from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
        });

        // Registered before the request, so the answer cannot come before this screen listens.
        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new CompanyService.LoadCompaniesEvent());
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops list answers from reaching an activity that is gone.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCompanyList(CompanyService.CompanyListEvent ev) {
        // A failed or empty answer keeps the rows already shown and only raises a toast; nothing
        // sends the request again.
        if (!ev.response.isSuccessful() || ev.response.body() == null) {
            ToastHelper.make(R.string.toastNetworkError, this);
            return;
        }

        // Both lists are cleared together, so a repeated answer replaces the rows instead of
        // duplicating them, and the index pairing stays intact.
        companies.clear();
        adapter.clear();
        for (JsonResponse company : ev.response.body()) {
            companies.add(company.self);
            adapter.add(company.self.get("name").getAsString());
        }
    }
}
