/*
 * Forwards a view's long click to a shared Listener, together with a fixed sourceId. The
 * listener's boolean answer goes back to the view, so the listener decides whether the long click
 * is consumed.
 */
package android.databinding.generated.callback;

import android.view.View;

/**
 * Long-click callback as the data-binding compiler generates it: hands the long click to its binding.
 */
public final class OnLongClickListener implements View.OnLongClickListener {
    final Listener mListener;
    final int mSourceId;

    public OnLongClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public boolean onLongClick(View callbackArg_0) {
        return mListener._internalCallbackOnLongClick(mSourceId, callbackArg_0);
    }

    public interface Listener {
        boolean _internalCallbackOnLongClick(int sourceId, View callbackArg_0);
    }
}
