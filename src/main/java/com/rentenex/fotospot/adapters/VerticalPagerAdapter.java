package com.rentenex.fotospot.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.rentenex.fotospot.horizontal_fragments.HorizontalFeedFragment;
import com.rentenex.fotospot.horizontal_fragments.HorizontalSearchTagFragment;
import com.rentenex.fotospot.horizontal_fragments.HorizontalSearchUserFragment;

import java.util.List;

import org.jinstagram.entity.users.feed.MediaFeedData;
import org.jinstagram.entity.users.feed.UserFeedData;

/**
 * One horizontal row for each list item. type 0 is a feed row, 1 a user search row and 2 a tag
 * search row. The list is read live, so items appended to it show after notifyDataSetChanged.
 */
public class VerticalPagerAdapter extends FragmentStatePagerAdapter {

    private int type;
    private List<?> list;
    /**
     * The rows currently instantiated by the pager, by position.
     */
    private SparseArray<Fragment> liveFragments = new SparseArray<>();

    public VerticalPagerAdapter(FragmentManager fm, int type, List<?> list) {
        super(fm);
        this.type = type;
        this.list = list;
    }

    /**
     * Returns the live row at this position when there is one, so the updateTransformer loops
     * reach the rows on screen. Otherwise a new row is created.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment liveFragment = liveFragments.get(position);
        if (liveFragment != null) {
            return liveFragment;
        }
        switch (type) {
            case 1:
                return HorizontalSearchUserFragment.newInstance((UserFeedData) list.get(position));
            case 2:
                return HorizontalSearchTagFragment.newInstance((MediaFeedData) list.get(position));
            default:
                return HorizontalFeedFragment.newInstance((MediaFeedData) list.get(position), position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        liveFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        liveFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
