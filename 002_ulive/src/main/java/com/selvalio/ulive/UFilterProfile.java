package com.selvalio.ulive;

public class UFilterProfile {

    /**
     * CPU is 0 and GPU is 1. The values are compared as plain ints.
     */
    public final class FilterMode {
        public final static int CPU = 0x00000000;
        public final static int GPU = CPU + 1;
    }

    /**
     * Aliases FilterMode.GPU, so both names compare equal.
     */
    public final class RenderingMode {
        public final static int GPU = FilterMode.GPU;
    }

    /**
     * filter mode the default is {@link UFilterProfile.RenderingMode#GPU}
     */
    private int filterMode = UFilterProfile.RenderingMode.GPU;

    /**
     * @param filterMode default is {@link UFilterProfile.RenderingMode#GPU}
     */
    public UFilterProfile mode(int filterMode) {
        // Any int is stored; values other than the FilterMode constants are not rejected.
        this.filterMode = filterMode;
        return this;
    }
    
    
    /**
     * @return filterMode  default is {@link UFilterProfile.RenderingMode#GPU}
     */
    public int getFilterMode() {
        return filterMode;
    }

    @Override
    public String toString() {
        return "UFilterProfile{" +
                "filterMode=" + filterMode +
                '}';
    }
}
