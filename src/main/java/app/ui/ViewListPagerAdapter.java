/*
 * Pages through a fixed list of already built views: each page's key object is the view itself, so
 * isViewFromObject compares by equality. Views are attached to the container when a page is
 * created and detached when destroyed, but stay in the list for reuse.
 */
package app.ui;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {
	private final List<View> views;
	
	public ViewListPagerAdapter(List<View> views) {
		this.views = views;
	}
	
	@Override
	public int getCount() {
		return views.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view.equals(o);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        // Inserted at child index 0; the returned view serves as the page's key.
        container.addView(v, 0);
		return v;
	}

	@Override
	public void startUpdate(ViewGroup container) {}
	
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

	@Override
	public void finishUpdate(ViewGroup container) {}

	@Override
	public Parcelable saveState() {
		// No paging state is saved, so restoreState has nothing to restore.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}
}
