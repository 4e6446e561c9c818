/*
 * Builds NewTextView and RadioListView under Robolectric in a bare Activity and checks what each
 * makes of its attributes and options. TestServer is reset after each test.
 */
package com.dalmeria.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

import com.dalmeria.inevent.R;

import com.dalmeria.inevent.TestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirstViewsTest {

    @After
    public void reset() throws Exception {
        TestServer.reset();
    }

    @Test
    public void newTextViewReadsItsAttributesAndFont() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textThickness, "1")
                .addAttribute(R.attr.textFor, "20")
                .build();

        NewTextView textView = new NewTextView(activity, attrs);

        // getTextSize is in pixels, so the expected 20 is converted from dip with the activity's
        // display metrics before comparing.
        float twentyDip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                activity.getResources().getDisplayMetrics());
        assertEquals(twentyDip, textView.getTextSize(), 0.01f);
        assertNotNull(textView.getTypeface());
    }

    @Test
    public void radioListViewShowsItsOptionsAndReportsTheChosenOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RadioListView radioListView = new RadioListView(activity, Robolectric.buildAttributeSet().build());
        // A one-slot array lets the anonymous listener hand the chosen option back out.
        final RadioListView.Option[] chosen = new RadioListView.Option[1];
        radioListView.setOnCheckedChangeListener(new RadioListView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChange(RadioListView.Option option) {
                chosen[0] = option;
            }
        });
        RadioListView.Option yes = new RadioListView.Option("1", "Yes");
        // Two options make two RadioButton children in list order, so child 1 shows "No".
        radioListView.setOptionList(Arrays.asList(yes, new RadioListView.Option("0", "No")));

        assertEquals(2, radioListView.getChildCount());
        assertEquals("No", ((RadioButton) radioListView.getChildAt(1)).getText().toString());
        assertNotNull(radioListView.getChildAt(0).getBackground());
        // Nothing is chosen until a value is set.
        assertNull(radioListView.getValue());

        // Choosing by value "1" selects the Yes option and must call the listener with that same
        // Option instance.
        radioListView.setValue("1");

        assertEquals("1", radioListView.getValue());
        assertSame(yes, chosen[0]);
    }
}
