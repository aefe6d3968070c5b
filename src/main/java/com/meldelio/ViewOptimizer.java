package com.meldelio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewOptimizer {
    private final long maxMemory = Runtime.getRuntime().maxMemory();
    public Activity activity;
    private boolean isActivity = false;
    private boolean isAdapter = false;
    private boolean isExpandableAdapter = false;
    private boolean isPlatformFragment = false, isSupportFragment = false;
    private boolean isLayoutInflater = false;
    private boolean isPagerAdapter = false;

    private String activityName;
    public String adapterName;
    public String fragmentName;
    private String viewKey;
    private String methodName;

    public android.app.Fragment platformFragment;
    private android.app.Fragment foundPlatformFragment;
    public Fragment supportFragment;
    private Fragment foundSupportFragment;
    public Adapter adapter;
    private int adapterHash = 0;
    private int adapterIndex = -1;
    private boolean positionMatched = false;
    private boolean resumeCheck = false;
    private boolean hasMapping = false;
    private boolean methodMatched = false;
    public boolean optimizationEnabled = false;
    private boolean usesResId = false;
    private CharSequence pendingText = null;
    private boolean childPositionMatched = false, groupPositionMatched = false;
    public Map<String, String> lastMethodByKey;
    private Map<Long, Integer> xPathHashes;
    private Map<Integer, String> idToXPath;
    private Map<String, Integer> xPathToId;
    private SparseArray<String> adapterXPaths;
    private SparseArray<Integer> adapterIndexes;
    HashSet<String> processedKeys;

    // List item view tracking
    public View listItemView;
    private Map<String, Map<Long, Integer>> xPathHashesByKey;
    public Map<String, Map<Integer, String>> idToXPathByKey;
    private Map<String, Map<String, Integer>> xPathToIdByKey;
    public int position = -1;

    // ExpandableAdapter
    public View expandedChildView, groupView;
    public int childPosition = -1, groupPosition = -1;

    public Context context;
    public JSONObject optimizationConfig;
    Configuration configuration;

    // Fragment dynamic ID tracking variables
    public SparseArray<String> fragmentTags;
    private Map<String, Integer> fragmentIds;
    private HashMap<String, Integer> fragmentCounts;
    private int fragmentId;
    private View fragmentView;

    // JavaScript socket
    public EventSender scriptRunner;
    public boolean isDefault;

    public ViewOptimizer() {
        this.isDefault = true;
    }

    public ViewOptimizer(Context context, Configuration configuration, EventSender scriptRunner, InstructionVisitor configCallback) {
        this.context = context;
        this.configuration = configuration;
        this.scriptRunner = scriptRunner;
        this.configCallback = configCallback;
        this.lastMethodByKey = new HashMap<String, String>();
        this.isDefault = false;
        this.xPathHashesByKey = new HashMap<String, Map<Long, Integer>>();
        this.idToXPathByKey = new HashMap<String, Map<Integer, String>>();
        this.xPathToIdByKey = new HashMap<String, Map<String, Integer>>();
        this.adapterXPaths = new SparseArray<String>();
        this.adapterIndexes = new SparseArray<Integer>();
        this.processedKeys = new HashSet<String>();
        this.activity = Meldelio.getCurrentActivity();
        loadOptimizationConfig();
    }

    public InstructionVisitor configCallback;

    public final void processView(Object source, String method) {
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }
        if (this.maxMemory < 33554432L) {
            return;
        }
        if ((source == null) || (method == null) || ((this.optimizationConfig == null) && (!this.optimizationEnabled)) || (Meldelio.isPrivacyMode()) || (Meldelio.isDisabled())) {
            return;
        }
        this.positionMatched = false;
        this.childPositionMatched = false;
        this.groupPositionMatched = false;
        this.usesResId = false;
        if (!this.optimizationEnabled) {
            this.lastMethodByKey.clear();
        }
        if (method.equals("onCreate")) {
            this.activityName = (this.adapterName = this.fragmentName = this.viewKey = null);
            this.adapter = null;
            this.adapterHash = 0;
            this.adapterIndex = -1;
            this.adapterXPaths = new SparseArray<String>();
            this.adapterIndexes = new SparseArray<Integer>();
        }
        this.isActivity = (source instanceof Activity);
        this.isAdapter = (source instanceof Adapter);
        this.isExpandableAdapter = (source instanceof ExpandableListAdapter);
        this.isPlatformFragment = (source instanceof android.app.Fragment);
        this.isSupportFragment = (source instanceof Fragment);
        this.isLayoutInflater = (source instanceof LayoutInflater);
        this.isPagerAdapter = (source instanceof PagerAdapter);

        this.resumeCheck = this.optimizationEnabled && ((this.isActivity) || (this.isPlatformFragment) || (this.isSupportFragment)) && method.equals("onResume");
        if ((this.isActivity) || (this.isAdapter) || (this.isExpandableAdapter) || (this.isPlatformFragment) || (this.isSupportFragment) || (this.isLayoutInflater) || (this.isPagerAdapter)) {
            if ((this.isActivity)) {
                this.activity = ((Activity) source);
            } else if ((!this.isAdapter) && (!this.isExpandableAdapter) && (!this.isPagerAdapter)) {
                if ((this.isPlatformFragment)) {
                    this.platformFragment = ((android.app.Fragment) source);
                    this.supportFragment = null;
                    this.activity = this.platformFragment.getActivity();
                    this.fragmentName = source.getClass().getName();
                } else if ((this.isSupportFragment)) {
                    this.platformFragment = null;
                    this.supportFragment = ((Fragment) source);
                    this.activity = this.supportFragment.getActivity();
                    this.fragmentName = source.getClass().getName();
                } else {
                    // the code that inflated the layout sits three frames up the stack
                    StackTraceElement caller = new Throwable().getStackTrace()[3];
                    String callerClass = caller.getClassName();
                    String callerMethod = caller.getMethodName();
                    this.isActivity = this.fragmentName == null;
                    if ((this.isAdapter) && (!callerClass.equals(this.activityName))) {
                        return;
                    }
                    if ((this.isActivity) && (!callerClass.equals(this.activityName))) {
                        return;
                    }
                    if ((!this.isActivity) && ((!callerClass.equals(this.fragmentName)) || (!callerMethod.equals("onCreateView")))) {
                        return;
                    }
                }
            } else {
                this.isActivity = this.fragmentName == null;
                this.adapterName = source.getClass().getName();
                if ((this.isAdapter)) {
                    this.adapter = ((Adapter) source);
                    this.adapterHash = source.hashCode();
                }
            }
            if ((this.isAdapter)) {
                int i = this.adapterIndexes.get(this.adapterHash, Integer.valueOf(-1)).intValue();
                this.adapterIndex = (i == -1 ? this.adapterIndexes.size() : i);
            }
            this.activityName = this.activity.getClass().getName();
            this.viewKey = (((this.isAdapter) || (this.isExpandableAdapter) || (this.isPagerAdapter)) ? this.adapterName + "[" + this.adapterIndex + "]" + ":" + this.activityName : this.isActivity ? this.activityName : this.fragmentName);
            this.methodName = method;

            if (!this.isExpandableAdapter && !this.isPagerAdapter) {
                ViewGroup localViewGroup;
                // the list item view is a single view rather than a group
                boolean singleItemView = false;

                if (this.isAdapter) {
                    singleItemView = !(this.listItemView instanceof ViewGroup);
                    localViewGroup = singleItemView ? null : (ViewGroup) this.listItemView;
                } else if (this.isActivity) {
                    localViewGroup = (ViewGroup) this.activity.findViewById(android.R.id.content);
                } else if (this.platformFragment != null) {
                    this.fragmentView = this.platformFragment.getView();
                    localViewGroup = (ViewGroup) this.fragmentView;
                } else if (this.supportFragment != null) {
                    this.fragmentView = this.supportFragment.getView();
                    localViewGroup = (ViewGroup) this.fragmentView;
                } else {
                    localViewGroup = null;
                }

                if (((localViewGroup != null) || (singleItemView)) && (this.viewKey != null)) {
                    this.hasMapping = (this.idToXPath != null ? this.idToXPathByKey.containsKey(this.viewKey) : false);
                    this.methodMatched = (this.isAdapter ? this.methodName.equals("getView") : ((this.isActivity) ? this.methodName.equals("onResume") : (this.isPlatformFragment) || (this.isSupportFragment) ? this.methodName.equals("onResume") : false));
                    setupFragmentIds();
                    int childCnt = -1;
                    if (!singleItemView) {
                        childCnt = localViewGroup.getChildCount();
                    }

                    if (((!this.xPathToIdByKey.containsKey(this.viewKey)) && (childCnt > 0)) || (((this.hasMapping) || (singleItemView)) && (this.methodMatched))) {
                        if ((!this.isAdapter) || ((this.isAdapter) && (this.adapterIndexes.get(this.adapterHash) == null))) {
                            this.xPathHashes = new HashMap<Long, Integer>();
                            this.idToXPath = this.idToXPathByKey.get(this.viewKey);
                            if ((this.idToXPath == null) || ((this.hasMapping) && (this.methodMatched))) {
                                this.idToXPath = new HashMap<Integer, String>();
                            }
                            this.xPathToId = new HashMap<String, Integer>();
                            if ((this.isAdapter)) {
                                this.adapterIndexes.put(this.adapterHash, this.adapterIndex);
                            }
                        }

                        if (!singleItemView) {
                            indexChildViews(this.viewKey, localViewGroup, buildXPathPrefix(localViewGroup));
                        } else {
                            String itemKey = this.viewKey;
                            View itemView = this.listItemView;
                            String simpleClassName = itemView.getClass().getSimpleName();
                            Integer resId = itemView.getId();
                            boolean hasGeneratedId;
                            if (resId.intValue() == View.NO_ID) {
                                hasGeneratedId = true;
                                if (Build.VERSION.SDK_INT >= 17) {
                                    resId = View.generateViewId();
                                } else {
                                    resId = IdGenerator.generateViewId();
                                }
                                itemView.setId(resId);
                                itemView.setTag(-559039810, itemKey);
                            } else {
                                hasGeneratedId = itemView.getTag(-559039810) != null;
                            }
                            String itemXPath = "/" + simpleClassName + "[" + this.position + "]";
                            String hashKey = itemKey + ":" + itemXPath;
                            this.xPathHashes.put(Long.valueOf(hashKey.hashCode() & 0xFFFFFFFFL), resId);
                            if (hasGeneratedId) {
                                this.idToXPath.put(resId, itemXPath);
                            }
                            this.xPathToId.put(itemXPath, resId);
                        }
                        this.xPathHashesByKey.put(this.viewKey, this.xPathHashes);
                        this.idToXPathByKey.put(this.viewKey, this.idToXPath);
                        this.xPathToIdByKey.put(this.viewKey, this.xPathToId);
                        if (this.optimizationEnabled) {
                            logXPathMappings(this.viewKey);
                        }
                    }

                    boolean repeatedMethod = false;
                    if (this.optimizationEnabled) {
                        repeatedMethod = this.lastMethodByKey.containsKey(this.viewKey);
                        if (repeatedMethod) {
                            repeatedMethod = this.lastMethodByKey.get(this.viewKey).contentEquals(this.methodName);
                        }
                    }
                    if ((repeatedMethod) ? repeatedMethod : this.resumeCheck) {
                        if ((repeatedMethod && (this.isPlatformFragment || this.isSupportFragment)) || (localViewGroup == null)) {
                            ViewGroup parentGroup = (ViewGroup) this.activity.findViewById(android.R.id.content);
                            if (parentGroup != null) {
                                localViewGroup = parentGroup;
                            }
                        }
                        try {
                            if (this.scriptRunner != null)
                                this.scriptRunner.evaluateScript("socket.sendMessage('screen.dump.start','');");
                        } catch (Exception e) {
                        }
                        localViewGroup.postDelayed(new ScreenDumpRunnable(this, localViewGroup, this.activityName, this.methodName, this.context), 750L);
                    }
                }
            } else {
                logXPathMappings(null);
            }

            if (this.optimizationConfig == null) {
                return;
            }
            try {
                int classesLeft = this.optimizationConfig.length();
                Iterator<?> classKeys = this.optimizationConfig.keys();
                while (classesLeft > 0) {
                    String viewClassKey = classKeys.next().toString();
                    if (!viewClassKey.equals(this.viewKey)) {
                        classesLeft--;
                        continue;
                    }
                    JSONObject viewClassObject = this.optimizationConfig.getJSONObject(viewClassKey);
                    Iterator<?> methodKeys = viewClassObject.keys();
                    int methodsLeft = viewClassObject.length();
                    while (methodsLeft > 0) {
                        String key = methodKeys.next().toString();
                        if (!key.equals(method)) {
                            methodsLeft--;
                            continue;
                        }
                        JSONObject tests = viewClassObject.getJSONObject(key).getJSONObject("tests");
                        int numOfTests = tests.length();
                        Iterator<?> testKeys = tests.keys();
                        while (numOfTests > 0) {
                            String nameOfTest = testKeys.next().toString();
                            if (!tests.getJSONObject(nameOfTest).getBoolean("enabled")) {
                                numOfTests--;
                                continue;
                            }
                            JSONObject elementsObject = tests.getJSONObject(nameOfTest).getJSONObject("elements");
                            int elementNumDownCounter = elementsObject.length();
                            Iterator<?> elementsIterator = elementsObject.keys();

                            while (elementNumDownCounter > 0) {
                                String currentElement = elementsIterator.next().toString();
                                this.foundSupportFragment = null;
                                this.foundPlatformFragment = null;

                                JSONObject elemObj = elementsObject.getJSONObject(currentElement);
                                if (elemObj.has("fragment")) {
                                    String fragmentXPath = elemObj.getString("fragment");
                                    int fragmentId = resolveResId(fragmentXPath);
                                    if (FragmentActivity.class.isInstance(this.activity)) {
                                        this.foundSupportFragment = ((FragmentActivity) this.activity).getSupportFragmentManager().findFragmentById(fragmentId);
                                    } else {
                                        this.foundPlatformFragment = this.activity.getFragmentManager().findFragmentById(fragmentId);
                                    }
                                }
                                int resId = resolveViewId(currentElement);
                                if (resId == 0) {
                                    elementNumDownCounter--;
                                    continue;
                                }
                                JSONArray actionArray = elemObj.getJSONArray("actions");
                                int actionArrayLen = actionArray.length();
                                for (int actionIndex = 0; actionIndex < actionArrayLen; actionIndex++) {
                                    JSONObject actionObject = actionArray.getJSONObject(actionIndex);
                                    String actionType = actionObject.getString("type");
                                    if (!isActionQualified(actionObject, method)) {
                                        // The action's qualifiers do not match; it is skipped.
                                    }
                                    else {
                                        if (actionType.equals("append")) {
                                            String viewClassToCreate = actionObject.getString("viewClass");
                                            JSONObject dataObj = actionObject.getJSONObject("data");
                                            int dataObjLeft = dataObj.length();
                                            View findView = findViewInContext(resId);
                                            if (findView == null) {
                                                return;
                                            }
                                            ViewGroup foundParent = (ViewGroup) findView.getParent();
                                            if (foundParent == null) {
                                                return;
                                            }
                                            if (AdapterView.class.isInstance(foundParent)) {
                                                return;
                                            }
                                            int oldChildIdx = foundParent.indexOfChild(findView);
                                            View createdView = createView(viewClassToCreate, findView);
                                            foundParent.addView(createdView, oldChildIdx);
                                            if (Build.VERSION.SDK_INT >= 17) {
                                                resId = View.generateViewId();
                                            } else {
                                                resId = IdGenerator.generateViewId();
                                            }
                                            createdView.setId(resId);
                                            Iterator<?> dataObjKeys = dataObj.keys();
                                            while (dataObjLeft > 0) {
                                                String dataKey = dataObjKeys.next().toString();
                                                applyModification(dataKey, dataObj, resId);
                                                dataObjLeft--;
                                            }
                                            foundParent.removeView(findView);
                                            foundParent.addView(findView, oldChildIdx);
                                        }
                                        else if (actionType.equals("hide")) {
                                            View viewToHide = null;
                                            if (this.positionMatched) {
                                                viewToHide = this.listItemView;
                                            } else {
                                                viewToHide = findViewInContext(resId);
                                            }
                                            if ((this.positionMatched) && (this.usesResId) && (viewToHide != null) && ((viewToHide instanceof ViewGroup))) {
                                                viewToHide = viewToHide.findViewById(resId);
                                            }

                                            if (viewToHide == null) {
                                                return;
                                            }
                                            viewToHide.setVisibility(View.GONE);
                                        }
                                        else if (actionType.equals("inflate")) {
                                            JSONObject dataObj = actionObject.getJSONObject("data");
                                            int dataObjLeft = dataObj.length();
                                            Iterator<?> dataObjKeys = dataObj.keys();

                                            while (dataObjLeft > 0) {
                                                String dataKey = dataObjKeys.next().toString();
                                                if (dataKey.equals("layout")) {
                                                    inflateBinaryXml(resId, dataObj.getJSONObject("layout"));
                                                }
                                                dataObjLeft--;
                                            }
                                        }
                                        else if (actionType.equals("modify")) {
                                            JSONObject dataObj = actionObject.getJSONObject("data");
                                            int dataObjLeft = dataObj.length();
                                            Iterator<?> dataObjKeys = dataObj.keys();
                                            while (dataObjLeft > 0) {
                                                String dataKey = dataObjKeys.next().toString();
                                                applyModificationWithKeys(dataKey, dataObj, resId, viewClassKey, key, nameOfTest);
                                                dataObjLeft--;
                                            }
                                        }
                                        else if (actionType.equals("replace")) {
                                            String replacementClassName = actionObject.getString("viewClass");
                                            JSONObject replaceData = actionObject.getJSONObject("data");
                                            int replaceDataLeft = replaceData.length();
                                            View replaceTarget = findViewInContext(resId);
                                            if (replaceTarget == null) {
                                                return;
                                            }
                                            ViewGroup replaceParent = (ViewGroup) replaceTarget.getParent();
                                            if (replaceParent == null) {
                                                return;
                                            }
                                            if (AdapterView.class.isInstance(replaceParent)) {
                                                return;
                                            }
                                            int appendIndex = replaceParent.indexOfChild(replaceTarget);
                                            replaceParent.removeView(replaceTarget);
                                            View replacementView = createView(replacementClassName, replaceTarget);
                                            replaceParent.addView(replacementView, appendIndex);
                                            replacementView.setId(resId);
                                            Iterator<?> replaceDataKeys = replaceData.keys();
                                            while (replaceDataLeft > 0) {
                                                String replaceDataKey = replaceDataKeys.next().toString();
                                                applyModification(replaceDataKey, replaceData, resId);
                                                replaceDataLeft--;
                                            }
                                        }
                                    }
                                }
                                elementNumDownCounter--;
                            }
                            numOfTests--;
                        }
                        methodsLeft--;
                    }
                    classesLeft--;
                }
            }
            catch (ClassCastException e) {
            }
            catch (ClassNotFoundException e) {
            }
            catch (JSONException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (IllegalArgumentException e) {
            }
            catch (InstantiationException e) {
            }
            catch (InvocationTargetException e) {
            }
            catch (NoSuchMethodException e) {
            }
            catch (SecurityException e) {
            }
        }
    }

    private void setupFragmentIds() {
        if ((this.isActivity) && (this.methodName.equals("onCreate"))) {
            this.fragmentTags = new SparseArray<String>();
            this.fragmentIds = new HashMap<String, Integer>();
            this.fragmentCounts = new HashMap<String, Integer>();
            return;
        }
        if (((this.isPlatformFragment) || (this.isSupportFragment)) && (this.methodName.equals("onActivityCreated"))) {
            Object fragment = null;
            if (this.isPlatformFragment) {
                fragment = this.platformFragment;
            } else {
                fragment = this.supportFragment;
            }
            if ((fragment != null) && (this.fragmentView != null)) {
                this.fragmentId = (this.isPlatformFragment ? this.platformFragment.getId() : this.supportFragment.getId());
                if (this.fragmentId == -1) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        this.fragmentId = View.generateViewId();
                    } else {
                        this.fragmentId = IdGenerator.generateViewId();
                    }
                    try {
                        Field field;
                        if (this.isPlatformFragment) {
                            field = android.app.Fragment.class.getDeclaredField("mFragmentId");
                        } else {
                            field = Fragment.class.getDeclaredField("mFragmentId");
                        }
                        field.setAccessible(true);
                        field.set(fragment, Integer.valueOf(this.fragmentId));
                        String xPathPrefix = "/" + fragment.getClass().getSimpleName();
                        String xPath = xPathPrefix + "[" + nextOccurrenceIndex(xPathPrefix, this.fragmentCounts) + "]";
                        this.fragmentTags.put(this.fragmentId, xPath);
                        this.fragmentIds.put(xPath, Integer.valueOf(this.fragmentId));
                    }
                    catch (Exception e) {
                    }
                }
                this.fragmentView.setTag(-1414673666, Integer.valueOf(this.fragmentId));
            }
        }
    }

    private String buildXPathPrefix(ViewGroup viewGroup) {
        String prefix = null;
        if ((this.isAdapter) && (this.adapter != null)) {
            int adapterHashCode = this.adapter.hashCode();
            prefix = this.adapterXPaths.get(adapterHashCode);
            if (viewGroup != null) {
                prefix = prefix + viewGroup.getClass().getSimpleName() + "[" + this.position + "]" + "/";
            }
        }
        return prefix;
    }

    private View findViewByXPath(int viewId, View root) {
        this.xPathHashes = this.xPathHashesByKey.get(this.viewKey);
        this.idToXPath = this.idToXPathByKey.get(this.viewKey);
        this.xPathToId = this.xPathToIdByKey.get(this.viewKey);
        indexChildViews(this.viewKey, (ViewGroup) root, buildXPathPrefix((ViewGroup) root));
        this.xPathHashesByKey.put(this.viewKey, this.xPathHashes);
        this.idToXPathByKey.put(this.viewKey, this.idToXPath);
        this.xPathToIdByKey.put(this.viewKey, this.xPathToId);
        if (this.optimizationEnabled) {
            logXPathMappings(this.viewKey);
        }
        String adapterKey = this.adapterName + "[" + this.adapterIndex + "]" + ":" + this.activityName;
        String xPath = null;
        if (adapterKey != null) {
            boolean known = this.idToXPathByKey.containsKey(adapterKey);
            xPath = null;
            if (known)
                xPath = this.idToXPathByKey.get(adapterKey).get(Integer.valueOf(viewId));
        }
        return root.findViewById(resolveViewId("xPath:" + xPath));
    }

    private void indexChildViews(String key, ViewGroup parent, String prefix) {
        int childCount = parent.getChildCount();
        HashMap<String, Integer> occurrences = new HashMap<String, Integer>();
        for (int index = 0; index < childCount; index++) {
            View child = parent.getChildAt(index);
            String simpleName = child.getClass().getSimpleName();
            Integer childId = Integer.valueOf(child.getId());
            boolean hasGeneratedId;
            if (childId.intValue() == View.NO_ID) {
                hasGeneratedId = true;
                childId = Build.VERSION.SDK_INT >= 17 ? View.generateViewId() : IdGenerator.generateViewId();
                child.setId(childId.intValue());
                child.setTag(-559039810, key);
            } else {
                hasGeneratedId = child.getTag(-559039810) != null;
            }
            String xPath = prefix + simpleName + "[" + nextOccurrenceIndex(prefix + simpleName, occurrences) + "]";
            if ((child instanceof ViewGroup)) {
                if (prefix == null) {
                    String rootKey = key + ":" + "/";
                    this.xPathHashes.put(Long.valueOf(rootKey.hashCode() & 0xFFFFFFFFL), Integer.valueOf(android.R.id.content));
                    if (hasGeneratedId)
                        this.idToXPath.put(Integer.valueOf(android.R.id.content), "/");
                    this.xPathToId.put("/", Integer.valueOf(android.R.id.content));

                    prefix = "/" + simpleName + "[" + "0" + "]";
                    if ((AdapterView.class.isInstance(child))) {
                        Adapter childAdapter = ((AdapterView<?>) child).getAdapter();
                        if (childAdapter != null) {
                            this.adapterXPaths.append(childAdapter.hashCode(), prefix + "/");
                        }
                    }
                    indexChildViews(key, (ViewGroup) child, prefix + "/");

                    String childKey = key + ":" + prefix;
                    this.xPathHashes.put(Long.valueOf(childKey.hashCode() & 0xFFFFFFFFL), childId);
                    if (hasGeneratedId)
                        this.idToXPath.put(childId, prefix);
                    this.xPathToId.put(prefix, childId);
                } else {
                    if ((AdapterView.class.isInstance(child))) {
                        Adapter childAdapter = ((AdapterView<?>) child).getAdapter();
                        if (childAdapter != null) {
                            this.adapterXPaths.append(childAdapter.hashCode(), xPath + "/");
                        }
                    }
                    indexChildViews(key, (ViewGroup) child, xPath + "/");
                    String childKey = key + ":" + xPath;
                    this.xPathHashes.put(Long.valueOf(childKey.hashCode() & 0xFFFFFFFFL), childId);
                    if (hasGeneratedId)
                        this.idToXPath.put(childId, xPath);
                    this.xPathToId.put(xPath, childId);
                }
            } else {
                if (prefix == null) {
                    Integer rootId = (this.fragmentView != null) ? Integer.valueOf(this.fragmentView.getId()) : Integer.valueOf(android.R.id.content);
                    String rootKey = key + ":" + "/";
                    this.xPathHashes.put(Long.valueOf(rootKey.hashCode() & 0xFFFFFFFFL), rootId);
                    if (hasGeneratedId)
                        this.idToXPath.put(rootId, "/");
                    this.xPathToId.put("/", rootId);
                    prefix = "/";
                    String childKey = key + ":" + "/";
                    this.xPathHashes.put(Long.valueOf(childKey.hashCode() & 0xFFFFFFFFL), childId);
                    if (hasGeneratedId)
                        this.idToXPath.put(childId, "/" + simpleName + "[" + "0" + "]");
                    this.xPathToId.put("/" + simpleName + "[" + "0" + "]", childId);
                    continue;
                }
                String childKey = key + ":" + xPath;
                this.xPathHashes.put(Long.valueOf(childKey.hashCode() & 0xFFFFFFFFL), childId);
                if (hasGeneratedId)
                    this.idToXPath.put(childId, xPath);
                this.xPathToId.put(xPath, childId);
            }
        }
    }

    private static int nextOccurrenceIndex(String name, HashMap<String, Integer> occurrences) {
        int index = 0;
        if (occurrences.containsKey(name))
            index = occurrences.get(name).intValue() + 1;
        occurrences.put(name, Integer.valueOf(index));
        return index;
    }

    private void logXPathMappings(String key) {
        Iterator<String> mapKeys = this.xPathHashesByKey.keySet().iterator();
        int more = 1;
        while ((mapKeys.hasNext()) && (more != 0)) {
            String mapKey = mapKeys.next();
            Map<String, Integer> mappings = null;
            if (key != null) {
                mappings = this.xPathToIdByKey.get(key);
                more = 0;
            } else {
                mappings = this.xPathToIdByKey.get(mapKey);
            }
            Iterator<String> xPathKeys = mappings.keySet().iterator();
            new StringBuilder("mapKey=").append(mapKey).toString();
            while (xPathKeys.hasNext()) {
                String xPathKey = xPathKeys.next();
                Integer id = mappings.get(xPathKey);
                new StringBuilder("  xPathKey=").append(xPathKey).append("  value=0x").append(Integer.toHexString(id.intValue())).toString();
            }
        }
    }

    private int resolveResId(String reference) {
        try {
            Long resId;
            if (reference.startsWith("resId:")) {
                resId = parseLongOrNull(reference.substring(6));
                return resId.intValue();
            }
            if (reference.startsWith("xPath:")) {
                String xPath = reference.substring(6);
                if (this.fragmentIds.containsKey(xPath))
                    return this.fragmentIds.get(xPath).intValue();
            }
        }
        catch (NullPointerException e) {
        }
        return 0;
    }

    private int resolveViewId(String reference) {
        String key = null;
        if (this.isAdapter) {
            key = this.adapterName + "[" + this.adapterIndex + "]" + ":" + this.activityName;
        } else if (this.isActivity) {
            key = this.activityName;
        } else {
            key = this.fragmentName;
        }
        try {
            String refValue;
            Long parsedId;
            if (reference.startsWith("viewId:android.R.id.")) {
                refValue = reference.substring(20);
                Resources r = this.activity.getResources();
                int i = r.getIdentifier(refValue, "id", "android");
                this.usesResId = true;
                return i;
            }
            if (reference.startsWith("eId:")) {
                if (this.xPathHashesByKey.containsKey(key)) {
                    parsedId = parseLongOrNull(reference.substring(4));
                    return this.xPathHashesByKey.get(key).get(Long.valueOf(parsedId.longValue())).intValue();
                }
            } else if (reference.startsWith("resId:")) {
                parsedId = parseLongOrNull(reference.substring(6));
                int i = parsedId.intValue();
                this.usesResId = true;
                return i;
            }

            if (reference.startsWith("viewId:R.id.")) {
                refValue = reference.substring(12);
                Resources r = this.activity.getResources();
                int i = r.getIdentifier(refValue, "id", this.activity.getPackageName());
                this.usesResId = true;
                return i;
            }

            if (reference.startsWith("xPath:")) {
                if (this.xPathToIdByKey.containsKey(key)) {
                    refValue = reference.substring(6);
                    return this.xPathToIdByKey.get(key).get(refValue).intValue();
                }
            }
        } catch (NullPointerException e) {
        }
        return 0;
    }

    private boolean isActionQualified(JSONObject action, String method) throws JSONException {
        Integer groupQualifier = null;
        if (action.has("qualifiers")) {
            JSONObject qualifiers = action.getJSONObject("qualifiers");
            int qualifiersLeft = qualifiers.length();
            Iterator<?> qualifierKeys = qualifiers.keys();
            while (qualifiersLeft > 0) {
                String qualifier = qualifierKeys.next().toString();
                String expected = qualifiers.getString(qualifier);
                if (qualifier.equals("densityDpi")) {
                    Integer value = parseIntOrNull(expected);
                    if (value == null) {
                        return false;
                    }
                    int densityDpi;
                    if (Build.VERSION.SDK_INT >= 17) {
                        densityDpi = this.configuration.densityDpi;
                    } else {
                        densityDpi = this.activity.getResources().getDisplayMetrics().densityDpi;
                    }
                    if (value.intValue() != densityDpi) {
                        return false;
                    }
                } else if (qualifier.equals("orientation")) {
                    int orientation = this.configuration.orientation;
                    if (expected.equals("landscape") && orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        return false;
                    }
                    if (expected.equals("portrait") && orientation != Configuration.ORIENTATION_PORTRAIT) {
                        return false;
                    }
                } else if (qualifier.equals("position")) {
                    if ((method.equals("getPageTitle") || method.equals("getView")) && (this.isAdapter || this.isPagerAdapter)) {
                        boolean any = expected.equals("*");
                        Integer value = any ? Integer.valueOf(-1) : parseIntOrNull(expected);
                        if (!any && value == null) {
                            return false;
                        }
                        if (!any && value.intValue() != this.position) {
                            return false;
                        }
                        this.positionMatched = true;
                    }
                } else if (qualifier.equals("childPosition")) {
                    if (method.equals("getChildView") && this.isExpandableAdapter) {
                        boolean any = expected.equals("*");
                        Integer value;
                        if (any) {
                            value = null;
                        } else {
                            value = parseIntOrNull(expected);
                        }
                        if (!any && value == null) {
                            return false;
                        }
                        if (!any && value.intValue() != this.childPosition) {
                            return false;
                        }
                        this.childPositionMatched = true;
                    }
                } else if (qualifier.equals("groupPosition")) {
                    if (this.isExpandableAdapter) {
                        boolean any = expected.equals("*");
                        Integer value;
                        if (any) {
                            value = null;
                        } else {
                            value = parseIntOrNull(expected);
                        }
                        if (!any && value == null) {
                            return false;
                        }
                        if (!any && value.intValue() != this.groupPosition) {
                            return false;
                        }
                        this.groupPositionMatched = true;
                        groupQualifier = any ? -1 : value.intValue();
                    }
                } else if (qualifier.equals("smallestScreenWidthDp")) {
                    Integer value = parseIntOrNull(expected);
                    if (value == null) {
                        return false;
                    }
                    if (Build.VERSION.SDK_INT >= 13) {
                        int smallestScreenWidthDp = this.configuration.smallestScreenWidthDp;
                        if (value.intValue() != smallestScreenWidthDp) {
                            return false;
                        }
                    } else {
                        DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
                        int round = Math.round(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density);
                        if (value.intValue() != round) {
                            return false;
                        }
                    }
                }
                qualifiersLeft--;
            }
        }
        return !this.childPositionMatched || !method.equals("getChildView") || groupQualifier == null || groupQualifier.intValue() == -1 || groupQualifier.intValue() == this.groupPosition;
    }

    public void saveOptimizationConfig(final String reason)
    {
        if (!Meldelio.getPersistentStoreEnabled())
        {
            return;
        }

        String filesPath = this.context.getFilesDir().getPath() + "/";

        final String optimizationConfigString;
        try
        {
            optimizationConfigString = this.optimizationConfig.toString();
        }
        catch (OutOfMemoryError e)
        {
            return;
        }

        long available = StorageUtils.getAvailableBytes(new File(filesPath));

        boolean enoughSpaceAvailable = optimizationConfigString.length() <= available;
        if (enoughSpaceAvailable)
        {
            try
            {
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        FileOutputStream fileOutputStream = null;
                        BufferedOutputStream bufferedOutputStream = null;
                        ObjectOutputStream objectOutputStream = null;

                        boolean saved = false;
                        try
                        {
                            fileOutputStream = ViewOptimizer.this.activity.getApplicationContext().openFileOutput("meldelioOptimizationConfig_new", Context.MODE_PRIVATE);
                            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                            objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
                            objectOutputStream.writeObject(optimizationConfigString);
                            saved = true;
                        }
                        catch (FileNotFoundException e)
                        {
                        } catch (IOException e)
                        {
                        }
                        catch(OutOfMemoryError e){
                        }
                        catch(Throwable e){
                            Log.e("MeldelioError",Log.getStackTraceString(e));
                        }finally{
                            if (objectOutputStream != null) {
                                try
                                {
                                    objectOutputStream.close();
                                }
                                catch (IOException e) {
                                }
                            }
                            if (bufferedOutputStream != null) {
                                try
                                {
                                    bufferedOutputStream.close();
                                }
                                catch (IOException e) {
                                }
                            }
                            if (fileOutputStream != null) {
                                try
                                {
                                    fileOutputStream.close();
                                }
                                catch (IOException e)
                                {
                                }
                            }
                        }
                        String filesDirPath = ViewOptimizer.this.context.getFilesDir().getPath() + "/";
                        File newConfigFile = new File(filesDirPath + "meldelioOptimizationConfig_new");
                        File configFile = new File(filesDirPath + "meldelioOptimizationConfig");
                        if (newConfigFile.exists())
                        {
                            if ((saved))
                            {
                                newConfigFile.renameTo(configFile);
                            }
                            else
                            {
                                newConfigFile.delete();
                            }
                        }
                        return null;
                    }
                }.execute();
            }
            catch (Exception e)
            {
                Log.e("MeldelioError",Log.getStackTraceString(e));
            }
        }
    }

    private void loadOptimizationConfig()
    {
        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ObjectInputStream objectInputStream = null;
        try
        {
            fileInputStream = this.activity.getApplicationContext().openFileInput("meldelioOptimizationConfig");
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            objectInputStream = new ObjectInputStream(bufferedInputStream);
            this.optimizationConfig = new JSONObject((String)objectInputStream.readObject());
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
        catch (JSONException e) {
        } catch (NullPointerException e)
        {
        } catch(OutOfMemoryError e){
        }catch(Exception e){
            Log.e("MeldelioError",Log.getStackTraceString(e));
        }finally
        {
            if (objectInputStream != null)
            {
                try
                {
                    objectInputStream.close();
                }
                catch (IOException e)
                {
                }
            }
            if (bufferedInputStream != null)
            {
                try
                {
                    bufferedInputStream.close();
                }
                catch (IOException e)
                {
                }
            }
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    public final boolean addTest(String pInstructionSet, String pKey, String pMethod) {
        if(Meldelio.isPrivacyMode() || (pInstructionSet == null) || (pKey == null) || (pMethod == null) || (Meldelio.isDisabled()) ) {
            return false;
        }

        try {
            JSONObject tTest = new JSONObject(pInstructionSet);

            if (this.optimizationConfig == null)
            {
                optimizationConfig = new JSONObject().put(pKey, new JSONObject().put(pMethod, new JSONObject().put("tests", new JSONObject())));
            }else if(!this.optimizationConfig.has(pKey)){
                optimizationConfig.put(pKey, new JSONObject().put(pMethod, new JSONObject().put("tests", new JSONObject())));
            }

            JSONObject tKeyConfig = this.optimizationConfig.getJSONObject(pKey);

            if(!tKeyConfig.has(pMethod)){
                tKeyConfig.put(pMethod, new JSONObject().put("tests", new JSONObject()));
            }

            JSONObject tMethodConfig = tKeyConfig.getJSONObject(pMethod);

            if(!tMethodConfig.has("tests")){
                tMethodConfig.put("tests", new JSONObject());
            }

            JSONObject tExistingTests = tMethodConfig.getJSONObject("tests");
            String tName = tTest.getString("name");
            tExistingTests.put(tName, tTest);

            tMethodConfig.put("tests", tExistingTests);
            tKeyConfig.put(pMethod,tMethodConfig);
            this.optimizationConfig.put(pKey, tKeyConfig);

            saveOptimizationConfig("addTestToClass test " + tName);
            return true;
        } catch (JSONException e) {
        }
        return false;
    }

    public final void clearOptimizationConfig()
    {
        this.optimizationConfig = null;
        Meldelio.getContext().deleteFile("meldelioOptimizationConfig");
    }

    private static View createView(String viewClassName, View oldView)
            throws ClassCastException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        Class<?> viewClass = Class.forName(viewClassName);
        Constructor<?> viewClassConstructor = viewClass.getConstructor(new Class[] { Context.class });
        return (View)viewClassConstructor.newInstance(new Object[] { oldView.getContext() });
    }

    private boolean decodeBase64ToFile(JSONObject jsonObject, String fileName)
            throws JSONException
    {
        boolean result = false;

        String base64Data = jsonObject.getString("value");

        Context context = this.activity.getApplicationContext();

        String filesDirPath = context.getFilesDir().getPath() + "/";
        long available = StorageUtils.getAvailableBytes(new File(filesDirPath));
        long needed = base64Data.length() + 4L;
        byte[] decoded = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
        if (needed <= available)
        {
            FileOutputStream fileOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            try
            {
                fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                bufferedOutputStream.write(decoded);
                result = true;
            }
            catch (FileNotFoundException e)
            {
            }
            catch (IOException e)
            {
            }
            finally
            {
                if (bufferedOutputStream != null) {
                    try
                    {
                        bufferedOutputStream.close();
                    }
                    catch (IOException e) {
                        result = false;
                    }
                }
                if (fileOutputStream != null) {
                    try
                    {
                        fileOutputStream.close();
                    }
                    catch (IOException e) {
                        result = false;
                    }
                }
            }
            if (result)
            {
                jsonObject.put("type", "file");
                jsonObject.put("value", fileName);
                saveOptimizationConfig("decodeBase64ToFile() decoded base64");
            }
            else
            {
                Meldelio.getContext().deleteFile(fileName);
            }
        }
        return result;
    }

    private boolean inflateBinaryXml(int resId, JSONObject jsonObject)
    {
        boolean inflated = true;
        try
        {
            boolean isContentView = resId == android.R.id.content;

            View foundView = findViewInContext(resId);
            if (!ViewGroup.class.isInstance(foundView))
            {
                return false;
            }
            ViewGroup viewGroup = (ViewGroup)foundView;
            String type = jsonObject.getString("type");
            if (type.equals("base64"))
            {
                String fileName = this.activity.getClass().getSimpleName() + "_" + Integer.toHexString(resId) + "_" + "layout.bin";
                return decodeBase64ToFile(jsonObject, fileName);
            }
            if (type.equals("file"))
            {
                String fileName = jsonObject.getString("value");

                Context context = this.activity.getApplicationContext();
                String filesDirPath = context.getFilesDir().getPath() + "/";
                File file = new File(filesDirPath + fileName);

                byte[] data = null;

                FileInputStream fileInputStream = null;
                BufferedInputStream bufferedInputStream = null;
                try
                {
                    if (file.exists())
                    {
                        fileInputStream = context.openFileInput(fileName);
                        bufferedInputStream = new BufferedInputStream(fileInputStream);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] temp = new byte[8192];
                        int length = 0;
                        while ((length = bufferedInputStream.read(temp)) != -1)
                        {
                            baos.write(temp, 0, length);
                        }
                        data = baos.toByteArray();
                    }
                }
                catch (FileNotFoundException e)
                {
                    inflated = false;
                }
                catch (IOException e)
                {
                    inflated = false;
                }
                catch (OutOfMemoryError error){
                    inflated = false;
                }
                finally
                {
                    if (bufferedInputStream != null) {
                        try
                        {
                            bufferedInputStream.close();
                        }
                        catch (IOException e)
                        {
                            inflated = false;
                        }
                    }
                    if (fileInputStream != null) {
                        try
                        {
                            fileInputStream.close();
                        }
                        catch (IOException e)
                        {
                            inflated = false;
                        }
                    }
                }
                XmlResourceParser parser = newBinaryXmlParser(data);
                View contentView = this.activity.getLayoutInflater().inflate(parser, null);
                if(isContentView){
                    this.activity.setContentView(contentView);
                    return inflated;
                }
                viewGroup.addView(contentView);
            }
        }catch (JSONException e) {
            return false;
        }catch(RuntimeException e){
            return false;
        }
        return inflated;
    }

    private static XmlResourceParser newBinaryXmlParser(byte[] data)
    {
        XmlResourceParser result = null;
        try
        {
            Class<?> xmlBlockClass = Class.forName("android.content.res.XmlBlock");
            Constructor<?> xmlBlockConstructor = xmlBlockClass.getDeclaredConstructor(new Class[] { byte[].class });
            xmlBlockConstructor.setAccessible(true);
            Object xmlBlock = xmlBlockConstructor.newInstance(new Object[] { data });
            Method newParserMethod = xmlBlockClass.getDeclaredMethod("newParser", new Class[0]);
            newParserMethod.setAccessible(true);

            result = (XmlResourceParser)newParserMethod.invoke(xmlBlock, new Object[0]);
        }
        catch (ClassNotFoundException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        catch (IllegalArgumentException e)
        {
        }
        catch (InstantiationException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
        catch (NoSuchMethodException e)
        {
        }
        return result;
    }

    private int applyModification(String modKey, JSONObject modObj, int id)
            throws JSONException
    {
        return applyModificationWithKeys(modKey, modObj, id, null, null, null);
    }

    private int applyModificationWithKeys(String modKey, JSONObject modObj, int id, String viewClassKey, String methodKey, String testName)
            throws JSONException
    {
        int status = 0;

        if (modKey.equals("background"))
        {
            status = applyBackgroundAttribute(id, "background", modObj.getJSONObject("background"), viewClassKey, methodKey, testName);
        }
        else if (modKey.equals("layout_height"))
        {
            status = applyLayoutAttribute(id, "layout_height", modObj.getJSONObject("layout_height"));
        }
        else if (modKey.equals("layout_width"))
        {
            status = applyLayoutAttribute(id, "layout_width", modObj.getJSONObject("layout_width"));
        }
        else if (modKey.equals("src"))
        {
            status = applyImageAttribute(id, "src", modObj.getJSONObject("src"), viewClassKey, methodKey, testName);
        }
        else if (modKey.equals("text"))
        {
            JSONObject textData =  modObj.getJSONObject("text");
            if (!this.isPagerAdapter) {
                status = applyTextAttribute(id, "text", textData);
            } else {
                status = applyTextOverride("text", textData);
            }
        }
        else if (modKey.equals("textColor"))
        {
            status = applyTextAttribute(id, "textColor", modObj.getJSONObject("textColor"));
        }
        else if (modKey.equals("translationX"))
        {
            status = applyLayoutAttribute(id, "translationX", modObj.getJSONObject("translationX"));
        }
        else if (modKey.equals("translationY"))
        {
            status = applyLayoutAttribute(id, "translationY", modObj.getJSONObject("translationY"));
        }
        else if (modKey.equals("translationZ"))
        {
            status = applyLayoutAttribute(id, "translationZ", modObj.getJSONObject("translationZ"));
        }
        else if (modKey.equals("visibility"))
        {
            status = applyLayoutAttribute(id, "visibility", modObj.getJSONObject("visibility"));
        }
        return status;
    }

    private int applyImageAttribute(int imageViewId, String attributeName, JSONObject attributeData, String viewClassKey, String methodKey, String testName)
    {
        int result = 0;
        try
        {
            View image = findViewInScope(imageViewId);
            if (((this.positionMatched) || (this.groupPositionMatched) || (this.childPositionMatched)) &&
                    (image != null) && ((image instanceof ViewGroup)))
            {
                if ((this.usesResId)) {
                    image = image.findViewById(imageViewId);
                } else {
                    image = findViewByXPath(imageViewId, image);
                }
            }

            if ((image == null) || (!ImageView.class.isInstance(image)))
            {
                return 0;
            }
            ImageView imageView = (ImageView)image;
            if (attributeName.equals("src"))
                result = setImageFromJson(imageView, true, attributeData);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    private int setImageFromJson(final View pView, final boolean noBg, JSONObject attributeData)
    {
        int result = 0;
        try
        {
            String type = attributeData.getString("type");
            String value = attributeData.getString("value");
            ImageView imageView = null;
            if (noBg)
                imageView = (ImageView)pView;
            if ((type.equals("base64")) || (type.equals("file")))
            {
                if (type.equals("base64"))
                {
                    String fileName = null;
                    try
                    {
                        fileName = attributeData.getString("crc32") + ".img";
                        attributeData.remove("crc32");
                    }
                    catch (JSONException e)
                    {
                        fileName = "rand-" + Integer.toHexString(new Random().nextInt()) + ".img";
                    }
                    if (decodeBase64ToFile(attributeData, fileName))
                        value = fileName;
                }
                final Context context = this.activity.getApplicationContext();
                final ImageView iv = imageView;
                final String fileName = value;

                pView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            int width = 0;
                            int height = 0;
                            Drawable bg = null;

                            if (noBg == false)
                                bg = pView.getBackground();
                            if (noBg)
                                width = iv.getWidth();
                            else if (bg != null)
                                width = bg.getMinimumWidth();
                            if (noBg)
                                height = iv.getHeight();
                            else if (bg != null)
                                height = bg.getMinimumHeight();
                            if ((width != 0) && (height != 0))
                            {
                                final String filesDirPath = context.getFilesDir().getPath() + "/";
                                final int scaledWidth = width;
                                final int scaledHeight = height;

                                new AsyncTask<Void, Void, Bitmap>()
                                {
                                    @Override
                                    protected Bitmap doInBackground(Void... params)
                                    {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            options.inMutable = true;
                                        }
                                        if (Build.VERSION.SDK_INT >= 10) {
                                            options.inPreferQualityOverSpeed = true;
                                        }
                                        File imageFile;
                                        try {
                                            imageFile = resolveInDirectory(filesDirPath, fileName);
                                        } catch (IOException e) {
                                            return null;
                                        }
                                        if (imageFile == null) {
                                            return null;
                                        }
                                        Bitmap decoded = BitmapFactory.decodeFile(imageFile.getPath(), options);
                                        if (decoded == null) {
                                            return null;
                                        }
                                        return Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, false);
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap bitmap)
                                    {
                                        if (bitmap == null)
                                        {
                                            // Nothing could be decoded, so the view is left as it is.
                                        }
                                        else if (noBg)
                                        {
                                            iv.setImageBitmap(bitmap);
                                        }
                                        else
                                        {
                                            BitmapDrawable bmpDrawable = new BitmapDrawable(context.getResources(), bitmap);

                                            pView.setBackgroundDrawable(bmpDrawable);
                                        }
                                    }
                                }
                                        .execute();
                            }
                        } catch(Exception e){
                        }
                    }
                });

                result = -1;
            }
            else if (type.equals("color"))
            {
                if (value.startsWith("R.color."))
                {
                    String colorResName = value.substring(8);
                    Resources resources = this.activity.getResources();
                    int colorResId = resources.getIdentifier(colorResName, "color", this.activity.getPackageName());
                    if (colorResId == 0)
                    {
                        return 0;
                    }
                    if (noBg)
                        imageView.setImageDrawable(new ColorDrawable(resources.getColor(colorResId)));
                    else
                        pView.setBackgroundColor(resources.getColor(colorResId));
                }
                else if (noBg)
                {
                    imageView.setImageDrawable(new ColorDrawable(Color.parseColor(value)));
                }
                else
                {
                    pView.setBackgroundColor(Color.parseColor(value));
                }
                result = 1;
            }
            else if (type.equals("image"))
            {
                if (value.startsWith("R.drawable."))
                {
                    String imgName = value.substring(11);
                    Resources r = this.activity.getResources();

                    int imgRes = r.getIdentifier(imgName, "drawable", this.activity.getPackageName());
                    if (imgRes == 0)
                    {
                        return 0;
                    }
                    if (noBg)
                        imageView.setImageResource(imgRes);
                    else
                        pView.setBackgroundResource(imgRes);
                }
                result = 1;
            }
            else if (type.equals("url"))
            {
                if ((value == null) || (value.length() == 0))
                {
                    return 0;
                }
                String fileName = "url-" + Integer.toHexString(value.hashCode()) + ".img";

                Context context = this.activity.getApplicationContext();
                String filesDirPath = context.getFilesDir().getPath() + "/";
                String localFilePath = filesDirPath + fileName;

                File file = new File(localFilePath);

                pView.post(new UrlImageLoader(this, noBg, pView, imageView, value, filesDirPath, file, fileName, context, attributeData));

                result = -1;
            }
            else
            {
                result = 1;
            }
        }
        catch (Exception e)
        {
        }
        return result;
    }

    private int applyTextAttribute(int viewId, String attributeName, JSONObject attributeData)
    {
        int result = 0;
        try
        {
            View view = findViewInScope(viewId);
            if (((this.positionMatched) || (this.groupPositionMatched) || (this.childPositionMatched)) &&
                    (view != null) && ((view instanceof ViewGroup)))
            {
                if ((this.usesResId))
                    view = view.findViewById(viewId);
                else {
                    view = findViewByXPath(viewId, view);
                }
            }

            if ((view == null) || (!TextView.class.isInstance(view)))
            {
                return 0;
            }
            TextView textView = (TextView)view;
            String type = attributeData.getString("type");
            String value = attributeData.getString("value");
            if ((attributeName.equals("text")) && (type.equals("string")))
                textView.setText(value);
            else if ((attributeName.equals("textColor")) && (type.equals("color")))
                textView.setTextColor(Color.parseColor(value));
            result = 1;
        }
        catch (Exception e)
        {
        }
        return result;
    }

    private int applyBackgroundAttribute(int viewId, String attributeName, JSONObject attributeData, String viewClassKey, String methodKey, String testName)
    {
        int result = 0;
        try
        {
            View view = findViewInScope(viewId);
            if ((((this.positionMatched) || (this.groupPositionMatched) || (this.childPositionMatched)) && (view != null)) &&
                    ((view instanceof ViewGroup))) {
                if (this.usesResId)
                {
                    view = view.findViewById(viewId);
                }
                else {
                    view = findViewByXPath(viewId, view);
                }
            }
            if (view == null)
            {
                return 0;
            }
            if (attributeName.equals("background"))
                result = setImageFromJson(view, false, attributeData);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    private int applyLayoutAttribute(int viewId, String attributeName, JSONObject attributeData)
    {
        int result = 0;
        try
        {
            View view = findViewInScope(viewId);
            if (((this.positionMatched) || (this.groupPositionMatched) || (this.childPositionMatched)) &&
                    (view != null) && ((view instanceof ViewGroup)))
            {
                if (this.usesResId)
                        view = view.findViewById(viewId);
                else
                        view = findViewByXPath(viewId, view);
            }

            if (view == null)
            {
                return 0;
            }
            String type = attributeData.getString("type");
            String value = attributeData.getString("value");
            if ((attributeName.equals("layout_height")) || (attributeName.equals("layout_width")))
            {
                Integer param = null;

                if (type.equals("int"))
                {
                    param = parseIntOrNull(value);
                }
                else if (type.equals("string"))
                {
                    if ((value.equals("fill_parent")) || (value.equals("match_parent")))
                        param = Integer.valueOf(ViewGroup.LayoutParams.MATCH_PARENT);
                    else if (value.equals("wrap_content"))
                            param = Integer.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                if (param != null)
                {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (attributeName.equals("layout_height"))
                        layoutParams.height = param.intValue();
                    else {
                        layoutParams.width = param.intValue();
                    }
                    view.setLayoutParams(layoutParams);
                }
                result = 1;
            }
            else if ((attributeName.equals("translationX")) || (attributeName.equals("translationY")) || (attributeName.equals("translationZ"))) {
                Float param = null;
                if ((type.equals("float"))) {
                    param = parseFloatOrNull(value);
                    if (param == null) {
                        return 0;
                    }
                } else {
                    return 0;
                }
                if(attributeName.equals("translationX")){
                    view.setTranslationX(param.floatValue());
                }else if (attributeName.equals("translationY")){
                    view.setTranslationY(param.floatValue());
                }else if (Build.VERSION.SDK_INT >= 21) {
                    view.setTranslationZ(param.floatValue());
                }
                return 1;
            }
            else if ((attributeName.equals("visibility")) &&
                    (type.equals("int"))) {
                    Integer v = parseIntOrNull(value);
                    if (v == null) {
                        return 0;
                    }
                    view.setVisibility(v);
                    return 1;
            }
        }catch (Exception e){
        }
        return result;
    }

    private int applyTextOverride(String attributeName, JSONObject attributeData)
    {
        int result = 0;
        try
        {
            if (this.isPagerAdapter) {
                String type = attributeData.getString("type");
                String value = attributeData.getString("value");
                if ((attributeName.equals("text")) && (type.equals("string")))
                    this.pendingText = value;
                result = 1;
            }
        }catch (Exception e){
        }
        return result;
    }

    private static Float parseFloatOrNull(String pValue)
    {
        try {
            return Float.valueOf(Float.parseFloat(pValue));
        }catch(NumberFormatException e){
            return null;
        }
    }

    private static Integer parseIntOrNull(String pValue)
    {
        try {
            return Integer.decode(pValue);
        }catch(NumberFormatException e){
            return null;
        }
    }

    private View findViewInScope(int viewId)
    {
        return this.foundPlatformFragment != null ? this.foundPlatformFragment.getView().findViewById(viewId) : this.foundSupportFragment != null ? this.foundSupportFragment.getView().findViewById(viewId) : this.positionMatched ? this.listItemView : this.childPositionMatched ? this.expandedChildView : this.groupPositionMatched ? this.groupView : this.activity.findViewById(viewId);
    }

    private View findViewInContext(int viewId)
    {
        return this.foundPlatformFragment != null ? this.foundPlatformFragment.getView().findViewById(viewId) : this.foundSupportFragment != null ? this.foundSupportFragment.getView().findViewById(viewId) : this.activity.findViewById(viewId);
    }

    static Bitmap decodeScaledBitmap(File file, String fileName, Context context, int width, int height)
    {
        Bitmap bitmap = null;
        if ((width != 0) && (height != 0))
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT >= 11) {
                options.inMutable = true;
            }
            if (Build.VERSION.SDK_INT >= 10) {
                options.inPreferQualityOverSpeed = true;
            }
            FileInputStream fileInputStream = null;
            BufferedInputStream bufferedInputStream = null;
            try
            {
                if (file.exists())
                {
                    fileInputStream = context.openFileInput(fileName);
                    bufferedInputStream = new BufferedInputStream(fileInputStream);
                    bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                }
            }
            catch (FileNotFoundException e)
            {
            }
            catch (NullPointerException e)
            {
            }
            catch (OutOfMemoryError e)
            {
            }
            catch(IllegalArgumentException e){
            }
            finally
            {
                if (bufferedInputStream != null) {
                    try
                    {
                        bufferedInputStream.close();
                    }
                    catch (IOException e) {
                    }
                }
                if (fileInputStream != null) {
                    try
                    {
                        fileInputStream.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
        return bitmap;
    }

    private static File resolveInDirectory(String dirPath, String fileName) throws IOException
    {
        File base = new File(dirPath).getCanonicalFile();
        File file = new File(base, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            return null;
        }
        return file;
    }

    private static Long parseLongOrNull(String pValue)
    {
        try {
            return Long.decode(pValue);
        }catch(NumberFormatException e){
            return null;
        }
    }

}
