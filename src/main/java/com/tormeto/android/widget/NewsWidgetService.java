/*
 * Supplies the widget list's view factory, creating one ListViewsFactory per request from the
 * application context and the widget's intent, while logging a running count of service instances.
 */
package com.tormeto.android.widget;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

/**
 * Provides the {@link android.widget.RemoteViewsService.RemoteViewsFactory} for the Widget,
 * which produces a collection of views for the list.
 */
public class NewsWidgetService extends RemoteViewsService {
    /**
     * Raised in the constructor and lowered in finalize; only used for logging.
     */
    private static int sInstanceCount;

    public NewsWidgetService() {
        super();
        ++sInstanceCount;
        Log.v("NewsWidgetService", "++instance count: " + sInstanceCount);
    }

    @Override
    protected void finalize() throws Throwable {
        --sInstanceCount;
        Log.v("NewsWidgetService", "--instance count: " + sInstanceCount);
        super.finalize();
    }

    /**
     * Any exception while constructing the factory is logged and null is returned in its place.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        ListViewsFactory listViewsFactory = null;
        try {
            listViewsFactory = new ListViewsFactory(getApplicationContext(), intent);
        } catch (Exception e) {
            Log.e("NewsWidgetService", "onGetViewFactory() --> " + "problem -> returning null; Exception: " + e);
            e.printStackTrace();
        }

        return listViewsFactory;
    }
}
