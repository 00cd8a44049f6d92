/*
 * Looks up which generated binding class belongs to a layout and builds it for an inflated view.
 * getDataBinder first checks the root view's tag against the layout id, through getLayoutId, and
 * then picks the binding by the layout id. The overloads for several root views and the id-to-name
 * lookup always return null.
 */
package android.databinding;

import android.view.View;

import com.mivorio.dev476632.app493617.R;
import com.mivorio.dev476632.app493617.databinding.MusicControlsBinding;
import com.mivorio.dev476632.app493617.databinding.PlayerActivityBinding;
import com.mivorio.dev476632.app493617.databinding.PlayerFragmentBinding;
import com.mivorio.dev476632.app493617.databinding.PlayerHeaderBinding;
import com.mivorio.dev476632.app493617.databinding.PlayerPanelBinding;
import com.mivorio.dev476632.app493617.databinding.TrackItemBinding;

/**
 * Maps the app's binding layouts to their binding classes, as the data-binding compiler would
 * generate it. The runtime reads TARGET_MIN_SDK when ViewDataBinding loads.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 14;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        Object tag = view.getTag();
        // Both a missing tag and a tag for another layout throw. For example, a view tagged
        // "layout/track_item_0" passes only when layoutId is R.layout.track_item.
        if (tag == null || getLayoutId(tag.toString()) != layoutId) {
            throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
        }
        switch (layoutId) {
            case R.layout.track_item:
                return new TrackItemBinding(bindingComponent, view);
            case R.layout.music_controls:
                return new MusicControlsBinding(bindingComponent, view);
            case R.layout.player_activity:
                return new PlayerActivityBinding(bindingComponent, view);
            case R.layout.player_fragment:
                return new PlayerFragmentBinding(bindingComponent, view);
            case R.layout.player_header:
                return new PlayerHeaderBinding(bindingComponent, view);
            case R.layout.player_panel:
                return new PlayerPanelBinding(bindingComponent, view);
            default:
                // Reached only for a layout id missing from the switch whose tag still passed the
                // check above.
                return null;
        }
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Always null, so none of these layouts is bound from several root views.
        return null;
    }

    int getLayoutId(String tag) {
        switch (tag) {
            case "layout/track_item_0":
                return R.layout.track_item;
            case "layout/music_controls_0":
                return R.layout.music_controls;
            case "layout/player_activity_0":
                return R.layout.player_activity;
            case "layout/player_fragment_0":
                return R.layout.player_fragment;
            case "layout/player_header_0":
                return R.layout.player_header;
            case "layout/player_panel_0":
                return R.layout.player_panel;
            default:
                // Unknown tags give 0, so the check in getDataBinder fails for them unless
                // layoutId is 0 itself.
                return 0;
        }
    }

    String convertBrIdToString(int id) {
        // Always null: no id is given a name here.
        return null;
    }
}
