package me.papa.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import me.papa.utils.StringUtils;

/**
 * The photo filters of the publish screen, in the order of publish_filter_names. Each name maps
 * to its GPUImage filter (ImageFilter08 to 12 for Silence to 1Q84); a name whose shader is not in
 * the app draws the photo unchanged.
 */
public class PaPaImageFilter {

    public enum ImageFilterName {
        Original("Original"),
        City("City"),
        Film("Film"),
        Tea("Tea"),
        NYC("NYC"),
        Forest("Forest"),
        Dusk("Dusk"),
        Moment("Moment"),
        Silence("Silence"),
        Country("Country"),
        Vintage("Vintage"),
        Shade("Shade"),
        Q84("1Q84"),
        Lake("Lake"),
        Lost("Lost");

        private String value;

        ImageFilterName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The filter last set on a view, dropped by release and clearImageReference.
     */
    private static GPUImageFilter currentFilter;

    private String filterName;

    public PaPaImageFilter(String filterName) {
        this.filterName = filterName;
    }

    public PaPaImageFilter(String filterName, boolean small, boolean preview) {
        this.filterName = filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void filter(GPUImageView view) {
        currentFilter = createFilter(filterName);
        view.setFilter(currentFilter);
    }

    public void applyTo(GPUImageView view) {
        filter(view);
    }

    public static ImageFilterName[] getFilterNames() {
        return ImageFilterName.values();
    }

    /**
     * The position of the name in getFilterNames, or -1.
     */
    public static int findFilterIndex(String filterName) {
        ImageFilterName[] names = ImageFilterName.values();
        for (int i = 0; i < names.length; i++) {
            if (StringUtils.equals(names[i].getValue(), filterName)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(String filterName) {
        return findFilterIndex(filterName);
    }

    public static void release() {
        currentFilter = null;
    }

    public static void clearImageReference() {
        currentFilter = null;
    }

    private static GPUImageFilter createFilter(String filterName) {
        switch (findFilterIndex(filterName)) {
            case 8:
                return new ImageFilter08();
            case 9:
                return new ImageFilter09();
            case 10:
                return new ImageFilter10();
            case 11:
                return new ImageFilter11();
            case 12:
                return new ImageFilter12();
            default:
                return new GPUImageFilter();
        }
    }
}
