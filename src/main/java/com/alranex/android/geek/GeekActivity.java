/*
 * A base activity that registers itself with ActivityManager for as long as it lives and, once a
 * layout is set, fills its annotated view fields by reflection. onCreate adds the activity and
 * onDestroy removes it, so the manager's list tracks the activity's lifetime. The static inject
 * method does the reflective filling, and GeekDialog, GeekFragment and GeekPopupWindow reuse it
 * with their own content view.
 */
package com.alranex.android.geek;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.alranex.android.geek.manager.ActivityManager;
import com.alranex.android.geek.view.FindViewById;

import java.lang.reflect.Field;

/**
 * Base activity: keeps itself in {@link ActivityManager} while alive and fills
 * {@link FindViewById} fields in {@link #setContentView(int)}.
 */
public class GeekActivity extends AppCompatActivity {
    protected GeekActivity mActivity = this;
    protected LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here so that subclasses can inflate views without looking up an inflater
        // each time.
        mInflater = LayoutInflater.from(this);
        // Registered before the subclass's onCreate body runs, so the activity is already in the
        // list when the subclass calls setContentView.
        ActivityManager.getActivity().add(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before the platform teardown, so ActivityManager.get() stops returning this
        // activity.
        ActivityManager.getActivity().remove(this);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Stops at GeekActivity.class, so only fields declared in subclasses are scanned. The
        // decor view is the root of the whole window, so any view in the inflated layout can be
        // found.
        inject(this, GeekActivity.class, getWindow().getDecorView());
    }

    /**
     * Sets every {@link FindViewById} field declared by target's class and its superclasses below
     * stop to root.findViewById(id).
     */
    static void inject(Object target, Class<?> stop, View root) {
        // Walks from the runtime class up through its superclasses and stops before reaching stop,
        // so fields that stop or its ancestors declare are never touched.
        for (Class<?> c = target.getClass(); c != null && c != stop; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                FindViewById annotation = field.getAnnotation(FindViewById.class);
                if (annotation == null) {
                    continue;
                }
                // Needed because annotated fields are usually private or protected in the
                // subclass.
                field.setAccessible(true);
                try {
                    // When the id is not in root's tree, findViewById returns null and the field
                    // is set to null.
                    field.set(target, root.findViewById(annotation.id()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot set " + field, e);
                }
            }
        }
    }
}
