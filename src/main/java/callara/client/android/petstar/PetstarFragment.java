/*
 * Brings the same module system to fragments. A ModuleManager bound to the fragment gets Dialog,
 * UI and Picker modules, and the fragment's lifecycle feeds the manager's activity-named hooks.
 * View creation maps to onActivityCreateView, activity creation to state restore, and onDestroy to
 * onActivityFinish. Picker and location callbacks are empty defaults for subclasses.
 */
package callara.client.android.petstar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import callara.client.android.library.BaseFragment;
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

public class PetstarFragment extends BaseFragment implements PickerModule.PickerMediaModuleCallback, LocationModule.LocationModuleCallback {

    private ModuleManager mModuleManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the activity version, the manager is created after super.onCreate. Later
        // callbacks use it without a null check and rely on onCreate running first in the fragment
        // lifecycle.
        mModuleManager = new ModuleManager(this);
        mModuleManager.registerModule(DialogModule.class);
        mModuleManager.registerModule(UIModule.class);
        mModuleManager.registerModule(PickerModule.class);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Modules receive the root view before the base class's onViewCreated runs.
        mModuleManager.onActivityCreateView(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Saved module state is restored here, once the view exists, not in onCreate. The bundle
        // is null on a first creation.
        mModuleManager.onActivityRestoreInstanceState(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Call this after super.onCreate; before that, the manager is null.
     */
    protected void registerModule(Class<? extends BaseModule> moduleClz) {
        mModuleManager.registerModule(moduleClz);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        mModuleManager.onActivityCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        mModuleManager.onActivityResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mModuleManager.onActivityPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mModuleManager.onActivitySaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mModuleManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment's destroy stands in for the activity finish event.
        mModuleManager.onActivityFinish();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        mModuleManager.onActivityRelease();
    }

    /**
     * Returns whatever the manager holds. Location and ThirdShare modules are not registered by
     * this class.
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
