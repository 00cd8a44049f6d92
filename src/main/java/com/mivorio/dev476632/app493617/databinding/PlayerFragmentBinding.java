/*
 * Maps a layout's ten view slots into public fields: a DrawerLayout in slot 0, a CoordinatorLayout
 * in slot 1, and ViewStubs for slots 3 and 4. It has no variables and no observable fields. A
 * binding pass only resets dirtyFlags and forwards to the bindings of whichever stubs have been
 * inflated with one. invalidateAll sets the flags to 1 and asks for that pass.
 */
package com.mivorio.dev476632.app493617.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev476632.app493617.R;

public final class PlayerFragmentBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Links view IDs to slots 2 to 9. Slots 0 and 1 have no entry, and those two views get their
     * tags cleared in the constructor.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    public final ViewStubProxy appBar;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    /**
     * -1 marks every bit dirty until invalidateAll() replaces it with 1.
     */
    private long dirtyFlags = -1;

    static {
        viewsWithIds.put(R.id.background_image, 2);
        viewsWithIds.put(R.id.app_bar, 3);
        viewsWithIds.put(R.id.music_controls, 4);
        viewsWithIds.put(R.id.bannerScrimStart, 5);
        viewsWithIds.put(R.id.bannerScrim, 6);
        viewsWithIds.put(R.id.bannerDivider, 7);
        viewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        viewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public PlayerFragmentBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // No observable field slots, so onFieldChange has nothing to track.
        super(bindingComponent, root, 0);
        // The array has ten slots, 0 to 9, to cover the largest slot in viewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, root, 10, includes, viewsWithIds);
        // The ViewStubs at slots 3 and 4 are wrapped in ViewStubProxy and linked back to this binding.
        this.appBar = new ViewStubProxy((ViewStub) bindings[3]);
        this.appBar.setContainingBinding(this);
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        // Slots 0 and 1 are the views missing from viewsWithIds, and their tags are cleared once
        // mapping is done.
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        setRootTag(root);
        // Called after appBar and musicControlsStub are assigned, because executeBindings
        // dereferences both.
        invalidateAll();
    }

    /**
     * No variables exist, so every ID is accepted and the value is dropped.
     */
    @Override
    public final boolean setVariable(int variableId, Object obj) {
        return true;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        // The lock covers only the reset. Stubs with a null binding are skipped.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
        if (this.appBar.getBinding() != null) {
            // executeBindingsOn makes the inflated stub's binding run its own pending work during
            // this pass.
            executeBindingsOn(this.appBar.getBinding());
        }
        if (this.musicControlsStub.getBinding() != null) {
            executeBindingsOn(this.musicControlsStub.getBinding());
        }
    }

    /**
     * Any nonzero value marks a pending pass, and 1 is the only value this class writes.
     */
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        requestRebind();
    }

    /**
     * Shares the lock with the methods that write dirtyFlags.
     */
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }
}
