/*
 * Tracks whether the tips layout needs rebinding through one dirty bit: invalidateAll sets it and
 * requests a rebind, executeBindings clears it, and hasPendingBindings reports it.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.github.metacubex.clash.meta.R;

public final class PreferenceTipsBindingImpl extends PreferenceTipsBinding  {

    /**
     * Nonzero means a rebind is pending; every read and write locks on this instance.
     */
    public long mDirtyFlags;

    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Registers the tips view id with index 1.
        sViewsWithIds.put(R.id.tips, 1);
    }

    public PreferenceTipsBindingImpl(DataBindingComponent bindingComponent, View root, TextView tips) {
        super(bindingComponent, root, tips);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable object) {
        // No observable fields are bound, so no field change triggers a rebind.
        return false;
    }

        @Override
    public final void executeBindings() {
        synchronized(this) {
            // Nothing is bound, so executing only clears the flag and makes hasPendingBindings
            // return false.
            mDirtyFlags = 0;
        }
    }
}
