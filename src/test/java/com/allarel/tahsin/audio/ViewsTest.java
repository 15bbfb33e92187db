/*
 * Checks three pieces of app code as a layout or the app would use them. AspectRatioImageView is
 * measured inside an ancestor named by its referenceView attribute, or inside the measure spec
 * when it has none. The screen's DetachingRecyclerView drops its adapter when it is removed from
 * its parent. The manifest lists exactly one Glide module, GlideConfiguration, and it sets Glide's
 * decode format.
 */
package com.allarel.tahsin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/** Issue 10: the views and the Glide module, used the way a layout or the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** An AspectRatioImageView with the given XML attributes, showing a w x h drawable inside a 400 x 400 reference. */
    private AspectRatioImageView measured(String scale, String reference, int w, int h, int paddingWidth) {
        // widthRatio 0.5 and heightRatio 0.25 are applied to the reference's 400 x 400, giving
        // bounds of 200 x 100.
        Robolectric.AttributeSetBuilder xml = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, scale).addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25");
        if (reference != null) {
            xml.addAttribute(R.attr.referenceView, reference);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, xml.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(w);
        drawable.setIntrinsicHeight(h);
        view.setImageDrawable(drawable);
        // The padding is split evenly between left and right, so paddingWidth is the total
        // horizontal padding.
        view.setPadding(paddingWidth / 2, 0, paddingWidth / 2, 0);
        FrameLayout referenceView = new FrameLayout(context);
        // This id is the one the "@id/contentAdLayout" value names. The LinearLayout between makes
        // the reference an ancestor of the view, not its parent.
        referenceView.setId(R.id.contentAdLayout);
        referenceView.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        LinearLayout between = new LinearLayout(context);
        referenceView.addView(between);
        between.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        // Comparing one string shows both dimensions when the check fails.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewKeepsItsDrawablesRatioWithinTheReference() {
        // within 400 * 0.5 by 400 * 0.25 of the ancestor named by referenceView, less the padding
        assertSize(200, 50, measured("height|width", "@id/contentAdLayout", 40, 10, 0));
        // With 40 of padding the content is 160 wide, so the 4:1 drawable is 40 high. The measured
        // width of 200 still includes the padding.
        assertSize(200, 40, measured("height|width", "@id/contentAdLayout", 40, 10, 40));
        // no reference: within the measure spec (1000 x 600)
        assertSize(1000, 250, measured("height|width", null, 40, 10, 0));
        // only the height follows the width the spec gives, and only the width follows the height
        assertSize(1000, 500, measured("height", null, 20, 10, 0));
        // A 10 x 20 drawable at the full 600 of height gives 300 of width.
        assertSize(300, 600, measured("width", null, 10, 20, 0));
    }

    @Test
    public void screensListDropsItsAdapterWhenDetached() throws Exception {
        Activity screen = Robolectric.buildActivity(Audio444470.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(AppSystem.runUntil(() -> list.getAdapter() != null, 10000));
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing the list clears its adapter, and adding it back does not restore it.
        parent.removeView(list);
        assertNull(list.getAdapter());
        parent.addView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesAsItSays() throws Exception {
        // ManifestParser instantiates the GlideModule classes named in the manifest's meta-data.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // getDeclaredMethod with setAccessible reaches the method whatever its access. Glide.get
        // builds the instance with the module applied.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(context)));
    }
}
