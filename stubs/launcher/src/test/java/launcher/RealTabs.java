/*
 * Stand-in for the device (stubs/launcher): tab activities as a device runs them. Robolectric's
 * own shadows of TabActivity, ActivityGroup, TabHost and TabSpec keep a detached TabHost and start
 * no tab activities; these shadows, named in robolectric.properties, take their place and
 * implement nothing, so the framework's own code runs. The one part Robolectric cannot run is
 * LocalActivityManager's start of an embedded activity (it goes through the ActivityThread of a
 * real process): LocalActivities does it with Robolectric's ActivityController, following the
 * parent's lifecycle as LocalActivityManager does, and hands back the activity's window, whose
 * decor view the TabHost shows.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public final class RealTabs {
    private RealTabs() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** LocalActivityManager's states, in order. */
    private static final int INITIALIZING = 0;
    private static final int CREATED = 1;
    private static final int STARTED = 2;
    private static final int RESUMED = 3;

    @Implements(LocalActivityManager.class)
    public static class LocalActivities {
        private static final class Embedded {
            final ActivityController<? extends Activity> controller;
            int state = INITIALIZING;
            boolean stopped;

            Embedded(ActivityController<? extends Activity> controller) {
                this.controller = controller;
            }
        }

        private Activity parent;
        private boolean singleMode;
        private final Map<String, Embedded> activities = new LinkedHashMap<>();
        private String currentId;
        private int state = INITIALIZING;

        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
            this.singleMode = singleMode;
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            // An id already in use gets its existing activity back here whatever the new intent
            // is, unlike LocalActivityManager, which compares the intents and destroys and
            // recreates the activity when they differ.
            Embedded embedded = activities.get(id);
            if (embedded == null) {
                Class<? extends Activity> type;
                try {
                    type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(intent.toString(), e);
                }
                embedded = new Embedded(Robolectric.buildActivity(type, intent));
                shadowOf(embedded.controller.get()).setParent(parent);
                activities.put(id, embedded);
            }
            Embedded old = currentId == null ? null : activities.get(currentId);
            if (singleMode && old != null && old != embedded && old.state == RESUMED) {
                moveTo(old, STARTED);
            }
            currentId = id;
            moveTo(embedded, state);
            return embedded.controller.get().getWindow();
        }

        private static void moveTo(Embedded e, int target) {
            ActivityController<? extends Activity> c = e.controller;
            if (e.state == INITIALIZING && target >= CREATED) {
                c.create();
                e.state = CREATED;
            }
            if (e.state == CREATED && target >= STARTED) {
                if (e.stopped) {
                    c.restart();
                } else {
                    c.start().postCreate(null);
                }
                e.state = STARTED;
            }
            if (e.state == STARTED && target == RESUMED) {
                c.resume().postResume();
                e.state = RESUMED;
            }
            if (e.state == RESUMED && target <= STARTED) {
                c.pause();
                e.state = STARTED;
            }
            if (e.state == STARTED && target <= CREATED) {
                c.stop();
                e.stopped = true;
                e.state = CREATED;
            }
        }

        private void dispatch(int target) {
            state = target;
            for (Map.Entry<String, Embedded> entry : activities.entrySet()) {
                // in single mode only the current activity runs past started
                moveTo(entry.getValue(), singleMode && target == RESUMED && !entry.getKey().equals(currentId)
                        ? Math.min(target, entry.getValue().state) : target);
            }
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            // The record is always dropped here, even when finish is false; LocalActivityManager
            // removes it from its map only when finish is true.
            Embedded embedded = activities.remove(id);
            if (embedded == null) {
                return null;
            }
            moveTo(embedded, CREATED);
            embedded.controller.destroy();
            if (id.equals(currentId)) {
                currentId = null;
            }
            return embedded.controller.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            Embedded embedded = currentId == null ? null : activities.get(currentId);
            return embedded == null ? null : embedded.controller.get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            Embedded embedded = activities.get(id);
            return embedded == null ? null : embedded.controller.get();
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
            // The saved Bundle is ignored here, so no embedded activity is restored from it as
            // LocalActivityManager does.
            dispatch(CREATED);
        }

        @Implementation
        protected Bundle saveInstanceState() {
            // Always null here; LocalActivityManager returns a Bundle of its embedded activities'
            // saved states when it has any.
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            dispatch(RESUMED);
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            dispatch(STARTED);
        }

        @Implementation
        protected void dispatchStop() {
            dispatch(CREATED);
        }

        @Implementation
        protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
            // Always null here; LocalActivityManager collects each embedded activity's retained
            // object into the map.
            return null;
        }

        @Implementation
        protected void removeAllActivities() {
            for (String id : new ArrayList<>(activities.keySet())) {
                destroyActivity(id, true);
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            removeAllActivities();
        }
    }
}
