/*
 * Supplies the widget's list rows: each bind request gets a new ViewsFactory built from the
 * application context and that intent.
 */
package net.alvetix.android;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Log.i("onGetViewFactory", "onGetViewFactory");
		return new ViewsFactory(this.getApplicationContext(), intent);
	}
}
