/*
 * Creates and holds the five feature modules for one PetstarActivity or one PetstarFragment, and
 * forwards the host's lifecycle events to them. A module gets lifecycle events only after its
 * class is registered. Events go out in the fixed order set in the constructor, and each module is
 * created on first use through getModule. The typed getters also create modules on demand, whether
 * or not they are registered. Every module reaches the host through getActivity().
 */
package callara.client.android.petstar.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.PetstarFragment;

import java.util.ArrayList;
import java.util.List;

public class ModuleManager {

    private PetstarActivity mActivity;

    private PetstarFragment mFragment;

    /**
     * The fixed dispatch order: Location, ThirdShare, Picker, Dialog, UI. Registration order does
     * not change it.
     */
    private final List<String> mModuleClazzNames = new ArrayList<String>();

    /**
     * A module whose name appears here gets lifecycle events. Adding the same class twice still
     * gives a single call per event, because dispatch walks the fixed list and only checks
     * membership here. A class that is not in the fixed list never gets events.
     */
    private final List<String> mRegistedModuleClazzNames = new ArrayList<String>();

    private LocationModule mLocationModule;
    private PickerModule mPickerModule;
    private DialogModule mDialogModule;
    private ThirdShareModule mThirdShareModule;
    private UIModule mUIModule;

    /**
     * Only mFragment is set. getModule casts the fragment to the Location and Picker callback
     * interfaces, so it must implement both or those casts throw ClassCastException.
     */
    public ModuleManager(PetstarFragment fragment) {
        mFragment = fragment;
        mModuleClazzNames.add(LocationModule.class.getName());
        mModuleClazzNames.add(ThirdShareModule.class.getName());
        mModuleClazzNames.add(PickerModule.class.getName());
        mModuleClazzNames.add(DialogModule.class.getName());
        mModuleClazzNames.add(UIModule.class.getName());
    }

    /**
     * Only mActivity is set. The same callback casts then apply to the activity.
     */
    public ModuleManager(PetstarActivity activity) {
        mActivity = activity;
        mModuleClazzNames.add(LocationModule.class.getName());
        mModuleClazzNames.add(ThirdShareModule.class.getName());
        mModuleClazzNames.add(PickerModule.class.getName());
        mModuleClazzNames.add(DialogModule.class.getName());
        mModuleClazzNames.add(UIModule.class.getName());
    }

    public void registerModule(Class<? extends BaseModule> moduleClz) {
        mRegistedModuleClazzNames.add(moduleClz.getName());
    }

    public void onActivityCreateView(View contentView) {
        // This dispatch pattern repeats in every lifecycle method below. A registered module that
        // has not been created yet is built here the first time it is dispatched.
        for (String moduleClazzName : mModuleClazzNames) {
            if (mRegistedModuleClazzNames.contains(moduleClazzName)) {
                getModule(moduleClazzName).onActivityCreateView(contentView);
            }
        }
    }

    public void onActivityRestoreInstanceState(Bundle savedInstanceState) {
        for (String moduleClazzName : mModuleClazzNames) {
            if (mRegistedModuleClazzNames.contains(moduleClazzName)) {
                getModule(moduleClazzName).onActivityRestoreInstanceState(savedInstanceState);
            }
        }
    }

    public void onActivityCreate() {
        for (String moduleClazzName : mModuleClazzNames) {
            if (mRegistedModuleClazzNames.contains(moduleClazzName)) {
                getModule(moduleClazzName).onActivityCreate();
            }
        }
    }

    public void onActivityResume() {
        for (String moduleClazzName : mModuleClazzNames) {
            if (mRegistedModuleClazzNames.contains(moduleClazzName)) {
                getModule(moduleClazzName).onActivityResume();
            }
        }
    }

    public void onActivityPause() {
        for (String moduleClazzName : mModuleClazzNames) {
            if (mRegistedModuleClazzNames.contains(moduleClazzName)) {
                getModule(moduleClazzName).onActivityPause();
            }
        }
    }

    public void onActivityFinish() {
        for (String moduleClazzName : mModuleClazzNames) {
            if (mRegistedModuleClazzNames.contains(moduleClazzName)) {
                getModule(moduleClazzName).onActivityFinish();
            }
        }
    }

    public void onActivitySaveInstanceState(Bundle outState) {
        for (String moduleClazzName : mModuleClazzNames) {
            if (mRegistedModuleClazzNames.contains(moduleClazzName)) {
                getModule(moduleClazzName).onActivitySaveInstanceState(outState);
            }
        }
    }

    public void onActivityRelease() {
        for (String moduleClazzName : mModuleClazzNames) {
            if (mRegistedModuleClazzNames.contains(moduleClazzName)) {
                getModule(moduleClazzName).onActivityRelease();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String moduleClazzName : mModuleClazzNames) {
            if (mRegistedModuleClazzNames.contains(moduleClazzName)) {
                getModule(moduleClazzName).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Maps a class name to its single cached instance and builds it the first time. Names it does
     * not recognise return null.
     */
    public BaseModule getModule(String module) {
        if (LocationModule.class.getName().equals(module)) {
            if (mLocationModule == null) {
                LocationModule.LocationModuleCallback moduleCallback;
                // A non-null mActivity means the activity constructor was used. Otherwise the
                // fragment supplies the callback.
                if (mActivity == null) {
                    moduleCallback = (LocationModule.LocationModuleCallback) mFragment;
                } else {
                    moduleCallback = (LocationModule.LocationModuleCallback) mActivity;
                }
                mLocationModule = new LocationModule(this, moduleCallback);
            }
            return mLocationModule;
        } else if (DialogModule.class.getName().equals(module)) {
            if (mDialogModule == null) {
                mDialogModule = new DialogModule(this);
            }
            return mDialogModule;
        } else if (PickerModule.class.getName().equals(module)) {
            if (mPickerModule == null) {
                PickerModule.PickerMediaModuleCallback moduleCallback;
                if (mActivity == null) {
                    moduleCallback = (PickerModule.PickerMediaModuleCallback) mFragment;
                } else {
                    moduleCallback = (PickerModule.PickerMediaModuleCallback) mActivity;
                }
                mPickerModule = new PickerModule(this, moduleCallback);
            }
            return mPickerModule;
        } else if (ThirdShareModule.class.getName().equals(module)) {
            if(mThirdShareModule == null) {
                mThirdShareModule = new ThirdShareModule(this);
            }
            return mThirdShareModule;
        } else if (UIModule.class.getName().equals(module)) {
            if (mUIModule == null) {
                mUIModule = new UIModule(this);
            }
            return mUIModule;
        } 
        return null;
    }

    /**
     * Because these getters go through getModule, they create the module even if it was never
     * registered. A module obtained this way still gets no lifecycle events.
     */
    public DialogModule getDialogModule() {
        return (DialogModule) getModule(DialogModule.class.getName());
    }

    public LocationModule getLocationModule() {
        return (LocationModule) getModule(LocationModule.class.getName());
    }

    public ThirdShareModule getThirdShareModule() {
        return (ThirdShareModule) getModule(ThirdShareModule.class.getName());
    }

    public PickerModule getPickerModule() {
        return (PickerModule) getModule(PickerModule.class.getName());
    }

    public UIModule getUIModule() {
        return (UIModule) getModule(UIModule.class.getName());
    }

    public PetstarActivity getActivity() {
        // In fragment mode the activity is looked up again on each call rather than stored, and it
        // is cast to PetstarActivity.
        return mActivity == null ? (PetstarActivity) mFragment.getActivity() : mActivity;
    }
}
