/*
 * Gives each screen a ModuleManager that receives the activity's lifecycle events, content view
 * and results, so feature modules can hook into them. Dialog, UI and Picker modules are registered
 * for every screen, and subclasses add more through registerModule. The picker and location
 * callbacks are empty bodies, so subclasses override only the ones they need.
 */
package callara.client.android.petstar;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.library.BaseActivity;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.module.BaseModule;
import callara.client.android.petstar.module.DialogModule;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.module.ModuleManager;
import callara.client.android.petstar.module.PickerModule;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.module.UIModule;
import callara.client.android.utils.ClientException;

import java.util.List;

public class PetstarActivity extends BaseActivity implements PickerModule.PickerMediaModuleCallback, LocationModule.LocationModuleCallback {

    private ModuleManager mModuleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The manager is built, its modules registered and their saved state restored before
        // super.onCreate. Anything reached from BaseActivity.onCreate then finds it ready,
        // including the setContentView overrides, which use mModuleManager without a null check.
        mModuleManager = new ModuleManager(this);
        mModuleManager.registerModule(DialogModule.class);
        mModuleManager.registerModule(UIModule.class);
        mModuleManager.registerModule(PickerModule.class);
        mModuleManager.onActivityRestoreInstanceState(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // A layout resource call does not return the inflated root. It is read back as the first
        // child of the android.R.id.content container, and if that container is empty the modules
        // are not told.
        View view = mModuleManager.getActivity().findViewById(android.R.id.content);
        if (view != null && view instanceof ViewGroup) {
            view = ((ViewGroup) view).getChildAt(0);
            if (view != null) {
                mModuleManager.onActivityCreateView(view);
            }
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        mModuleManager.onActivityCreateView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        mModuleManager.onActivityCreateView(view);
    }

    /**
     * Works once this class's onCreate has built the manager; an earlier call throws
     * NullPointerException.
     */
    protected void registerModule(Class<? extends BaseModule> moduleClz) {
        mModuleManager.registerModule(moduleClz);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The module create event follows BaseActivity's own post-create work.
        mModuleManager.onActivityCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        mModuleManager.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mModuleManager != null) {
            mModuleManager.onActivityPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mModuleManager != null) {
            mModuleManager.onActivitySaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mModuleManager != null) {
            mModuleManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        // Modules hear about finish after the system call, so isFinishing already returns true
        // while they run.
        super.finish();
        if (mModuleManager != null) {
            mModuleManager.onActivityFinish();
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mModuleManager != null) {
            mModuleManager.onActivityRelease();
        }
    }

    /**
     * These getters return whatever the manager holds for each type. Location and ThirdShare
     * modules are not registered by this class.
     */
    public DialogModule getDialogModule() {
        return mModuleManager.getDialogModule();
    }

    public LocationModule getLocationModule() {
        return mModuleManager.getLocationModule();
    }

    public ThirdShareModule getThirdShareModule() {
        return mModuleManager.getThirdShareModule();
    }

    public PickerModule getPickerModule() {
        return mModuleManager.getPickerModule();
    }

    public UIModule getUIModule() {
        return mModuleManager.getUIModule();
    }

    /*
     * 选择照片
     */
    @Override
    public void onChoiceImage(Uri contentUri) {

    }

    /*
     * 多选图片
     */
    @Override
    public void onChoiceImages(List<Uri> contentUris) {

    }

    /*
     * 从内存中定位或者实时定位成功
     */
    @Override
    public void onGetClientLocation(ClientLatLng newClientLatLng, boolean isFromFile) {

    }

    /**
     * This overload takes a full ClientLocation. Like the other callbacks, it does nothing unless
     * a subclass overrides it.
     */
    @Override
    public void onGetClientLocation(ClientLocation newClicntLocation, boolean isFromFile) {

    }

    @Override
    public void onCheckGpsDisEnable() {

    }

    @Override
    public void onCheckGpsEnable() {

    }

    /*
     * 定位失败
     */
    @Override
    public void onGetClientLocationError(ClientException e) {

    }

    /*
     * 当GPS状态变化，变为可用状态的时候
     */
    @Override
    public void onGPSChangeEnable() {

    }

}
