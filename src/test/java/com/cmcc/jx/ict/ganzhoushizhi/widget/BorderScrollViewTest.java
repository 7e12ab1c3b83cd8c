/*
 * Checks the order of the border callbacks a BorderScrollView gives while code scrolls it. The
 * content is 1000 high inside a view 600 high, so the scroll range runs from 0 to 400.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.AppRunner;

@RunWith(AppRunner.class)
public class BorderScrollViewTest {

    @Test
    public void scrollingDownAndBackReportsChangeBottomAndTop() {
        BorderScrollView view = new BorderScrollView(RuntimeEnvironment.getApplication());
        View content = new View(view.getContext());
        content.setMinimumHeight(1000);
        view.addView(content);
        final List<String> calls = new ArrayList<>();
        view.setOnBorderListener(new BorderScrollView.OnBorderListener() {
            @Override
            public void onBottom() {
                calls.add("bottom");
            }

            @Override
            public void onChange() {
                calls.add("change");
            }

            @Override
            public void onTop() {
                calls.add("top");
            }
        });
        // Measure and layout must come first. Without them the child has no height, and scrollTo
        // clamps every target to 0.
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 600);

        // 200 is inside the range and gives change. 400 is 1000 minus 600, the bottom, and gives
        // bottom. 0 gives top. Each call must fire exactly one callback for the list to match.
        view.scrollTo(0, 200);
        view.scrollTo(0, 400);
        view.scrollTo(0, 0);
        assertEquals(Arrays.asList("change", "bottom", "top"), calls);
    }
}
