// Stand-in for EnchantedViewPager's adapter base, which no registry here serves.
package com.tiagosantos.enchantedviewpager;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public abstract class a extends PagerAdapter {

    protected List<?> items;

    public a(List<?> items) {
        this.items = items;
    }

    /** The library's set-up call before the adapter is handed to the pager; the stand-in needs none. */
    public void q() {
    }
}
