/*
 * Shows one My Library item's thumbnail and title on home-screen widgets, and lets the user step
 * through the catalog's widget list or open the item. Taps come back as broadcasts to onReceive.
 * For next and previous it finds the current issue id in the list, picks its neighbour with
 * wrap-around and redraws through updateWidget. For open it builds an activity PendingIntent and
 * sends it. onUpdate and forceUpdateWidgets start each widget on the last item in the list.
 * updateWidget renders the bitmap and re-registers click intents carrying the shown item's issue
 * id.
 */
package com.evsanor.pressreader.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RemoteViews;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.List;

public class MyLibraryWidgetProvider extends AppWidgetProvider {

    /**
     * updateWidget puts these actions and the extra key on its broadcasts, and onReceive compares
     * against the same constants, so both sides must keep using them.
     */
    public static final String ACTION_PREV = ".PREV";
    public static final String ACTION_NEXT = ".NEXT";
    public static final String ACTION_OPEN = ".OPEN";
    public static final String ISSUE_ID = ".ISSUE_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The fallback open intent carries no issue id, so issueId can be null here.
        final String issueId = intent.getStringExtra(ISSUE_ID);
        final String action = intent.getAction();
        // Standard widget broadcasts match none of these branches and reach super.onReceive, which
        // dispatches them to onUpdate and the other callbacks.
        if (action.equals(ACTION_OPEN)) {
            PendingIntent pi = null;
            final MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
            // Only semi-ready items open content: advice items open My Library with the item id,
            // and other items become current and open the newspaper view. Anything else opens the
            // main screen.
            if (item != null && item.isSemiReady()) {
                if (item.isAdvice()) {
                    pi = PendingIntent.getActivity(GApp.sInstance, 0,
                            GApp.sInstance.getPageController().getMyLibrary().putExtra("issue_id", item.getId()),
                            PendingIntent.FLAG_ONE_SHOT);
                } else {
                    item.setAsCurrent();
                    final Intent intentActivity = GApp.sInstance.getPageController().getNewspaperView()
                            .putExtra("FORCE_MYLIBRARY", true).putExtra("issue_id", item.getIssueId());
                    // CLEAR_TOP makes an existing instance of the target activity receive the
                    // intent, and activities stacked above it are removed.
                    intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // ONE_SHOT allows a single send, which happens right below.
                    pi = PendingIntent.getActivity(GApp.sInstance, 0, intentActivity, PendingIntent.FLAG_ONE_SHOT);
                }
            } else {
                pi = PendingIntent.getActivity(GApp.sInstance, 0, GApp.sInstance.getPageController().getMain(), PendingIntent.FLAG_ONE_SHOT);
            }

            if (pi != null) {
                try {
                    // A cancelled PendingIntent is only logged, so the tap then does nothing.
                    pi.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } else if (action.equals(ACTION_NEXT)) {
            MyLibraryItem next = null;
            final List<MyLibraryItem> forWidget = GApp.sInstance.getMyLibraryCatalog().getForWidgetItems();
            // The scan has no break, so if an issue id appears twice the last match wins. Wrap
            // example: size 3 and match at index 2 gives next = index 0.
            for (int i = 0; i < forWidget.size(); i++) {
                if (forWidget.get(i).getIssueId().equals(issueId)) {
                    if (i == forWidget.size() - 1) {
                        next = forWidget.get(0);
                    } else {
                        next = forWidget.get(i + 1);
                    }
                }
            }

            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // An id that is no longer in a non-empty list leaves the widget unchanged. An empty
            // list redraws with null, which clears the image and drops the next and previous
            // handlers.
            if (next != null || forWidget.size() == 0) {
                updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, next);
            }
        } else if (action.equals(ACTION_PREV)) {
            MyLibraryItem prev = null;
            final List<MyLibraryItem> forWidget = GApp.sInstance.getMyLibraryCatalog().getForWidgetItems();
            // Mirror of the next scan: size 3 and match at index 0 gives prev = index 2.
            for (int i = 0; i < forWidget.size(); i++) {
                if (forWidget.get(i).getIssueId().equals(issueId)) {
                    if (i == 0) {
                        prev = forWidget.get(forWidget.size() - 1);
                    } else {
                        prev = forWidget.get(i - 1);
                    }
                }
            }

            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (prev != null || forWidget.size() == 0) {
                updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, prev);
            }
        }
        // Custom actions also pass to the base class, which ignores actions it does not know.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget starts on the last item of the list; an empty list yields null and an unset
        // thumbnail.
        for (int appWidgetId : appWidgetIds) {
            MyLibraryItem item = null;
            final List<MyLibraryItem> forWidget = GApp.sInstance.getMyLibraryCatalog().getForWidgetItems();
            if (forWidget.size() > 0) {
                item = forWidget.get(forWidget.size() - 1);
            }
            updateWidget(context, appWidgetManager, appWidgetId, item);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Decoded from resources once and cached for the process. Two threads that both see null may
     * each load it, and the last write wins.
     */
    private volatile static Bitmap sOverlayPacket = null;

    private static void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId,
            final MyLibraryItem item) {

        // A fresh RemoteViews is built from the layout each time, so any view not set here shows
        // its layout default.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mylibrary_widget);
        if (item != null && item.hasThumbnail()) {
            try {
                final int reqSize = context.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_width);
                final float maxHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_height);
                final Bitmap tmpbitmap = BitmapFactory.decodeFile(item.getThumbnailFile().getAbsolutePath(),
                        GApp.sInstance.createBitmapFactoryOptions(false));
                // Width is fixed and height follows the source aspect, capped at maxHeight.
                // Example: reqSize 100 and a 200x300 source give 100*300/200 = 150, then
                // min(maxHeight, 150).
                final Bitmap thumb = Bitmap.createBitmap(reqSize,
                        (int) Math.min(maxHeight, reqSize * (float) tmpbitmap.getHeight() / tmpbitmap.getWidth()), tmpbitmap.getConfig());
                Canvas c = new Canvas(thumb);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);

                // Unopened, non-advice issues are drawn inside a plastic bag overlay
                if (!item.isOpened() && !item.isAdvice()) {
                    if (sOverlayPacket == null) {
                        sOverlayPacket = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.plastic_bag)).getBitmap();
                    }
                    // Dividing by width+10 and shifting by (8,8) insets the page inside the bag.
                    // Example: thumb width 100 and source 190 give kx 0.5, so the page is drawn 95
                    // wide at (8,8). The overlay is then scaled to the full thumb width and drawn
                    // at the origin on top.
                    float kx = (float) thumb.getWidth() / (tmpbitmap.getWidth() + 10);
                    Matrix matrix = new Matrix();
                    matrix.setScale(kx, kx);
                    matrix.postTranslate(8, 8);
                    c.drawBitmap(tmpbitmap, matrix, paint);
                    kx = (float) thumb.getWidth() / sOverlayPacket.getWidth();
                    matrix = new Matrix();
                    matrix.setScale(kx, kx);
                    c.drawBitmap(sOverlayPacket, matrix, paint);
                } else {
                    // Scales to the full width; anything below the height cap is cut off by the
                    // bitmap bounds.
                    float kx = (float) thumb.getWidth() / tmpbitmap.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.setScale(kx, kx);
                    c.drawBitmap(tmpbitmap, matrix, paint);
                }
                // Only the decoded source is recycled; thumb stays alive because RemoteViews still
                // uses it.
                tmpbitmap.recycle();

                rv.setImageViewBitmap(R.id.widget_item, thumb);
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            rv.setTextViewText(R.id.widget_title, item.getTitle());
            rv.setViewVisibility(R.id.widget_title, View.VISIBLE);
        }

        if (item != null && item.isSemiReady()) {
            // Broadcasts use the widget id as request code, so with FLAG_UPDATE_CURRENT intents of
            // the same action and widget share one PendingIntent, and the latest extras replace earlier ones.
            rv.setOnClickPendingIntent(
                    R.id.widget_item,
                    PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, MyLibraryWidgetProvider.class).setAction(ACTION_OPEN)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).putExtra(ISSUE_ID, item.getIssueId()),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            // With no issue id, a tap still sends ACTION_OPEN, and the catalog lookup in onReceive
            // runs with a null id.
            rv.setOnClickPendingIntent(
                    R.id.widget_item,
                    PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, MyLibraryWidgetProvider.class).setAction(ACTION_OPEN)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (item != null) {
            // All three broadcasts share the widget id as request code but differ by action, so
            // each one gets its own PendingIntent.
            rv.setOnClickPendingIntent(
                    R.id.widget_next,
                    PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, MyLibraryWidgetProvider.class).setAction(ACTION_NEXT)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).putExtra(ISSUE_ID, item.getIssueId()),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            rv.setOnClickPendingIntent(
                    R.id.widget_prev,
                    PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, MyLibraryWidgetProvider.class).setAction(ACTION_PREV)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).putExtra(ISSUE_ID, item.getIssueId()),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // Arrows are shown only when there is more than one item. With a single item they keep
            // their layout visibility, and stepping would wrap back to the same item.
            if (GApp.sInstance.getMyLibraryCatalog().getForWidgetItems().size() > 1) {
                rv.setViewVisibility(R.id.widget_next, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_prev, View.VISIBLE);
            }
        }
        // The whole remote view is replaced, not merged with earlier state.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Refreshes every placed instance from app code, resetting each one to the last item in the
     * list.
     */
    public static void forceUpdateWidgets() {
        final Context context = GApp.sInstance.getApplicationContext();
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyLibraryWidgetProvider.class));
        for (int appWidgetId : appWidgetIds) {
            final List<MyLibraryItem> forWidget = GApp.sInstance.getMyLibraryCatalog().getForWidgetItems();
            if (forWidget.size() > 0) {
                final MyLibraryItem item = forWidget.get(forWidget.size() - 1);
                updateWidget(context, appWidgetManager, appWidgetId, item);
            } else {
                // An empty list shows the splash image and app label, and no click handlers are
                // set on this path.
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mylibrary_widget);
                rv.setImageViewResource(R.id.widget_item, R.drawable.widget_splash_screen);
                rv.setTextViewText(R.id.widget_title, context.getString(R.string.app_label));
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            }
        }
    }
}
