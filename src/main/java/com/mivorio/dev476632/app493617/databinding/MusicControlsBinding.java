/*
 * Holds the variables of a layout whose only mapped view is its LinearLayout root, and tracks
 * pending work in the dirtyFlags bit set. setVariable stores a value under its numeric variable
 * ID, and onFieldChange marks one bit for each observed field slot from 0 to 4. executeBindings
 * clears every bit without writing to the root view. The constructor starts the cycle through
 * invalidateAll, and hasPendingBindings reports whether any bit is still set.
 */
package com.mivorio.dev476632.app493617.databinding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev476632.app493617.TrackViewModel;
import com.mivorio.dev476632.app493617.TrackData;

public final class MusicControlsBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds = null;
    public final LinearLayout root;
    private TrackViewModel viewModel;
    private int colorValue;
    private TrackData trackData;
    private String label;
    private ObservableInt titleState;
    private ViewDataBinding includedBinding;
    private int sizeValue;
    private ObservableInt subtitleState;
    private ObservableBoolean enabledState;
    /**
     * -1 sets every bit until invalidateAll() replaces it with 512.
     */
    private long dirtyFlags = -1;

    public MusicControlsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 5 passed to super gives five observable field slots, matching indices 0 to 4 in
        // onFieldChange.
        super(bindingComponent, root, 5);
        // mapBindings fills a one-slot array whose slot 0 is the root; includes and viewsWithIds
        // are null because no other view is mapped.
        Object[] bindings = mapBindings(bindingComponent, root, 1, includes, viewsWithIds);
        this.root = (LinearLayout) bindings[0];
        // The root's tag is cleared after mapping, and setRootTag then links this binding to the
        // root view.
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Each of the nine recognised IDs stores its value and returns true, and any other ID returns
     * false. Values are only stored: no dirty bit is set and no rebind is requested. A value of
     * the wrong type throws ClassCastException, and null for ID 52 or 14 throws
     * NullPointerException when it is unboxed.
     */
    @Override
    public final boolean setVariable(int variableId, Object obj) {
        if (9 == variableId) {
            this.viewModel = (TrackViewModel) obj;
        } else if (32 == variableId) {
            this.enabledState = (ObservableBoolean) obj;
        } else if (35 == variableId) {
            this.includedBinding = (ViewDataBinding) obj;
        } else if (38 == variableId) {
            this.titleState = (ObservableInt) obj;
        } else if (4 == variableId) {
            this.subtitleState = (ObservableInt) obj;
        } else if (11 == variableId) {
            this.label = (String) obj;
        } else if (52 == variableId) {
            this.colorValue = ((Integer) obj).intValue();
        } else if (14 == variableId) {
            this.sizeValue = ((Integer) obj).intValue();
        } else if (49 != variableId) {
            return false;
        } else {
            this.trackData = (TrackData) obj;
        }
        return true;
    }

    /**
     * Slot index n with mode 0 sets bit 1 << n, so index 3 sets 8. Any other mode, or an index
     * outside 0 to 4, returns false and leaves the flags unchanged. The update holds the same lock
     * as executeBindings.
     */
    @Override
    public final boolean onFieldChange(int index, Object object, int mode) {
        switch (index) {
            case 0:
                if (mode != 0) {
                    return false;
                }
                synchronized (this) {
                    this.dirtyFlags |= 1;
                    return true;
                }
            case 1:
                if (mode != 0) {
                    return false;
                }
                synchronized (this) {
                    this.dirtyFlags |= 2;
                    return true;
                }
            case 2:
                if (mode != 0) {
                    return false;
                }
                synchronized (this) {
                    this.dirtyFlags |= 4;
                    return true;
                }
            case 3:
                if (mode != 0) {
                    return false;
                }
                synchronized (this) {
                    this.dirtyFlags |= 8;
                    return true;
                }
            case 4:
                if (mode != 0) {
                    return false;
                }
                synchronized (this) {
                    this.dirtyFlags |= 16;
                    return true;
                }
            default:
                return false;
        }
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 512;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        // Stays true until executeBindings() clears the flags.
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }
}
