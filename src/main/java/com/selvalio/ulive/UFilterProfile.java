package com.selvalio.ulive;

/**
 * Example:
<pre class="prettyprint">
new UFilterProfile()
        .mode(UFilterProfile.FilterMode.GPU)
</pre>
 */
public class UFilterProfile {

    /**
     * The filter mode
     */

    public class FilterMode {
        /**
         * GPU is 1 and CPU is 0. mode() stores any int without checking it.
         */
        public static final int GPU = 1;
        public static final int CPU = 0;
    }

    /**
     * The filter render mode
     */
    public class RenderingMode {
        /**
         * GPU is the only rendering mode and it has no setter, so getRenderingMode() always
         * returns 1.
         */
        public static final int GPU = 1;
    }

    private int filterMode = FilterMode.GPU;
    private int renderingMode = RenderingMode.GPU;


    public UFilterProfile() {
    }

    /**
     * set the filter mode, default mode: GPU<br/>
     *
     * @param filterMode just support:
     *                   <ul>
     *                   <li>{@link com.selvalio.ulive.UFilterProfile.FilterMode#CPU}</li>
     *                   <li>{@link com.selvalio.ulive.UFilterProfile.FilterMode#GPU}(default)</li>
     *                   </ul>
     */
    public UFilterProfile mode(int filterMode) {
        this.filterMode = filterMode;
        return this;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public int getRenderingMode() {
        return renderingMode;
    }

    @Override
    public String toString() {
        // renderingMode is left out because it cannot change.
        return "FilterProfile{" +
                "filterMode=" + filterMode +
                '}';
    }
}
