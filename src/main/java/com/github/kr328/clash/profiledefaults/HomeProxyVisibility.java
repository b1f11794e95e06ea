/*
 * Immutable pair of two flags, visible and enabled, with value-based equality, hashing and string
 * form, so two instances count as equal exactly when both flags match.
 */
package com.github.kr328.clash.profiledefaults;

public final class HomeProxyVisibility {
    public final boolean visible;
    public final boolean enabled;

    public HomeProxyVisibility(boolean visible, boolean enabled) {
        this.visible = visible;
        this.enabled = enabled;
    }

    @Override
    public final int hashCode() {
        // Maps each flag to 1231 for true or 1237 for false, the same values Boolean.hashCode
        // uses, then combines them as first * 31 + second; visible=true, enabled=false gives 1231
        // * 31 + 1237 = 39398.
        return (visible ? 1231 : 1237) * 31 + (enabled ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "HomeProxyVisibility(visible=" + visible + ", enabled=" + enabled + ")";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HomeProxyVisibility)) return false;

        HomeProxyVisibility other = (HomeProxyVisibility) o;
        if (visible != other.visible) return false;
        return enabled == other.enabled;
    }
}
