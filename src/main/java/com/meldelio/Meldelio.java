package com.meldelio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.meldelio.designer.DesignerService;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Entry points of the view-optimisation SDK that the app's methods call. bootstrap() sets it going
 * for the app: one ViewOptimizer with the persisted optimisation config, the designer line, the
 * current activity, and the touch events of each resumed window fed to the four-finger press
 * that opens a designer session.
 */
public final class Meldelio {
    private static Context appContext;
    private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private static Handler mainHandler;
    private static String clientId, appId;
    static ViewOptimizer optimizer;
    static ScriptRunner scriptRunner;
    static DesignerService designer;

    private Meldelio() {
    }

    public static void bootstrap(Activity activity, String clientId, String appId) {
        setCurrentActivity(activity);
        Context context = activity.getApplicationContext();
        if (context == appContext) {
            return;
        }
        appContext = context;
        Meldelio.clientId = clientId;
        Meldelio.appId = appId;
        mainHandler = new Handler(Looper.getMainLooper());
        ((Application) context).registerActivityLifecycleCallbacks(new ActivityTracker());
        InstructionVisitor callBuilder = new CallBuilder();
        designer = new DesignerService();
        scriptRunner = new ScriptRunner(designer, callBuilder);
        optimizer = new ViewOptimizer(context, context.getResources().getConfiguration(), scriptRunner, callBuilder);
    }

    public static void evaluateEvent(Object source, String method, Object[] args) {
        evaluateEvent(source, source == null ? null : source.getClass().getName(), method, args);
    }

    /** Method entries go to the designer while a session is open. */
    public static void evaluateEvent(Object source, String className, String method, Object[] args) {
        ViewOptimizer o = optimizer;
        if (o != null && o.optimizationEnabled && !isPrivacyMode()) {
            scriptRunner.callFunction("event", className + "." + method);
        }
    }

    public static void processView(Object source, String method) {
        ViewOptimizer o = optimizer;
        if (o == null) {
            return;
        }
        try {
            o.processView(source, method);
        } catch (RuntimeException e) {
            Log.e("MeldelioError", Log.getStackTraceString(e));
        }
    }

    /** The adapter row that the next processView(adapter, "getView") works on; null, -1 resets. */
    public static void getViewReturnValue(View view, int position) {
        ViewOptimizer o = optimizer;
        if (o != null) {
            o.listItemView = view;
            o.position = position;
        }
    }

    /**
     * Runs the script in the designer's page, on the main thread. Once it has run, the session is
     * open: the optimizer sends the designer its screens, and the press that asked for it is reset.
     */
    public static void evaluateJS(final String script) {
        if (scriptRunner == null || isDisabled()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (scriptRunner) {
                    scriptRunner.setCompletionAction(new ScriptAction() {
                        @Override
                        public void run() {
                            optimizer.optimizationEnabled = true;
                            try {
                                scriptRunner.callFunction("device.hello", new JSONObject().put("clientId", clientId)
                                        .put("appId", appId).put("package", appContext.getPackageName()).toString());
                            } catch (JSONException e) {
                            }
                            FourFingerPressRecognizer.getInstance().reset();
                        }
                    });
                    scriptRunner.evaluateScript(script);
                }
            }
        });
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static Context getContext() {
        return appContext;
    }

    /** Privacy mode stops optimisation and designer sessions; the app never turns it on. */
    public static boolean isPrivacyMode() {
        return false;
    }

    public static boolean isDisabled() {
        return appContext == null;
    }

    public static boolean getPersistentStoreEnabled() {
        return appContext != null;
    }

    private static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        if (optimizer != null) {
            optimizer.activity = activity;
        }
    }

    /**
     * Keeps the current activity, for the optimizer too (adapters don't name theirs), and feeds
     * each resumed window's touches to the press recognizer.
     */
    static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            setCurrentActivity(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setCurrentActivity(activity);
            Window window = activity.getWindow();
            Window.Callback callback = window.getCallback();
            if (callback != null && !(Proxy.isProxyClass(callback.getClass()) && Proxy.getInvocationHandler(callback) instanceof TouchFeeder)) {
                window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                        new Class<?>[] { Window.Callback.class }, new TouchFeeder(callback)));
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** Window callback wrapper: touches go to the four-finger press first, then on as before. */
    static final class TouchFeeder implements InvocationHandler {
        private final Window.Callback callback;

        TouchFeeder(Window.Callback callback) {
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("dispatchTouchEvent")) {
                FourFingerPressRecognizer.getInstance().process((MotionEvent) args[0]);
            }
            try {
                return method.invoke(this.callback, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
