package callara.client.android.petstar.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * A piece of screen behaviour that a PetstarActivity or PetstarFragment hands its lifecycle events
 * to, through ModuleManager. A module overrides the events it needs; the others do nothing.
 */
public abstract class BaseModule {

    public void onActivityCreateView(View contentView) {
    }

    public void onActivityCreate() {
    }

    public void onActivityRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityFinish() {
    }

    public void onActivitySaveInstanceState(Bundle outState) {
    }

    public void onActivityRelease() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract String getModuleName();
}
