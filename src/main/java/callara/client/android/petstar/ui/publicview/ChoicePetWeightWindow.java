package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.view.View;

/**
 * Picks a pet's weight in whole kilograms through ChoiceWeightWindow, handing back the weight and
 * its text such as "5kg".
 */
public class ChoicePetWeightWindow {

    private final ChoiceWeightWindow mWindow;

    public ChoicePetWeightWindow(Context context) {
        mWindow = new ChoiceWeightWindow(context);
    }

    public void setOnChoiceWeightListener(final OnChoiceWeightListener listener) {
        mWindow.setChoiceWeightListener(new ChoiceWeightWindow.OnChoiceWeightListener() {
            @Override
            public void onChoiceWeight(ChoiceWeightWindow window, int weight) {
                listener.onChoice(ChoicePetWeightWindow.this, weight, weight + "kg");
            }
        });
    }

    /**
     * currentWeight 0 (nothing chosen yet) selects the lightest weight.
     */
    public void show(View parent, int currentWeight) {
        mWindow.show(parent, Math.max(1, currentWeight));
    }

    public interface OnChoiceWeightListener {
        void onChoice(ChoicePetWeightWindow window, int weight, String weightString);
    }
}
