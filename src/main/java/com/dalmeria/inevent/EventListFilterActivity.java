/*
 * Filter screen of the event list (EventListFragment, request 11). It receives the current filter
 * as the extras "date" (long, ms, -1 for none) and "type" (Type), and answers result 111 with the
 * chosen "date" and "type".
 */
package com.dalmeria.inevent;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import com.dalmeria.inevent.helper.ToolbarActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class EventListFilterActivity extends ToolbarActivity {

    /**
     * The period of the event list; EventListFragment turns it into begin and end dates.
     */
    public enum Type {
        ALL_EVENTS, TODAY, TOMORROW, NEXT_EVENTS, PAST_EVENTS
    }

    /**
     * The radio button of each Type, in the Type's order.
     */
    private static final int[] TYPE_RADIOS = {R.id.radioAllEvents, R.id.radioToday, R.id.radioTomorrow,
            R.id.radioNextEvents, R.id.radioPastEvents};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list_filter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.eventListFilterTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final long date = getIntent().getLongExtra("date", -1);
        Type type = (Type) getIntent().getSerializableExtra("type");

        // A date replaces the type in the list's filter, so only one of them shows as chosen.
        // The list's days are GMT days (EventListFragment.getFreshCalendar), and so are the picker's.
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        Button buttonDate = (Button) findViewById(R.id.buttonDate);
        RadioGroup radioFilterType = (RadioGroup) findViewById(R.id.radioFilterType);
        if (date != -1) {
            calendar.setTimeInMillis(date);
            DateFormat format = DateFormat.getDateInstance();
            format.setTimeZone(calendar.getTimeZone());
            buttonDate.setText(getString(R.string.filterFromDate) + " " + format.format(calendar.getTime()));
        } else if (type != null) {
            radioFilterType.check(TYPE_RADIOS[type.ordinal()]);
        }

        radioFilterType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < TYPE_RADIOS.length; i++) {
                    if (TYPE_RADIOS[i] == checkedId) {
                        answer(-1, Type.values()[i]);
                    }
                }
            }
        });

        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(EventListFilterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar day = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                        day.clear();
                        day.set(year, month, dayOfMonth);
                        answer(day.getTimeInMillis(), Type.ALL_EVENTS);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private void answer(long date, Type type) {
        Intent data = new Intent();
        data.putExtra("date", date);
        data.putExtra("type", type);
        setResult(111, data);
        finish();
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
