/*
 * Supplies the pages of a ViewPager from a list of StatusItem, with each page inflated fresh when
 * the pager asks for it. The page view itself is the key object handed back to the pager, which is
 * why removing a page and matching a view to its key are plain cast and identity checks.
 */
package com.peltanor.calleridannounce.announcerid.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.models.StatusItem;

import java.util.List;

/**
 * One page per status row of the main screen, showing its value above its label.
 */
public class StatusPagerAdapter extends PagerAdapter {

    private final List<StatusItem> items;

    public StatusPagerAdapter(List<StatusItem> items) {
        this.items = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned, so the cast holds and
        // removing it detaches exactly that page.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext())
                .inflate(R.layout.callannouncer_status_page, container, false);
        ((TextView) page.findViewById(R.id.status_text)).setText(items.get(position).getStatustext());
        ((TextView) page.findViewById(R.id.status_value)).setText(items.get(position).getStatusval());
        // A PagerAdapter must add the page to the container itself; inflating with attachToParent
        // false leaves that step to this line.
        container.addView(page);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because instantiateItem hands back the page view as its own key.
        return view == object;
    }
}
