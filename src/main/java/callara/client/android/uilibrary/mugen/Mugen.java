package callara.client.android.uilibrary.mugen;

import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;

import callara.client.android.uilibrary.stickylistheaders.StickyListHeadersListView;

/**
 * Entry point: Mugen.with(list, callbacks) gives an attacher; call start() on it.
 */
public class Mugen {

    private Mugen() {
    }

    public static AbsListViewAttacher with(AbsListView absListView, MugenCallbacks mugenCallbacks) {
        return new AbsListViewAttacher(absListView, mugenCallbacks);
    }

    public static RecyclerViewAttacher with(RecyclerView recyclerView, MugenCallbacks mugenCallbacks) {
        return new RecyclerViewAttacher(recyclerView, mugenCallbacks);
    }

    public static AbsListViewAttacher with(StickyListHeadersListView listView, MugenCallbacks mugenCallbacks) {
        return new AbsListViewAttacher(listView.getWrappedList(), mugenCallbacks);
    }
}
