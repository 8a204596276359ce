/*
 * Turns app-link URLs into screen launches. The constructor builds one CommandRouter with a
 * UriDriver and one instance of each inner handler class. executeCommand hands a URL to that
 * router, which picks the handler whose @HandlerAlias matches the URL's host and the method whose
 * @CommandAlias matches its path, filling @ParamAlias arguments from the URL's parameters by name.
 * Every handler method reads the shared weak reference to the owning Activity and does nothing
 * once it has been cleared. Otherwise the method starts one screen, opens a web page, or brings
 * MainActivity forward and posts tab-switch events after a delay.
 */
package callara.client.android.petstar;

import android.app.Activity;

import com.imasson.commandrouter.CommandHandler;
import com.imasson.commandrouter.CommandRouter;
import com.imasson.commandrouter.CommandRouterBuilder;
import com.imasson.commandrouter.annotation.CommandAlias;
import com.imasson.commandrouter.annotation.HandlerAlias;
import com.imasson.commandrouter.annotation.ParamAlias;
import com.imasson.commandrouter.driver.UriDriver;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.petstar.ui.card.manager.AddCardActivity;
import callara.client.android.petstar.ui.card.manager.CardSortActivity;
import callara.client.android.petstar.ui.event.JumpToAttentionSharesEvent;
import callara.client.android.petstar.ui.event.JumpToChoiceSharesEvent;
import callara.client.android.petstar.ui.event.JumpToRecommendSharesEvent;
import callara.client.android.petstar.ui.event.JumpToSharesEvent;
import callara.client.android.petstar.ui.event.JumpToStoreEvent;
import callara.client.android.petstar.ui.find.DayRankActivity;
import callara.client.android.petstar.ui.find.ShareRankActivity;
import callara.client.android.petstar.ui.find.adopt.AdoptDetailActivity;
import callara.client.android.petstar.ui.find.adopt.AdoptPetActivity;
import callara.client.android.petstar.ui.find.cityshop.ShopDetailActivity;
import callara.client.android.petstar.ui.find.cityshop.ShopMainActivity;
import callara.client.android.petstar.ui.find.coin.ExchangeConfirmOrderActivity;
import callara.client.android.petstar.ui.find.coin.InviteCodeTaskDetailActivity;
import callara.client.android.petstar.ui.find.coin.MallAccountActivity;
import callara.client.android.petstar.ui.find.game.GameActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpClassifyActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpPublishActivity;
import callara.client.android.petstar.ui.find.help.ExpertSpaceActivity;
import callara.client.android.petstar.ui.find.mate.MateDetailActivity;
import callara.client.android.petstar.ui.find.mate.MatePetActivity;
import callara.client.android.petstar.ui.find.tools.AgeConvertActivity;
import callara.client.android.petstar.ui.find.tools.BreedWikiChoiceRaceActivity;
import callara.client.android.petstar.ui.find.tools.DiseaseWikiChoiceRaceActivity;
import callara.client.android.petstar.ui.find.tools.DrugsDosageActivity;
import callara.client.android.petstar.ui.find.tools.ToolsTypeActivity;
import callara.client.android.petstar.ui.find.tools.WeightManagerActivity;
import callara.client.android.petstar.ui.find.tools.tally.TallyMainActivity;
import callara.client.android.petstar.ui.hardware.HardWareMainActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.mapface.FaceCenterActivity;
import callara.client.android.petstar.ui.mapface.FaceDetailActivity;
import callara.client.android.petstar.ui.message.AddFriendActivity;
import callara.client.android.petstar.ui.message.MessagesActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.moments.FindFriendsActivity;
import callara.client.android.petstar.ui.moments.FriendsLikePetsActivity;
import callara.client.android.petstar.ui.moments.NearPetsActivity;
import callara.client.android.petstar.ui.moments.NewComerPetsActivity;
import callara.client.android.petstar.ui.moments.StarAndPetsActivity;
import callara.client.android.petstar.ui.news.NewsDetailActivity;
import callara.client.android.petstar.ui.news.NewsImageTextActivity;
import callara.client.android.petstar.ui.news.NewsMainActivity;
import callara.client.android.petstar.ui.news.NewsVideoDetailActivity;
import callara.client.android.petstar.ui.notice.DisplayNoticeActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.petstar.ui.person.me.EditReceiveAddressActivity;
import callara.client.android.petstar.ui.person.me.MyFavoritesActivity;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.petstar.ui.person.me.MyPosterListActivity;
import callara.client.android.petstar.ui.person.me.MyShareListActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.qrcode.QRcodeActivity;
import callara.client.android.petstar.ui.setting.SettingActivity;
import callara.client.android.petstar.ui.setting.invite.InviteFriendActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.share.party.SharePartyActivity;
import callara.client.android.petstar.ui.share.party.SharePartyDetailAcivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.lang.ref.WeakReference;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * One instance serves one Activity. Both fields are set once in the constructor and never
 * reassigned, and all inner handler classes read the same activity reference.
 */
public class YourPetCommandHandlers implements CommandHandlers {
    /**
     * Held weakly so pending commands do not keep a finished Activity in memory. Each handler
     * calls get() and skips its launch when the reference has been cleared.
     */
    private WeakReference<Activity> mActivityRef;
    /**
     * Built once with every handler registered. executeCommand is its only caller in this class.
     */
    private CommandRouter mCommandRouter;

    /**
     * Builds the router. An inner handler class receives commands only if an instance is added
     * here, so any new handler must also be registered in this chain. The handlers are non-static
     * inner classes created from this constructor, which is how they reach mActivityRef.
     */
    public YourPetCommandHandlers(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
        mCommandRouter = new CommandRouterBuilder()
                .setDriver(new UriDriver())
                .addCommandHandler(new UserCommandHandler())
                .addCommandHandler(new FriendCommandHandler())
                .addCommandHandler(new PetCommandHandler())
                .addCommandHandler(new CardCommandHandler())
                .addCommandHandler(new ShareCommandHandler())
                .addCommandHandler(new StoreCommandHandler())
                .addCommandHandler(new GoodsCommandHandler())
                .addCommandHandler(new HelpCommandHandler())
                .addCommandHandler(new NewsCommandHandler())
                .addCommandHandler(new PartysCommandHandler())
                .addCommandHandler(new InviteFriendCommandHandler())
                .addCommandHandler(new ToolCommandHandler())
                .addCommandHandler(new WikiCommandHandler())
                .addCommandHandler(new RankCommandHandler())
                .addCommandHandler(new MapsCommandHandler())
                .addCommandHandler(new ShopCommandHandler())
                .addCommandHandler(new BusinessCommandHandler())
                .addCommandHandler(new GameCommandHandler())
                .addCommandHandler(new OpenCommandHandler())
                .addCommandHandler(new AdoptCommandHandler())
                .addCommandHandler(new MateCommandHandler())
                .addCommandHandler(new NoticeCommandHandler())
                .addGeneralValueConverters()
                .build();
    }

    @Override
    public boolean executeCommand(String redirectUrl) {
        String s = "youchong://pet/device/index".equals(redirectUrl) ? "youchong://pet/deviceindex" : redirectUrl;
        // Passes null as the router's first argument. None of the handlers here read their leading
        // Object parameter. The boolean returned is whatever the router reports for this URL.
        return mCommandRouter.executeCommand(null, s);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false on every call, whatever the router or activity state.
        return false;
    }

    /**
     * Answers URLs whose host is "html".
     */
    @HandlerAlias("html")
    public class OpenCommandHandler extends CommandHandler {
        /**
         * Opens the given url in PublicWebViewActivity with an empty title.
         * ShopCommandHandler.open does the same for the "shop" host.
         */
        @CommandAlias("open")
        public void open(Object object,
                         @ParamAlias("url") String url) {
            if (mActivityRef.get() != null) {
                PublicWebViewActivity.launch(mActivityRef.get(), url, "");
            }
        }
    }

    /**
     * Answers URLs whose host is "pet". Its "deviceindex" command is also the target of the
     * rewrite in executeCommand.
     */
    @HandlerAlias("pet")
    public class PetCommandHandler extends CommandHandler {
        @CommandAlias("add")
        public void add(Object object) {
            if (mActivityRef.get() != null) {
                AddPetActivity.launch(mActivityRef.get());
            }
        }

        /**
         * Both ids come from the URL and go straight to PetSpaceActivity, together with a null and
         * a true argument that this handler always passes.
         */
        @CommandAlias("info")
        public void info(Object object,
                         @ParamAlias("petId") long petId, @ParamAlias("uid") long uid) {
            if (mActivityRef.get() != null) {
                PetSpaceActivity.launch(mActivityRef.get(), petId, uid, null, true);
            }
        }

        @CommandAlias("deviceindex")
        public void deviceindex(Object object) {
            if (mActivityRef.get() != null) {
                HardWareMainActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("list")
        public void list(Object object) {
            if (mActivityRef.get() != null) {
                MyPetListActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("newList")
        public void newList(Object object) {
            if (mActivityRef.get() != null) {
                NewComerPetsActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("nears")
        public void nears(Object object) {
            if (mActivityRef.get() != null) {
                NearPetsActivity.launch(mActivityRef.get());
            }
        }

        /**
         * The "knowledge" command opens ToolsTypeActivity. The command name, not the method name,
         * is what the URL must use.
         */
        @CommandAlias("knowledge")
        public void knowledge(Object object) {
            if (mActivityRef.get() != null) {
                ToolsTypeActivity.launch(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "game" host.
     */
    @HandlerAlias("game")
    public class GameCommandHandler extends CommandHandler {
        /**
         * Matched by the command "list", even though the method is named index. Renaming the
         * method does not change the URL, but changing the alias does.
         */
        @CommandAlias("list")
        public void index(Object object) {
            if (mActivityRef.get() != null) {
                GameActivity.launch(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "business" host. Its commands open the same shop screens that are reachable
     * through other handlers.
     */
    @HandlerAlias("business")
    public class BusinessCommandHandler extends CommandHandler {
        @CommandAlias("index")
        public void index(Object object) {
            if (mActivityRef.get() != null) {
                ShopMainActivity.launch(mActivityRef.get());
            }
        }

        /**
         * Opens ShopDetailActivity for businessId, always with null as the second argument.
         */
        @CommandAlias("info")
        public void info(Object object,
                         @ParamAlias("businessId") long businessId) {
            if (mActivityRef.get() != null) {
                ShopDetailActivity.launch(mActivityRef.get(), businessId, null);
            }
        }
    }

    /**
     * Answers the "notice" host.
     */
    @HandlerAlias("notice")
    public class NoticeCommandHandler extends CommandHandler {
        /**
         * The URL supplies petId and then type, but DisplayNoticeActivity.launch takes them in the
         * opposite order: (type, petId). Keep this swap if either signature changes.
         */
        @CommandAlias("info")
        public void info(Object object,
                         @ParamAlias("petId") long petId, @ParamAlias("type") int type) {
            if (mActivityRef.get() != null) {
                DisplayNoticeActivity.launch(mActivityRef.get(), type, petId);
            }
        }
    }

    /**
     * Answers the "mate" host. "list" opens the list screen and "info" opens one entry by mateId.
     */
    @HandlerAlias("mate")
    public class MateCommandHandler extends CommandHandler {
        @CommandAlias("list")
        public void list(Object object) {
            if (mActivityRef.get() != null) {
                MatePetActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("info")
        public void info(Object object,
                         @ParamAlias("mateId") long mateId) {
            if (mActivityRef.get() != null) {
                MateDetailActivity.launch(mActivityRef.get(), mateId);
            }
        }
    }

    /**
     * Answers the "adopt" host, following the same list/info pattern as MateCommandHandler.
     */
    @HandlerAlias("adopt")
    public class AdoptCommandHandler extends CommandHandler {
        @CommandAlias("list")
        public void list(Object object) {
            if (mActivityRef.get() != null) {
                AdoptPetActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("info")
        public void info(Object object,
                         @ParamAlias("adoptId") long adoptId) {
            if (mActivityRef.get() != null) {
                AdoptDetailActivity.launch(mActivityRef.get(), adoptId);
            }
        }
    }

    /**
     * Answers the "shop" host.
     */
    @HandlerAlias("shop")
    public class ShopCommandHandler extends CommandHandler {
        /**
         * Switches MainActivity to its store tab rather than opening a separate screen.
         */
        @CommandAlias("index")
        public void index(Object object) {
            if (mActivityRef.get() != null) {
                MainActivity.launchToStore(mActivityRef.get());

                // Closes every other activity in the helper's stack except MainActivity, so the
                // store tab is what remains visible.
                ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                // Posts JumpToStoreEvent on the main thread 200 ms after the launch, rather than
                // immediately. This gives the launch and the closing of other activities time to
                // take effect before MainActivity's subscribers receive the event. The same
                // launch, close and delayed-post order is used by the three share-tab commands.
                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBusUtil.getInstance().getCommonEventBus().post(new JumpToStoreEvent());
                    }
                }, 200);
            }
        }

        /**
         * Same behaviour as OpenCommandHandler.open, reachable under the "shop" host.
         */
        @CommandAlias("open")
        public void open(Object object,
                         @ParamAlias("url") String url) {
            if (mActivityRef.get() != null) {
                PublicWebViewActivity.launch(mActivityRef.get(), url, "");
            }
        }
    }

    /**
     * Answers the "maps" host. "info" opens FaceDetailActivity for mapsId, and "list" opens
     * FaceCenterActivity.
     */
    @HandlerAlias("maps")
    public class MapsCommandHandler extends CommandHandler {
        @CommandAlias("info")
        public void info(Object object,
                         @ParamAlias("mapsId") long mapsId) {
            if (mActivityRef.get() != null) {
                FaceDetailActivity.launch(mActivityRef.get(), mapsId);
            }
        }

        @CommandAlias("list")
        public void list(Object object) {
            if (mActivityRef.get() != null) {
                FaceCenterActivity.launch(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "rank" host.
     */
    @HandlerAlias("rank")
    public class RankCommandHandler extends CommandHandler {
        /**
         * Chooses the screen by the date parameter.
         */
        @CommandAlias("day")
        public void day(Object object, @ParamAlias("date") long date) {
            if (mActivityRef.get() != null) {
                // A positive date opens that day's ranking in DayRankActivity. A date of zero or
                // less opens ShareRankActivity on its TAP_DAY tab instead. For example, date=0
                // lands on the day tab with no specific date.
                if (date > 0) {
                    DayRankActivity.launch(mActivityRef.get(), date);
                } else {
                    ShareRankActivity.launch(mActivityRef.get(), ShareRankActivity.TAP_DAY);
                }
            }
        }

        /**
         * Opens the same ShareRankActivity as the non-positive branch of day, but on the
         * TAP_HISTORY tab.
         */
        @CommandAlias("history")
        public void history(Object object) {
            if (mActivityRef.get() != null) {
                ShareRankActivity.launch(mActivityRef.get(), ShareRankActivity.TAP_HISTORY);
            }
        }
    }

    /**
     * Answers the "baike" host. "breed" opens the breed race chooser and "disease" opens the
     * disease race chooser.
     */
    @HandlerAlias("baike")
    public class WikiCommandHandler extends CommandHandler {
        @CommandAlias("breed")
        public void breed(Object object) {
            if (mActivityRef.get() != null) {
                BreedWikiChoiceRaceActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("disease")
        public void disease(Object object) {
            if (mActivityRef.get() != null) {
                DiseaseWikiChoiceRaceActivity.launch(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "tool" host. Each of its four commands takes no parameters and opens one tool
     * screen.
     */
    @HandlerAlias("tool")
    public class ToolCommandHandler extends CommandHandler {
        @CommandAlias("weightTest")
        public void weightTest(Object object) {
            if (mActivityRef.get() != null) {
                WeightManagerActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("ageConvert")
        public void ageConvert(Object object) {
            if (mActivityRef.get() != null) {
                AgeConvertActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("medicineCalculate")
        public void medicineCalculate(Object object) {
            if (mActivityRef.get() != null) {
                DrugsDosageActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("tallyBook")
        public void tallyBook(Object object) {
            if (mActivityRef.get() != null) {
                TallyMainActivity.launch(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "invite" host, whose only command is "friend".
     */
    @HandlerAlias("invite")
    public class InviteFriendCommandHandler extends CommandHandler {
        @CommandAlias("friend")
        public void friend(Object object) {
            if (mActivityRef.get() != null) {
                InviteFriendActivity.launch(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "activity" host, despite the class name.
     */
    @HandlerAlias("activity")
    public class PartysCommandHandler extends CommandHandler {
        /**
         * Opens one party's detail screen by activityId.
         */
        @CommandAlias("info")
        public void info(Object object, @ParamAlias("activityId") long activityId) {
            if (mActivityRef.get() != null) {
                SharePartyDetailAcivity.launch(mActivityRef.get(), activityId);
            }
        }

        @CommandAlias("list")
        public void list(Object object) {
            if (mActivityRef.get() != null) {
                SharePartyActivity.launch(mActivityRef.get());
            }
        }

        /**
         * Uses SharePartyActivity's launchToFeedParty entry point instead of the plain launch used
         * by "list".
         */
        @CommandAlias("my")
        public void my(Object object) {
            if (mActivityRef.get() != null) {
                SharePartyActivity.launchToFeedParty(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "news" host.
     */
    @HandlerAlias("news")
    public class NewsCommandHandler extends CommandHandler {
        /**
         * Picks the detail screen from showType. Every branch passes false as the last argument.
         */
        @CommandAlias("info")
        public void info(Object object,
                         @ParamAlias("newsId") long newsId, @ParamAlias("showType") int showType) {
            if (mActivityRef.get() != null) {
                // The mapping is: 1 opens NewsDetailActivity, 2 opens NewsImageTextActivity, and 3
                // or 4 opens NewsVideoDetailActivity. Any other value, including 0, matches no
                // branch and opens nothing.
                if (showType == 1) {
                    NewsDetailActivity.launch(mActivityRef.get(), newsId, false);
                } else if (showType == 2) {
                    NewsImageTextActivity.launch(mActivityRef.get(), newsId, false);
                } else if (showType == 4|| showType == 3) {
                    NewsVideoDetailActivity.launch(mActivityRef.get(), newsId, false);
                }
            }
        }

        @CommandAlias("list")
        public void list(Object object) {
            if (mActivityRef.get() != null) {
                NewsMainActivity.launch(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "help" host.
     */
    @HandlerAlias("help")
    public class HelpCommandHandler extends CommandHandler {
        /**
         * Chooses the screen by type.
         */
        @CommandAlias("index")
        public void index(Object object,
                          @ParamAlias("type") int type) {
            if (mActivityRef.get() != null) {
                // Type 0 opens the main ExpertHelpActivity. Any other value, including negative
                // ones, opens ExpertHelpClassifyActivity with that type passed through. For
                // example, type=3 opens the classify screen for 3.
                if (type == 0) {
                    ExpertHelpActivity.launch(mActivityRef.get());
                } else {
                    ExpertHelpClassifyActivity.launch(mActivityRef.get(), type);
                }
            }
        }

        @CommandAlias("add")
        public void add(Object object) {
            // Opens the publish screen only when InterceptUtils.interceptAvatar() returns false.
            // Because of short-circuiting, that check runs only when the activity is still
            // present.
            if (mActivityRef.get() != null && !InterceptUtils.interceptAvatar()) {
                ExpertHelpPublishActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("info")
        public void info(Object object,
                         @ParamAlias("helpId") long helpId) {
            if (mActivityRef.get() != null) {
                ExpertHelpDetailActivity.launch(mActivityRef.get(), helpId);
            }
        }

        /**
         * Opens ExpertSpaceActivity for the expert's uid, as given in the URL.
         */
        @CommandAlias("expertDetail")
        public void expertDetail(Object object,
                                 @ParamAlias("uid") long uid) {
            if (mActivityRef.get() != null) {
                ExpertSpaceActivity.launch(mActivityRef.get(), uid);
            }
        }
    }


    /**
     * Answers the "goods" host.
     */
    @HandlerAlias("goods")
    public class GoodsCommandHandler extends CommandHandler {
        /**
         * Opens a web page instead of a native screen.
         */
        @CommandAlias("detail")
        public void detail(Object object,
                           @ParamAlias("goodsId") long goodsId) {
            if (mActivityRef.get() != null) {
                // The login account is read only after the activity check. Its coin balance is
                // part of the detail URL, built together with goodsId and the fixed false and 0
                // arguments.
                Account account = AccountManager.getInstance().getLoginAccount();
                PublicWebViewActivity.launch(mActivityRef.get(),
                        WebUrlConfig.getCoinShopDetailUrl(goodsId, account.getCoin(), false, 0),
                        "商品详情");
            }
        }
    }

    /**
     * Answers the "store" host.
     */
    @HandlerAlias("store")
    public class StoreCommandHandler extends CommandHandler {
        /**
         * Passes all six URL parameters through unchanged, in order, to
         * ExchangeConfirmOrderActivity. Note that icon arrives in iconUrl and id is an int here,
         * not a long.
         */
        @CommandAlias("exchange")
        public void exchange(Object object,
                             @ParamAlias("id") int id, @ParamAlias("repertoryCount") int repertoryCount, @ParamAlias("icon") String iconUrl, @ParamAlias("name") String name, @ParamAlias("coinCount") int coinCount, @ParamAlias("accountExchangeLimit") int accountExchangeLimit) {
            if (mActivityRef.get() != null) {
                ExchangeConfirmOrderActivity.launch(mActivityRef.get(),
                        id, repertoryCount, iconUrl, name, coinCount, accountExchangeLimit);
            }
        }

        /**
         * Opens the coin main page through PublicWebViewActivity's dedicated launchCoinMain entry
         * point, so no URL parameter is needed.
         */
        @CommandAlias("index")
        public void index(Object object) {
            if (mActivityRef.get() != null) {
                PublicWebViewActivity.launchCoinMain(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "share" host. Only "info" opens its own screen; the other three commands switch
     * tabs inside MainActivity.
     */
    @HandlerAlias("share")
    public class ShareCommandHandler extends CommandHandler {
        /**
         * Opens ShareDetailActivity for shareId.
         */
        @CommandAlias("info")
        public void info(Object object,
                         @ParamAlias("shareId") long shareId) {
            if (mActivityRef.get() != null) {
                ShareDetailActivity.launch(mActivityRef.get(), shareId);
            }
        }

        /**
         * Brings MainActivity to its shares tab, closes the other activities, and after 200 ms
         * selects the choice sub-tab.
         */
        @CommandAlias("choice")
        public void choice(Object object) {
            if (mActivityRef.get() != null) {
                MainActivity.launchToShares(mActivityRef.get());

                ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // JumpToSharesEvent is posted before the sub-tab event, so the shares tab
                        // is selected first and the sub-tab second. The same order holds in
                        // recommend and friend.
                        EventBusUtil.getInstance().getCommonEventBus().post(new JumpToSharesEvent());
                        EventBusUtil.getInstance().getCommonEventBus().post(new JumpToChoiceSharesEvent());
                    }
                }, 200);
            }
        }

        /**
         * Same steps as choice, but ends on the recommend sub-tab.
         */
        @CommandAlias("recommend")
        public void recommend(Object object) {
            if (mActivityRef.get() != null) {
                MainActivity.launchToShares(mActivityRef.get());

                ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBusUtil.getInstance().getCommonEventBus().post(new JumpToSharesEvent());
                        EventBusUtil.getInstance().getCommonEventBus().post(new JumpToRecommendSharesEvent());
                    }
                }, 200);
            }
        }

        /**
         * Same steps as choice, but ends on the attention sub-tab via JumpToAttentionSharesEvent.
         */
        @CommandAlias("friend")
        public void friend(Object object) {
            if (mActivityRef.get() != null) {
                MainActivity.launchToShares(mActivityRef.get());

                ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBusUtil.getInstance().getCommonEventBus().post(new JumpToSharesEvent());
                        EventBusUtil.getInstance().getCommonEventBus().post(new JumpToAttentionSharesEvent());
                    }
                }, 200);
            }
        }
    }

    /**
     * Answers the "card" host. "add" opens AddCardActivity and "manage" opens CardSortActivity.
     */
    @HandlerAlias("card")
    public class CardCommandHandler extends CommandHandler {
        @CommandAlias("add")
        public void add(Object object) {
            if (mActivityRef.get() != null) {
                AddCardActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("manage")
        public void manage(Object object) {
            if (mActivityRef.get() != null) {
                CardSortActivity.launch(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "friend" host.
     */
    @HandlerAlias("friend")
    public class FriendCommandHandler extends CommandHandler {
        @CommandAlias("add")
        public void add(Object object) {
            if (mActivityRef.get() != null) {
                AddFriendActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("find")
        public void find(Object object) {
            if (mActivityRef.get() != null) {
                FindFriendsActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("likes")
        public void likes(Object object) {
            // Subject to the same InterceptUtils.interceptAvatar() gate as HelpCommandHandler.add:
            // the likes screen opens only when it returns false.
            if (mActivityRef.get() != null && !InterceptUtils.interceptAvatar()) {
                FriendsLikePetsActivity.launch(mActivityRef.get());
            }
        }
    }

    /**
     * Answers the "user" host and handles the most commands.
     */
    @HandlerAlias("user")
    public class UserCommandHandler extends CommandHandler {

        /**
         * "edit" and "update" both open AccountInfoActivity, so either URL reaches the same
         * screen.
         */
        @CommandAlias("edit")
        public void edit(Object object) {
            if (mActivityRef.get() != null) {
                AccountInfoActivity.launch(mActivityRef.get());
            }
        }

        /**
         * Opens the chat screen with uid. The callback parameter is accepted from the URL but not
         * passed to UserMessageActivity.
         */
        @CommandAlias("chat")
        public void chat(Object object,
                         @ParamAlias("uid") long uid, @ParamAlias("callback") String callback) {
            if (mActivityRef.get() != null) {
                UserMessageActivity.launch(mActivityRef.get(), uid);
            }
        }

        @CommandAlias("detail")
        public void detail(Object object,
                           @ParamAlias("uid") long uid) {
            if (mActivityRef.get() != null) {
                UserSpaceActivity.launch(mActivityRef.get(), uid, null);
            }
        }

        /**
         * Builds the task bean before the activity check. The bean is therefore created even when
         * no screen is launched.
         */
        @CommandAlias("invite")
        public void invite(Object object,
                           @ParamAlias("coinCount") int coinCount) {
            ScoreTaskBean bean = new ScoreTaskBean();
            // Only coinCount comes from the URL. The task name is a fixed string set on the next
            // line.
            bean.coinCount = coinCount;
            bean.taskName = "使用邀请码";
            if (mActivityRef.get() != null) {
                InviteCodeTaskDetailActivity.launch(mActivityRef.get(), bean);
            }
        }

        /**
         * Builds the level-page URL before the activity check, using the login account.
         */
        @CommandAlias("level")
        public void level(Object object) {
            Account account = AccountManager.getInstance().getLoginAccount();
            // The URL carries the account's avatar in the 100-size form from ImageDisplayer, plus
            // nickname, active-day count, today's activity and auth flag, in that order.
            String url = WebUrlConfig.getLevelUrl(ImageDisplayer.getS100PicUrl(account.getAvatar()), account.getNickName(), account.getActiveDay(), account.getTodayActive(), account.isAuthFlag());
            if (mActivityRef.get() != null) {
                PublicWebViewActivity.launch(mActivityRef.get(), url, "我的等级");
            }
        }

        /**
         * Command alias is "qrcod", spelled exactly like this in URLs.
         */
        @CommandAlias("qrcod")
        public void qrcod(Object object,
                          @ParamAlias("uid") long uid) {
            if (mActivityRef.get() != null) {
                // A uid of zero or less uses the no-argument launch. A positive uid opens that
                // user's code with a null third argument. For example, uid=0 takes the first
                // branch and uid=42 the second.
                if (uid <= 0) {
                    QRcodeActivity.launch(mActivityRef.get());
                } else {
                    QRcodeActivity.launch(mActivityRef.get(), uid, null);
                }
            }
        }

        @CommandAlias("message")
        public void message(Object object) {
            if (mActivityRef.get() != null) {
                MessagesActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("delivery")
        public void delivery(Object object) {
            if (mActivityRef.get() != null) {
                EditReceiveAddressActivity.launch(mActivityRef.get());
            }
        }

        /**
         * Same destination as edit.
         */
        @CommandAlias("update")
        public void update(Object object) {
            if (mActivityRef.get() != null) {
                AccountInfoActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("starList")
        public void starList(Object object) {
            if (mActivityRef.get() != null) {
                StarAndPetsActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("myShare")
        public void myShare(Object object) {
            if (mActivityRef.get() != null) {
                MyShareListActivity.launch(mActivityRef.get());
            }
        }

        /**
         * Always opens MallAccountActivity with 0 as its second argument.
         */
        @CommandAlias("gold")
        public void gold(Object object) {
            if (mActivityRef.get() != null) {
                MallAccountActivity.launch(mActivityRef.get(), 0);
            }
        }

        /**
         * The "help" command under the "user" host opens MyPosterListActivity, not the expert help
         * screens of HelpCommandHandler.
         */
        @CommandAlias("help")
        public void help(Object object) {
            if (mActivityRef.get() != null) {
                MyPosterListActivity.launch(mActivityRef.get());
            }
        }

        @CommandAlias("collect")
        public void collect(Object object) {
            if (mActivityRef.get() != null) {
                MyFavoritesActivity.launch(mActivityRef.get());
            }
        }

        /**
         * Opens SettingActivity. It is the last "user" command, and like the others it does
         * nothing once the activity reference is cleared.
         */
        @CommandAlias("set")
        public void set(Object object) {
            if (mActivityRef.get() != null) {
                SettingActivity.launch(mActivityRef.get());
            }
        }
    }
}
