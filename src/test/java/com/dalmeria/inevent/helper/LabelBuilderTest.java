package com.dalmeria.inevent.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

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
}
