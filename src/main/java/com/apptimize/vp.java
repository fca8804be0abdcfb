package com.apptimize;

/**
 * A reference to the variant of an experiment that the user is in, as the uploads name it.
 */
class vp {
    private final long variantId;
    private final long cycle;
    private final long phase;

    vp(long variantId, long cycle, long phase) {
        this.variantId = variantId;
        this.cycle = cycle;
        this.phase = phase;
    }

    long getVariantId() {
        return variantId;
    }

    long getCycle() {
        return cycle;
    }

    long getPhase() {
        return phase;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof vp)) {
            return false;
        }
        vp that = (vp) other;
        return variantId == that.variantId && cycle == that.cycle && phase == that.phase;
    }

    @Override
    public int hashCode() {
        return (int) (variantId * 31 * 31 + cycle * 31 + phase);
    }
}
