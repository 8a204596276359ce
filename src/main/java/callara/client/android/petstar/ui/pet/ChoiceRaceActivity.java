package callara.client.android.petstar.ui.pet;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

/**
 * The pet races as a list (activity_wiki_choice_pet_race), loaded while the list is empty;
 * subclasses give the title and say what a tapped row opens.
 */
public abstract class ChoiceRaceActivity extends PetstarActivity {

    protected final IconNameAdapter<PetRaceBean> mRacesAdapter = new IconNameAdapter<PetRaceBean>() {
        @Override
        protected String getIcon(PetRaceBean item) {
            return item.icon;
        }

        @Override
        protected String getName(PetRaceBean item) {
            return item.name;
        }
    };
    protected ListView mListView;
    private Controller mLastController;

    protected abstract String getTitleText();

    protected abstract void onItemClick(int position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wiki_choice_pet_race);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(getTitleText());
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mListView = (ListView) findViewById(R.id.breed_recycler_view);
        mListView.setAdapter(mRacesAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChoiceRaceActivity.this.onItemClick(position);
            }
        });
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mListView.getAdapter().isEmpty()) {
            mLastController = loadItems();
        }
    }

    /**
     * Starts loading the rows of the list's adapter.
     */
    protected Controller loadItems() {
        return PetController.getInstance().getPetRaces(getLoginAccount(), new ItemsListener<GetPetRacesBean>() {
            @Override
            protected void setItems(GetPetRacesBean result) {
                mRacesAdapter.setItems(result.races);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    /**
     * Shows the cached and then the fresh result; an error is toasted.
     */
    protected abstract class ItemsListener<T> extends Listener<T> {
        protected abstract void setItems(T result);

        @Override
        public void onCacheComplete(Controller controller, T result, Object... params) {
            setItems(result);
        }

        @Override
        public void onNext(Controller controller, T result, Object... params) {
            setItems(result);
        }

        @Override
        public void onError(Controller controller, ClientException e) {
            ToastUtils.show(getContext(), e.getDetail());
        }
    }
}
