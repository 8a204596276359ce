/*
 * Activity screen whose creation runs only the base PetstarActivity setup and shows nothing
 * further.
 */
package callara.client.android.petstar.ui.mall;

import android.os.Bundle;

import callara.client.android.petstar.PetstarActivity;

public class MallCategoryActivity extends PetstarActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
}
