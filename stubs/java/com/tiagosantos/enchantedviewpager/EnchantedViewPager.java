// Stand-in for EnchantedViewPager, which no registry here serves: a ViewPager whose side pages
// shrink (X) and fade (Y). Pages are found by the tag "ENCHANTED_VIEWPAGER_POSITION" + position.
package com.tiagosantos.enchantedviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class EnchantedViewPager extends ViewPager {

    private boolean scale, alpha;

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float away = Math.min(1f, Math.abs(position));
                if (scale) {
                    page.setScaleY(1f - 0.1f * away);
                }
                if (alpha) {
                    page.setAlpha(1f - 0.4f * away);
                }
            }
        });
    }

    /** Side pages shrink. */
    public void X() {
        scale = true;
    }

    /** Side pages fade. */
    public void Y() {
        alpha = true;
    }
}
