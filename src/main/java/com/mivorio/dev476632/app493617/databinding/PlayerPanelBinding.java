/*
 * Holds the ten mapped view slots of a layout as public fields: a DrawerLayout in slot 0, a
 * CoordinatorLayout in slot 1, and ViewStubProxy wrappers for the stubs in slots 3 and 4. With no
 * variables and no observable fields, setVariable and onFieldChange do nothing. A pass clears
 * dirtyFlags and then runs each stub binding that exists once its stub is inflated. invalidateAll
 * writes 1 and requests a rebind.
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

public final class PlayerPanelBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Places views by ID into slots 2 to 9. Slots 0 and 1 are left out and have their tags cleared
     * in the constructor.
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
     * Begins as -1, every bit dirty, until invalidateAll() writes 1.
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

    public PlayerPanelBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Zero observable field slots, so no field change is ever tracked.
        super(bindingComponent, root, 0);
        // Ten slots, with index 9 the largest listed in viewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, root, 10, includes, viewsWithIds);
        // The ViewStubs at slots 3 and 4 are wrapped in ViewStubProxy, not cast to views.
        this.appBar = new ViewStubProxy((ViewStub) bindings[3]);
        this.appBar.setContainingBinding(this);
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        // Slots 0 and 1 are the views outside viewsWithIds, and their tags are reset once mapping
        // finishes.
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        setRootTag(root);
        // Comes after both stub proxies are built, since executeBindings calls getBinding() on
        // each.
        invalidateAll();
    }

    /**
     * Any ID is accepted and its value discarded, because this layout has no variables.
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
        // Only the reset is locked. A stub with a null binding is left alone.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
        if (this.appBar.getBinding() != null) {
            // executeBindingsOn runs the inflated child's pending bindings inside this pass.
            executeBindingsOn(this.appBar.getBinding());
        }
        if (this.musicControlsStub.getBinding() != null) {
            executeBindingsOn(this.musicControlsStub.getBinding());
        }
    }

    /**
     * 1 is the only nonzero value this class writes.
     */
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        // True until executeBindings() zeroes the flags.
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }
}
