/*
 * Records the user's taps and key presses by putting a dynamic proxy in front of an activity's
 * window callback. For each finished touch or key, the proxy's handler pushes a USER_ACTION entry
 * to the ActionLogManager. It then forwards every call to the callback it replaced, so the
 * activity behaves as before. collectorOf recognises the proxy, which lets bind avoid wrapping
 * twice and lets unbind find the callback to restore.
 */
package io.peltadex.crash.actionlog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the user's taps and key presses on the activity in front. bind wraps the window's
 * callback, which still gets every call; unbind puts the activity's own callback back.
 */
public class UserActionCollector {

    public static void bind(Activity activity, ActionLogManager manager) {
        Window window = activity.getWindow();
        if (window == null || manager == null) {
            return;
        }
        Window.Callback current = window.getCallback();
        // A callback that is already our proxy is left as it is, so binding the same activity
        // twice does not log each event twice.
        if (current == null || collectorOf(current) != null) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class},
                new Collector(activity, current, manager)));
    }

    public static void unbind(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        // Only our own proxy is undone; if something else has replaced the callback since bind,
        // nothing changes.
        Collector collector = collectorOf(window.getCallback());
        if (collector != null) {
            window.setCallback(collector.mOriginal);
        }
    }

    private static Collector collectorOf(Window.Callback callback) {
        if (callback != null && Proxy.isProxyClass(callback.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(callback);
            if (handler instanceof Collector) {
                return (Collector) handler;
            }
        }
        return null;
    }

    private static class Collector implements InvocationHandler {
        private final String mActivityName;
        private final Window.Callback mOriginal;
        private final ActionLogManager mManager;

        Collector(Activity activity, Window.Callback original, ActionLogManager manager) {
            // Only the activity's class name is kept, and it is added to every entry under the key
            // activity.
            mActivityName = activity.getClass().getName();
            mOriginal = original;
            mManager = manager;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Calls with no arguments arrive with args null. Only ACTION_UP gives an entry, so a
            // tap is logged once rather than for each down and move event; a key press is logged
            // with its key code.
            if (args != null && args.length == 1) {
                if (args[0] instanceof MotionEvent && "dispatchTouchEvent".equals(method.getName())) {
                    MotionEvent event = (MotionEvent) args[0];
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        push(new JSONObject().put("action", "tap").put("x", event.getX()).put("y", event.getY()));
                    }
                } else if (args[0] instanceof KeyEvent && "dispatchKeyEvent".equals(method.getName())) {
                    KeyEvent event = (KeyEvent) args[0];
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        push(new JSONObject().put("action", "key").put("key_code", event.getKeyCode()));
                    }
                }
            }
            // Every call, logged or not, goes on to the replaced callback. Its own exception is
            // unwrapped from InvocationTargetException, so the window sees it just as it would
            // without the proxy.
            try {
                return method.invoke(mOriginal, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private void push(JSONObject data) throws JSONException {
            data.put("activity", mActivityName);
            mManager.push(new ActionLog(ActionLog.Type.USER_ACTION, data));
        }
    }
}
