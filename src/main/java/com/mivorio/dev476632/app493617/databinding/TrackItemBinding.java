/*
 * Binds a layout to a TrackViewModel and a TrackData, covering an icon, a title, a subtitle and
 * click and long-click listeners on the root. setVariable and onFieldChange record what changed as
 * bits in dirtyFlags, and setVariable also requests a rebind. executeBindings takes a snapshot of
 * those bits, recomputes only the values whose masks match and writes them to the views. Clicks go
 * through the generated listener objects to _internalCallbackOnClick and
 * _internalCallbackOnLongClick, which forward to the view model's listeners as they stand at click
 * time.
 */
package com.mivorio.dev476632.app493617.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev476632.app493617.R;
import com.mivorio.dev476632.app493617.TrackViewModel;
import com.mivorio.dev476632.app493617.TrackData;

public class TrackItemBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener, android.databinding.generated.callback.OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Only the guideline is mapped by ID, into slot 4. Slots 0 to 3 hold the root, icon, subtitle
     * and title views, whose tags the constructor clears.
     */
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.guideline, 4);
    }

    public final Guideline guideline;
    public final ImageView icon;
    private final View.OnLongClickListener longClickListener;
    public final ConstraintLayout root;
    private TrackViewModel trackViewModel;
    public final TextView titleView;
    public final TextView subtitleView;
    private TrackData trackData;
    private int indicatorColor;
    private final View.OnClickListener clickListener;
    private TrackItemBinding parentBinding;
    /**
     * Bit 1 means the view model was replaced or reported with mode 0, and bit 2 means field slot
     * 1 changed. Bit 8 means trackData was set. Bits 16, 32, 64 and 128 mark view-model changes
     * with modes 2, 27, 34 and 13, and bit 256 comes from invalidateAll.
     */
    private long dirtyFlags = -1;

    public TrackItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two observable slots: 0 holds the view model registered in setVariable, and 1 is the
        // other index that onFieldChange handles.
        super(bindingComponent, root, 2);
        Object[] bindings = mapBindings(bindingComponent, root, 5, includes, viewsWithIds);
        this.guideline = (Guideline) bindings[4];
        this.icon = (ImageView) bindings[1];
        this.icon.setTag(null);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.titleView = (TextView) bindings[3];
        this.titleView.setTag(null);
        this.subtitleView = (TextView) bindings[2];
        this.subtitleView.setTag(null);
        setRootTag(root);
        // Both listeners are built once. Bit 256 from invalidateAll() lets executeBindings() attach them on the first pass.
        this.longClickListener = new android.databinding.generated.callback.OnLongClickListener(this, 1);
        this.clickListener = new android.databinding.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    /**
     * Reads trackData and the view model at click time, so the listener gets whichever TrackData
     * was set last. sourceId is ignored, and nothing happens when the view model or its
     * itemClickListener is null.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId, View callback) {
        TrackData trackDataLocal = this.trackData;
        TrackViewModel trackViewModelLocal = this.trackViewModel;
        boolean hasClickListener = false;
        if (trackViewModelLocal == null) {
            hasClickListener = false;
        } else if (trackViewModelLocal.itemClickListener == null) {
            hasClickListener = false;
        } else {
            hasClickListener = true;
        }
        if (hasClickListener && trackViewModelLocal.itemClickListener != null) {
            trackViewModelLocal.itemClickListener.onItemClick(callback, trackDataLocal);
        }
    }

    /**
     * Returns false, leaving the long click unconsumed, when the view model or its
     * itemLongClickListener is null; the && keeps the listener from being called in that case.
     */
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId, View callback) {
        TrackViewModel trackViewModelLocal = this.trackViewModel;
        boolean hasLongClickListener = false;
        if (trackViewModelLocal == null) {
            hasLongClickListener = false;
        } else if (trackViewModelLocal.itemLongClickListener == null) {
            hasLongClickListener = false;
        } else {
            hasLongClickListener = true;
        }
        return hasLongClickListener && trackViewModelLocal.itemLongClickListener.onItemLongClick();
    }

    /**
     * ID 9 registers the view model in observable slot 0, so its property changes reach
     * onFieldChange as index 0, and sets bit 1. ID 49 sets bit 8. Both fall through to notify and
     * rebind, while IDs 35 and 14 only store their value and return, and any unknown ID returns
     * false.
     */
    @Override
    public final boolean setVariable(int variableId, Object obj) {
        int changedId = 9;
        if (9 == variableId) {
            TrackViewModel viewModel = (TrackViewModel) obj;
            // Re-register the observer only when the view model instance changes
            updateRegistration(0, viewModel);
            this.trackViewModel = viewModel;
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
        } else if (35 == variableId) {
            this.parentBinding = (TrackItemBinding) obj;
            return true;
        } else if (14 == variableId) {
            this.indicatorColor = ((Integer) obj).intValue();
            return true;
        } else if (49 != variableId) {
            return false;
        } else {
            changedId = 49;
            this.trackData = (TrackData) obj;
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
        }
        // changedId is the ID of the variable just set, either 9 or 49.
        notifyPropertyChanged(changedId);
        super.requestRebind();
        return true;
    }

    /**
     * Index 0 with mode 0 sets bit 1, and modes 2, 27, 34 and 13 set 16, 32, 64 and 128; any other
     * mode returns false. For example, mode 34 sets 64, which falls in the 321 mask, so the next
     * pass recomputes title visibility.
     */
    @Override
    public final boolean onFieldChange(int index, Object object, int mode) {
        switch (index) {
            case 0:
                if (mode != 0) {
                    if (mode == 2) {
                        synchronized (this) {
                            this.dirtyFlags |= 16;
                            return true;
                        }
                    }
                    if (mode == 27) {
                        synchronized (this) {
                            this.dirtyFlags |= 32;
                            return true;
                        }
                    } else if (mode == 34) {
                        synchronized (this) {
                            this.dirtyFlags |= 64;
                            return true;
                        }
                    } else if (mode != 13) {
                        return false;
                    } else {
                        synchronized (this) {
                            this.dirtyFlags |= 128;
                            return true;
                        }
                    }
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
            default:
                return false;
        }
    }

    @Override
    public final void executeBindings() {
        int visibleState;
        CharSequence label;
        CharSequence subLabel;
        TrackViewModel.Icon.Spec iconSpec;
        long dirtyFlagsLocal;
        synchronized (this) {
            // Taking the snapshot and resetting under one lock means a change that arrives
            // mid-pass sets a fresh bit for the next pass instead of being wiped.
            dirtyFlagsLocal = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        TrackViewModel trackViewModelLocal = this.trackViewModel;
        // 497 is 256|128|64|32|16|1, and every mask below is a subset of it, so when only bits 2
        // or 8 are set no view is written.
        if ((497 & dirtyFlagsLocal) != 0) {
            // 321 is 256|64|1, so title visibility is recomputed after invalidateAll, a view model
            // swap or a mode-34 change.
            if ((321 & dirtyFlagsLocal) != 0) {
                // The title view is hidden when the view model has no title text
                boolean labelVisible;
                CharSequence labelText;
                if (trackViewModelLocal == null) {
                    labelVisible = false;
                } else {
                    labelText = trackViewModelLocal.getTitle();
                    if (labelText == null || "".equals(labelText.toString())) {
                        labelVisible = false;
                    } else {
                        labelVisible = true;
                    }
                }
                if ((321 & dirtyFlagsLocal) != 0) {
                    if (labelVisible) {
                        dirtyFlagsLocal |= 1024;
                    } else {
                        dirtyFlagsLocal |= 512;
                    }
                }
                // visibleState is passed to setVisibility, where 0 is View.VISIBLE and 8 is
                // View.GONE.
                if (labelVisible) {
                    visibleState = 0;
                } else {
                    visibleState = 8;
                }
            } else {
                visibleState = 0;
            }
            // 385 is 256|128|1 for the title text and 289 is 256|32|1 for the subtitle; a null
            // view model yields null text.
            label = ((385 & dirtyFlagsLocal) == 0 || trackViewModelLocal == null) ? null : trackViewModelLocal.getTitle();
            subLabel = ((289 & dirtyFlagsLocal) == 0 || trackViewModelLocal == null) ? null : trackViewModelLocal.getSubtitle();
            // 273 is 256|16|1. The view model's tint is written into the spec returned by getIcon
            // before the spec is applied, and a null view model passes a null spec.
            if ((273 & dirtyFlagsLocal) != 0) {
                int tint;
                if (trackViewModelLocal != null) {
                    tint = trackViewModelLocal.tint;
                    if (trackViewModelLocal.iconSource != null) {
                        trackViewModelLocal.iconSource.get();
                    }
                    iconSpec = trackViewModelLocal.getIcon();
                } else {
                    iconSpec = null;
                    tint = 0;
                }
                if (iconSpec != null) {
                    iconSpec.tint = tint;
                } else {
                    iconSpec = null;
                }
            } else {
                iconSpec = null;
            }
        } else {
            iconSpec = null;
            visibleState = 0;
            label = null;
            subLabel = null;
        }
        // Each setter below runs only under its own mask. For example, a mode-27 change sets only
        // bit 32, which matches 289 alone, so only the subtitle text is rewritten.
        if ((dirtyFlagsLocal & 273) != 0) {
            TrackViewModel.setIcon(this.icon, iconSpec);
        }
        // Bit 256 comes from invalidateAll(), so listeners are attached on the pass that follows it.
        if ((dirtyFlagsLocal & 256) != 0) {
            this.root.setOnClickListener(this.clickListener);
            this.root.setOnLongClickListener(this.longClickListener);
        }
        if ((dirtyFlagsLocal & 321) != 0) {
            this.titleView.setVisibility(visibleState);
        }
        if ((dirtyFlagsLocal & 385) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, label);
        }
        if ((dirtyFlagsLocal & 289) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, subLabel);
        }
    }

    /**
     * 256 on its own is enough, because every mask in executeBindings (497, 321, 385, 289 and 273)
     * includes it.
     */
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 256;
        }
        requestRebind();
    }

    /**
     * Any set bit counts, including 2 and 8.
     */
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }
}
