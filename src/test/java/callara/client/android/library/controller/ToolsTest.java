package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.library.bean.BusinessBean;
import callara.client.android.library.bean.BusinessListBean;
import callara.client.android.library.bean.MedicineCalculateBean;
import callara.client.android.library.bean.MedicineListBean;
import callara.client.android.library.bean.PetIntroduceBean;
import callara.client.android.library.bean.TallyBean;
import callara.client.android.library.bean.TallyCategoryBean;
import callara.client.android.library.bean.TallyCategoryListBean;
import callara.client.android.library.bean.TallyListBean;
import callara.client.android.library.bean.TallyReportListBean;
import callara.client.android.library.bean.WeightTestBean;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.http.bean.CityBusinessInfoBean;
import callara.client.android.library.http.bean.CityCategoryListBean;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.library.http.bean.KnowledgeListBean;
import callara.client.android.petstar.DownloadManager;
import callara.client.android.petstar.ui.find.tools.tally.TallyAddActivity;
import callara.client.android.uilibrary.calculator.view.CalculatorView;
import callara.client.android.petstar.R;
import callara.client.android.utils.TimeUtils;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;


import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Pet tools, the tally book, city shops, apps and games. */
public class ToolsTest extends AppHarness {
    private Account account() {
        return AccountManager.getInstance().getLoginAccount();
    }

    @Test
    public void ageConvertedForDogsBySizeAndRefusedOutOfRange() {
        signUp("13800002802", "secret2");
        Answer<AgeConvertBean> small = new Answer<>();
        FindController.getInstance().ageConvert(account(), 1, 5, 36, small);
        assertEquals((15 + 9 + 4) * 12, small.get().humanAge);
        Answer<AgeConvertBean> large = new Answer<>();
        FindController.getInstance().ageConvert(account(), 1, 30, 36, large);
        assertEquals((12 + 10 + 7) * 12, large.get().humanAge);
        Answer<AgeConvertBean> tooOld = new Answer<>();
        FindController.getInstance().ageConvert(account(), 1, 30, 25 * 12, tooOld);
        assertEquals("没有该宠物的年龄转换数据", tooOld.error().getDetail());
    }

    @Test
    public void drugsAndDoseByPetType() {
        signUp("13800002803", "secret3");
        Answer<MedicineListBean> dogDrugs = new Answer<>();
        FindController.getInstance().getMedicineList(account(), 1, false, dogDrugs);
        assertEquals(3, dogDrugs.get().medicineList.size());
        waitForThreads(() -> { });
        // the cat's list opened cache first, as the drugs screen does: no rows of the dog's list
        List<MedicineListBean> cached = new ArrayList<>();
        Answer<MedicineListBean> catDrugs = new Answer<MedicineListBean>() {
            @Override
            public void onCacheComplete(Controller controller, MedicineListBean result, Object... otherResults) {
                cached.add(result);
            }
        };
        FindController.getInstance().getMedicineList(account(), 2, true, catDrugs);
        assertEquals(2, catDrugs.get().medicineList.size());
        assertTrue(cached.isEmpty());
        assertEquals("甲硝唑", catDrugs.get().medicineList.get(0).name);
        Answer<MedicineCalculateBean> dose = new Answer<>();
        FindController.getInstance().medicineCalculate(account(), 3.5f, 2, 100, dose);
        assertEquals(5.0f, dose.get().dosage, 0.001f);
    }

    @Test
    public void weightTestsAreKeptAndCompared() {
        signUp("13800002804", "secret4");
        Answer<WeightTestBean> first = new Answer<>();
        FindController.getInstance().weightTest(account(), 1, 102, 1, 24, 3f, first);
        assertEquals("体重标准（2.5-4.0kg）", first.get().result);
        Answer<WeightTestBean> second = new Answer<>();
        FindController.getInstance().weightTest(account(), 1, 102, 1, 24, 4.5f, second);
        assertEquals("体重偏重，标准体重为2.5-4.0kg，比上次重了1.5kg", second.get().result);
        // a puppy's standard is a part of the adult's; a breed with no standard of its own takes its race's
        Answer<WeightTestBean> puppy = new Answer<>();
        FindController.getInstance().weightTest(account(), 1, 103, 2, 6, 1f, puppy);
        assertEquals("体重偏轻，标准体重为2.5-15.0kg", puppy.get().result);
    }

    @Test
    public void toolsListAndWikisByRace() throws Exception {
        signUp("13800002805", "secret5");
        Answer<KnowledgeListBean> tools = new Answer<>();
        FindController.getInstance().getKnowledgeList(account(), false, tools);
        assertEquals(7, tools.get().knowledgeList.size());
        assertEquals("youchong://tool/tallyBook", tools.get().knowledgeList.get(3).redirectUrl);
        Answer<PetIntroduceBean> breed = new Answer<>();
        FindController.getInstance().getPetIntroduce(account(), 101, breed);
        assertTrue(page(breed.get().introduceUrl).contains("温顺友善"));
        Answer<PetIntroduceBean> unknown = new Answer<>();
        FindController.getInstance().getPetIntroduce(account(), 999, unknown);
        assertEquals("暂无该品种的百科", unknown.error().getDetail());
        Answer<GetDiseasesBean> catDiseases = new Answer<>();
        FindController.getInstance().getDiseaseList(account(), false, 2, catDiseases);
        assertEquals(2, catDiseases.get().diseases.size());
        assertTrue(page(catDiseases.get().diseases.get(0).redirectUrl).contains("三联疫苗"));
    }

    @Test
    public void tallyAddedListedTotalledAndDeleted() {
        signUp("13800002806", "secret6");
        Answer<TallyCategoryListBean> categories = new Answer<>();
        TallyController.getInstance().categoryList(account(), categories);
        List<TallyCategoryBean> offered = categories.get().categoryList;
        assertEquals(8, offered.size());
        long today = TimeUtils.getMillsFromDate(2026, 3, 9);
        long yesterday = TimeUtils.getMillsFromDate(2026, 3, 8);
        TallyBean food = add(yesterday, offered.get(0), 8900, "狗粮");
        add(today, offered.get(1), 1250, "零食");
        add(today, offered.get(0), 4500, "");

        Answer<TallyListBean> list = new Answer<>();
        TallyController.getInstance().getTallybookList(account(), false, 20, 1, 0, list);
        List<TallyBean> tallies = list.get().tallybooks;
        assertEquals(3, tallies.size());
        assertEquals("口粮", tallies.get(0).name);
        assertEquals(5750, tallies.get(0).dayTotal);
        assertEquals(14650, tallies.get(0).yearTotal);
        assertEquals("狗粮", tallies.get(2).content);
        assertEquals(8900, tallies.get(2).dayTotal);

        Answer<TallyReportListBean> march = new Answer<>();
        TallyController.getInstance().summaryReport(account(), false, TimeUtils.getMillsFromDate(2026, 3, 1), march);
        assertEquals("口粮", march.get().reports.get(0).name);
        assertEquals(13400, march.get().reports.get(0).money);
        assertEquals(1250f / 14650, march.get().reports.get(1).percent, 0.0001f);

        Answer<Boolean> deleted = new Answer<>();
        TallyController.getInstance().delTally(account(), food, deleted);
        assertTrue(deleted.get());
        Answer<TallyListBean> after = new Answer<>();
        TallyController.getInstance().getTallybookList(account(), false, 20, 1, 0, after);
        assertEquals(2, after.get().tallybooks.size());
        assertEquals(5750, after.get().tallybooks.get(0).yearTotal);

        Answer<TallyCategoryBean> own = new Answer<>();
        TallyController.getInstance().addCategory(account(), "洗澡", own);
        own.get();
        Answer<TallyCategoryListBean> withOwn = new Answer<>();
        TallyController.getInstance().categoryList(account(), withOwn);
        assertEquals("洗澡", withOwn.get().categoryList.get(8).name);
    }

    @Test
    public void tallyAmountKeyedOnTheAddScreenIsShownAndKeptWhole() {
        signUp("13800002810", "secret10");
        // 4 . 9 9 then 保存 on the calculator's keys: kept to the cent
        assertEquals("4.99", keyOnTheAddScreen(new int[]{4, 14, 2, 2}));
        assertEquals(499, dayTotal());
        // 5000000 + 5000000 =: a sum past seven digits
        assertEquals("10000000.00", keyOnTheAddScreen(new int[]{5, 13, 13, 13, 13, 13, 13, 7, 5, 13, 13, 13, 13, 13, 13, 15}));
        assertEquals(1000000499, dayTotal());
    }

    /** Keys these on a new add screen's calculator, with its first category, then 保存; the window's text before. */
    private String keyOnTheAddScreen(int[] keys) {
        TallyAddActivity screen = Robolectric.buildActivity(TallyAddActivity.class).setup().visible().get();
        RecyclerView categories = (RecyclerView) screen.findViewById(R.id.tally_type_list);
        waitFor(() -> categories.getChildCount() > 0);
        categories.getChildAt(0).performClick();
        GridView keyboard = ((CalculatorView) screen.findViewById(R.id.calculator)).getKeyBoardView();
        for (int key : keys) {
            keyboard.performItemClick(null, key, key);
        }
        String shown = ((TextView) screen.findViewById(R.id.calculator_window)).getText().toString();
        keyboard.performItemClick(null, 15, 15);
        waitFor(screen::isFinishing);
        return shown;
    }

    private long dayTotal() {
        Answer<TallyListBean> list = new Answer<>();
        TallyController.getInstance().getTallybookList(account(), false, 20, 1, 0, list);
        return list.get().tallybooks.get(0).dayTotal;
    }

    private TallyBean add(long day, TallyCategoryBean category, long money, String note) {
        Answer<TallyBean> added = new Answer<>();
        TallyController.getInstance().addTally(account(), day, category, money, note, null, added);
        assertTrue(added.get().tallybookId > 0);
        return added.get();
    }

    @Test
    public void cityShopsNearestFirstByCategoryAndKeyword() {
        signUp("13800002807", "secret7");
        // the phone is in Beijing's Zhongguancun
        long lat = 39984000;
        long lng = 116317000;
        Answer<CityCategoryListBean> categories = new Answer<>();
        // Beijing's shops are kept by district: Chaoyang has a hospital and a beauty shop
        CityServiceController.getInstance().getCategoryList(account(), 104, "朝阳区", "北京", lat, lng, false, categories);
        assertEquals(2, categories.get().categoryList.size());
        Answer<BusinessListBean> hospitals = new Answer<>();
        CityServiceController.getInstance().getBusinessList(account(), 1, 0, lat, lng, 1, 20, false, hospitals);
        List<BusinessBean> found = hospitals.get().businessList;
        assertEquals("康达宠物诊所,爱宠动物医院,申城动物医院", names(found));
        assertTrue(found.get(0).distance < 200 && found.get(1).distance > 10000);
        Answer<BusinessListBean> anywhere = new Answer<>();
        CityServiceController.getInstance().searchBusiness(account(), 0, 0, 0, 1, 20, "医院", anywhere);
        assertEquals("爱宠动物医院,康达宠物诊所,申城动物医院", names(anywhere.get().businessList));
        Answer<CityBusinessInfoBean> detail = new Answer<>();
        CityServiceController.getInstance().getBusinessInfo(account(), found.get(0).id, detail);
        assertEquals("010-62501234", detail.get().businessInfo.tel);
        assertEquals(39.983, detail.get().businessInfo.getLat(), 1e-6);
    }

    private static String names(List<BusinessBean> shops) {
        List<String> names = new ArrayList<>();
        for (BusinessBean shop : shops) {
            names.add(shop.name);
        }
        return String.join(",", names);
    }

    @Test
    public void appsAndGamesPagedNewestFirst() {
        signUp("13800002808", "secret8");
        Answer<GetAppsBean> first = new Answer<>();
        FindController.getInstance().getAppList(account(), false, 0, 2, first);
        assertEquals(2, first.get().apps.size());
        assertEquals(3, first.get().count);
        assertEquals("宠物相机", first.get().apps.get(0).name);
        Answer<GetAppsBean> next = new Answer<>();
        FindController.getInstance().getAppList(account(), false, first.get().time, 2, next);
        assertEquals("猫咪翻译器", next.get().apps.get(0).name);
        Answer<GetGamesBean> games = new Answer<>();
        FindController.getInstance().getGameList(account(), false, 0, 20, games);
        assertEquals(2, games.get().games.size());
    }

    @Test
    public void appDownloadedThroughDownloadManagerThenOfferedForInstall() throws Exception {
        signUp("13800002809", "secret9");
        Answer<GetAppsBean> apps = new Answer<>();
        FindController.getInstance().getAppList(account(), false, 0, 20, apps);
        DownloadManager.downloadApkFile(app, apps.get().apps.get(0).url);
        assertEquals("开始下载应用，您可以在通知栏查看下载进度", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] apk = FileUtils.readFileToByteArray(new File(install.getData().getPath()));
        assertEquals(262144, apk.length);
        assertEquals("example.petcamera", new String(apk, 0, 17, StandardCharsets.UTF_8));
    }

    /** What the WebView shows at this address. */
    static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
