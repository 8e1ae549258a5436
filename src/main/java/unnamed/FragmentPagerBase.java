package unnamed;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * A pager adapter of fragments that keep their state while the pager lives (the main screen's tabs). It
 * remembers the fragment on each page, so that a subclass can find the one of a given class; only the
 * fragment of the current page is resumed.
 */
public abstract class FragmentPagerBase extends FragmentPagerAdapter {

    private final Map<Class<?>, Fragment> fragments = new HashMap<>();

    public FragmentPagerBase(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The pager finds a fragment restored by the fragment manager, or creates it with getItem
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(fragment.getClass(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        Fragment fragment = (Fragment) object;
        if (fragments.get(fragment.getClass()) == fragment) {
            fragments.remove(fragment.getClass());
        }
    }

    /**
     * The fragment of the given class that is on a page, or null when no page holds one.
     */
    public Fragment getFragmentByClass(Class<? extends Fragment> fragmentClass) {
        return fragments.get(fragmentClass);
    }
}
