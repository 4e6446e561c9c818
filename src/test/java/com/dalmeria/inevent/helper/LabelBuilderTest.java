package com.dalmeria.inevent.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.EventPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LabelBuilderTest {

    /** A badge built as the kiosk's custom label builds it spreads its content across the whole label. */
    @Test
    public void theBadgesContentFillsTheLabel() {
        Context app = RuntimeEnvironment.getApplication();
        LabelBuilder builder = new LabelBuilder(EventPrinter.placeholder());
        LabelBuilder.ViewData data = new LabelBuilder.ViewData();
        data.title = "Carla Costa";
        data.subtitle = "Engineer";
        data.extra = "Acme";
        data.qrcode = "QR-101-3";
        View label = builder.buildView(app, data);

        builder.buildFromView(app, label);

        int width = LabelBuilder.Measurements.getWidthForQrCodeValue(1);
        assertEquals(width, label.getWidth());
        assertEquals(width, label.findViewById(R.id.layout).getWidth());
    }

    /** A line of more short words than the label can hold is cut to their initials, and the badge is still built. */
    @Test
    public void aLineOfManyShortWordsStillGivesABadge() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final LabelBuilder builder = new LabelBuilder(EventPrinter.placeholder());
        final LabelBuilder.ViewData data = new LabelBuilder.ViewData();
        data.title = "Carla Costa";
        data.subtitle = "Engineer";
        data.extra = "We came all the way from a small town in the north to see the talk on the new app and to meet the team in person";
        data.qrcode = "QR-101-3";

        // Built on a thread of its own, so a build that never ends fails the test instead of hanging it.
        final View[] label = new View[1];
        Thread build = new Thread(new Runnable() {
            @Override
            public void run() {
                label[0] = builder.buildView(app, data);
            }
        });
        build.setDaemon(true);
        build.start();
        build.join(20000);

        assertNotNull(label[0]);
        assertEquals("W c a t w f a s t i t n t s t t o t n a a t m t t i p",
                ((TextView) label[0].findViewById(R.id.extra)).getText().toString());
    }
}
