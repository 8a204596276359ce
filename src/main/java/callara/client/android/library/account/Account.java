/*
 * Holds one signed-in or visitor user's profile, login credentials and settings in a single
 * object, and gives out per-account data stores and cache managers. The profile fields carry
 * Gson's @Expose, while the store and cache fields do not, so a Gson instance set to require
 * @Expose writes and reads only the profile. Each store getter builds its store on first use,
 * passing this Account, and keeps it until clearStore drops it. makeUserBean and makeUserInfoBean
 * copy the profile into the bean types used elsewhere, and updateToLoginAccount hands this
 * instance to AccountManager. The notice settings are packed ints whose bits are unpacked through
 * Helper.int2Bytes and BitUtils.checkBitValue.
 */
package callara.client.android.library.account;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import callara.client.android.cache.file.FileCacheManager;
import callara.client.android.cache.memory.MemoryCacheManager;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.store.local.LocalAdoptMateStore;
import callara.client.android.library.store.local.LocalBusinessStore;
import callara.client.android.library.store.local.LocalCardStore;
import callara.client.android.library.store.local.LocalChatStore;
import callara.client.android.library.store.local.LocalCityServiceStore;
import callara.client.android.library.store.local.LocalFaceStore;
import callara.client.android.library.store.local.LocalFindHelpStore;
import callara.client.android.library.store.local.LocalFindShopStore;
import callara.client.android.library.store.local.LocalFindStore;
import callara.client.android.library.store.local.LocalHardwareStore;
import callara.client.android.library.store.local.LocalHomeStore;
import callara.client.android.library.store.local.LocalMallStore;
import callara.client.android.library.store.local.LocalMessageStore;
import callara.client.android.library.store.local.LocalNewsStore;
import callara.client.android.library.store.local.LocalPartyStore;
import callara.client.android.library.store.local.LocalPetStore;
import callara.client.android.library.store.local.LocalShareStore;
import callara.client.android.library.store.local.LocalShopStore;
import callara.client.android.library.store.local.LocalTallyStore;
import callara.client.android.library.store.local.LocalUserStore;
import callara.client.android.library.store.remote.HttpAdoptMateStore;
import callara.client.android.library.store.remote.HttpBusinessStore;
import callara.client.android.library.store.remote.HttpCardStore;
import callara.client.android.library.store.remote.HttpChatStore;
import callara.client.android.library.store.remote.HttpCityServiceStore;
import callara.client.android.library.store.remote.HttpFaceStore;
import callara.client.android.library.store.remote.HttpFindHelpStore;
import callara.client.android.library.store.remote.HttpFindStore;
import callara.client.android.library.store.remote.HttpHardwareStore;
import callara.client.android.library.store.remote.HttpHomeStore;
import callara.client.android.library.store.remote.HttpMallStore;
import callara.client.android.library.store.remote.HttpMessageStore;
import callara.client.android.library.store.remote.HttpNewsStore;
import callara.client.android.library.store.remote.HttpPartyStore;
import callara.client.android.library.store.remote.HttpPetStore;
import callara.client.android.library.store.remote.HttpShareStore;
import callara.client.android.library.store.remote.HttpShopStore;
import callara.client.android.library.store.remote.HttpSinaStore;
import callara.client.android.library.store.remote.HttpTallyStore;
import callara.client.android.library.store.remote.HttpUserStore;
import callara.client.android.utils.Helper;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.java.BitUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Account {

    /**
     * Visitor threshold for isVistor, which tests mUid <= VISTOR, so negative uids count as
     * visitors as well as 0.
     */
    public static final long VISTOR = 0;

    /**
     * Login-type codes for mLoginType. Nothing in this class checks the value that setLoginType
     * stores against them.
     */
    public static final int LOGIN_TYPE_MOBILE = 1;

    public static final int LOGIN_TYPE_WEIBO = 2;

    public static final int LOGIN_TYPE_QQ = 3;

    public static final int LOGIN_TYPE_WECHAT = 4;

    public static final int DISABLE_ID_HARDWARE = 1;

    public static final int DISABLE_ID_COMMONWEAL = 2;

    /**
     * Same as new Account(uid), so the result also gets the mUuid derived from uid.
     */
    public static Account newAccount(long uid) {
        return new Account(uid);
    }

    /**
     * Public and not exposed, so it is never serialized. getFileCacheManager fills it on first
     * call, and clearStore leaves it in place.
     */
    public FileCacheManager mFileCacheManager;

    public MemoryCacheManager mMemoryCacheManager;

    /**
     * Account id. isVistor reads any value <= 0 as a visitor.
     */
    @Expose
    private long mUid;

    /**
     * Set only by the public constructor from the uid. A Gson read through the no-argument
     * constructor takes it from the JSON instead, and setUid does not refresh it.
     */
    @Expose
    private String mUuid;

    @Expose
    private String mUserName;

    @Expose
    private String mPassword;

    @Expose
    private int mLoginType;

    @Expose
    private String mThirdToken;

    @Expose
    private long mThirdExpireTime;

    @Expose
    private String mCountryCode;

    @Expose
    private String mNickName;

    @Expose
    private String mAvatar;

    @Expose
    private String mSessionKey;

    /**
     * May be null. Every reader in this class treats null as an empty list, and setPets stores the
     * caller's list itself, not a copy.
     */
    @Expose
    private List<PetBean> mPets;

    @Expose
    private int mLevel;

    @Expose
    private int mVip;

    @Expose
    private long mBirthday;

    @Expose
    private int mOpenAge;

    @Expose
    private String mAddress;

    @Expose
    private int mGender;

    @Expose
    private int mAuthFlag;

    @Expose
    private int mExpert;

    @Expose
    private int mLikeNum;

    @Expose
    private int mFansNum;

    @Expose
    private int mAttNum;

    @Expose
    private int mShareCount;

    @Expose
    private String mSignText;

    @Expose
    private int mCityId;

    @Expose
    private String mCityName;

    @Expose
    private int isFriend;

    /**
     * Packed notice flags. isShowNotice reads byte 3 of Helper.int2Bytes(value), and
     * isShowNoticeDetail reads byte 2.
     */
    @Expose
    private int mNoticeSetting;

    /**
     * Field initializers run in both constructors, so a JSON read that lacks this key keeps false,
     * and the vibrate flag below keeps true.
     */
    @Expose
    private boolean mShowNoticeHasSound = false;

    @Expose
    private boolean mShowNoticeHasVibrate = true;

    /**
     * Packed hardware notice flags, read from byte 3 as bits 0, 1 and 2 by the three
     * isShowHardware… methods.
     */
    @Expose
    private int mHardwareNoticeSetting;

    /**推荐码**/
    @Expose
    private String mInviteCode;

    @Expose
    private long mCoin;

    /**活跃天数累计**/
    @Expose
    private int mActiveDay;

    /**vip兑换码**/
    @Expose
    private String mCode;

    /**今日活跃度**/
    @Expose
    private int mTodayActive;

    @Expose
    private String mAuthExplain;

    /** 星座 **/
    @Expose
    private int mHoroscope;

    /** 职业 **/
    @Expose
    private long mOccupation;

    /** 情感状态 **/
    @Expose
    private int mAffective;

    /** 完善度 **/
    @Expose
    public int mCompleteness;

    /** 获取/查看他人宠物完善度 金币 **/
    @Expose
    public int mCompletenessCoin;

    /** 常去地点 **/
    @Expose
    public String mHaunts;

    /** 宠物生活状态 **/
    @Expose
    public int mPetLife;

    /** 兴趣爱好 **/
    @Expose
    public String mInterest;

    /** 个人封面 **/
    @Expose
    public String mCover;

    /** 个人封面 **/
    @Expose
    public String mIndexCover;

    /** 禁用类型 **/
    @Expose
    public String mDisabled;

    /** 是否需要更新用户的远程信息 **/
    @Expose
    public boolean isNeedUpdateAccountInfo;

    /**是否需要更新用户是否是访客的信息**/
    @Expose
    public boolean isNeedCheckVister;

    @Expose
    public List<PetBreedBean> mWantBreeds;

    @Expose
    private boolean isExpire;

    /**
     * -1 is the value before any setter runs, and it survives a JSON read that lacks the key.
     */
    @Expose
    private int mVoicePlaySetting = -1;

    @Expose
    private int mVideoMessagePlaySetting = -1;

    /**
     * Store fields are not exposed. Each is null until its getter builds it, and clearStore sets
     * the ones it names back to null.
     */
    private LocalBusinessStore mLocalBusinessStore;

    private HttpBusinessStore mRemoteBusinessStore;

    private HttpUserStore mRemoteAccountStore;

    private LocalUserStore mLocalUserStore;

    private LocalPetStore mLocalPetStore;

    private HttpPetStore mRemotePetStore;

    private LocalShareStore mLocalShareStore;

    private HttpShareStore mRemoteShareStore;

    private LocalFaceStore mLocalFaceStore;

    private HttpFaceStore mRemoteFaceStore;

    private LocalMessageStore mLocalMessageStore;

    private HttpMessageStore mRemoteMessageStore;

    private HttpSinaStore mRemoteSinaStore;

    private HttpFindHelpStore mRemoteFindHelpStore;

    private LocalFindHelpStore mLocalFindHelpStore;

    private HttpShopStore mRemoteShopStore;

    private LocalShopStore mLocalShopStore;

    private HttpNewsStore mRemoteNewsStore;

    private LocalNewsStore mLocalNewsStore;

    private HttpFindStore mRemoteFindStore;

    private LocalFindStore mLocalFindStore;

    private LocalFindShopStore mLocalFindShopStore;

    private HttpTallyStore mRemoteTallyStore;

    private LocalTallyStore mLocalTallyStore;

    private HttpPartyStore mRemotePartyStore;

    private LocalPartyStore mLocalPartyStore;

    private LocalHardwareStore mLocalHardwareStore;

    private HttpHardwareStore mRemoteHardwareStore;

    private HttpChatStore mRemoteChatStore;

    private LocalChatStore mLocalChatStore;

    private HttpCityServiceStore mRemoteCityServiceStore;

    private LocalCityServiceStore mLocalCityServiceStore;

    private HttpHomeStore mRemoteHomeStore;

    private LocalHomeStore mLocalHomeStore;

    private HttpCardStore mRemoteCardStore;

    private LocalCardStore mLocalCardStore;

    private HttpMallStore mRemoteMallStore;

    private LocalMallStore mLocalMallStore;

    private LocalAdoptMateStore mLocalAdoptStore;

    private HttpAdoptMateStore mRemoteAdoptStore;

    /**
     * Code outside this class cannot call it, but Gson can use a private no-argument constructor
     * by reflection. In that case mUid and mUuid come from the JSON rather than from the
     * derivation in the public constructor.
     */
    private Account() {
    }

    public Account(long uid) {
        // mUid is the uid given, and mUuid is derived from it. The UUID is name-based over the
        // decimal text of uid, so the same uid always yields the same value; for example,
        // new Account(5) built twice gives one mUuid.
        mUid = uid;
        mUuid = UUID.nameUUIDFromBytes(String.valueOf(uid).getBytes()).toString();
    }

    /**
     * Drops the cached store instances it names, so the next call to each matching getter builds a
     * fresh store bound to this account. The file and memory cache managers are kept.
     */
    public void clearStore() {
        mLocalBusinessStore = null;
        mRemoteBusinessStore = null;
        mLocalUserStore = null;
        mRemoteAccountStore = null;
        mLocalPetStore = null;
        mRemotePetStore = null;
        mLocalShareStore = null;
        mRemoteShareStore = null;
        mLocalFaceStore = null;
        mRemoteFaceStore = null;
        mLocalMessageStore = null;
        mRemoteMessageStore = null;
        mRemoteSinaStore = null;
        mRemoteFindHelpStore = null;
        mLocalFindHelpStore = null;
        mRemoteShopStore = null;
        mLocalShopStore = null;
        mRemoteNewsStore = null;
        mLocalNewsStore = null;
        mRemoteFindStore = null;
        mLocalFindStore = null;
        mLocalFindShopStore = null;
        mRemotePartyStore = null;
        mLocalPartyStore = null;

        mLocalChatStore = null;
        mRemoteChatStore = null;
        mRemoteTallyStore = null;
        mLocalTallyStore = null;
        mRemoteAdoptStore = null;
        mLocalAdoptStore = null;
    }

    /**
     * Each store getter follows this pattern: if the field is null it builds the store with this
     * Account and caches it, and later calls return that same instance until clearStore nulls the
     * field.
     */
    public LocalBusinessStore getLocalBusinessStore() {
        if (mLocalBusinessStore == null) {
            mLocalBusinessStore = new LocalBusinessStore(this);
        }
        return mLocalBusinessStore;
    }

    public HttpBusinessStore getRemoteBusinessStore() {
        if (mRemoteBusinessStore == null) {
            mRemoteBusinessStore = new HttpBusinessStore(this);
        }
        return mRemoteBusinessStore;
    }

    public HttpFindHelpStore getRemoteFindHelpStore() {
        if (mRemoteFindHelpStore == null) {
            mRemoteFindHelpStore = new HttpFindHelpStore(this);
        }
        return mRemoteFindHelpStore;
    }

    public HttpNewsStore getRemoteNewsStore() {
        if (mRemoteNewsStore == null) {
            mRemoteNewsStore = new HttpNewsStore(this);
        }
        return mRemoteNewsStore;
    }

    public LocalMessageStore getLocalMessageStore() {
        if (mLocalMessageStore == null) {
            mLocalMessageStore = new LocalMessageStore(this);
        }
        return mLocalMessageStore;
    }

    /**
     * Backs the field mRemoteAccountStore, which clearStore also nulls.
     */
    public HttpUserStore getRemoteUserStore() {
        if (mRemoteAccountStore == null) {
            mRemoteAccountStore = new HttpUserStore(this);
        }
        return mRemoteAccountStore;
    }

    public LocalUserStore getLocalUserStore() {
        if (mLocalUserStore == null) {
            mLocalUserStore = new LocalUserStore(this);
        }
        return mLocalUserStore;
    }

    public HttpTallyStore getRemoteTallyStore() {
        if (mRemoteTallyStore == null) {
            mRemoteTallyStore = new HttpTallyStore(this);
        }
        return mRemoteTallyStore;
    }

    public LocalTallyStore getLocalTallyStore() {
        if (mLocalTallyStore == null) {
            mLocalTallyStore = new LocalTallyStore(this);
        }
        return mLocalTallyStore;
    }

    public HttpAdoptMateStore getRemoteAdoptStore() {
        if (mRemoteAdoptStore == null) {
            mRemoteAdoptStore = new HttpAdoptMateStore(this);
        }
        return mRemoteAdoptStore;
    }

    public LocalAdoptMateStore getLocalAdoptStore() {
        if (mLocalAdoptStore == null) {
            mLocalAdoptStore = new LocalAdoptMateStore(this);
        }
        return mLocalAdoptStore;
    }

    public LocalPetStore getLocalPetStore() {
        if (mLocalPetStore == null) {
            mLocalPetStore = new LocalPetStore(this);
        }
        return mLocalPetStore;
    }

    public HttpPetStore getRemotePetStore() {
        if (mRemotePetStore == null) {
            mRemotePetStore = new HttpPetStore(this);
        }
        return mRemotePetStore;
    }

    public LocalShareStore getLocalShareStore() {
        if (mLocalShareStore == null) {
            mLocalShareStore = new LocalShareStore(this);
        }
        return mLocalShareStore;
    }

    public LocalHardwareStore getLocalHardwareStore() {
        if (mLocalHardwareStore == null) {
            mLocalHardwareStore = new LocalHardwareStore(this);
        }
        return mLocalHardwareStore;
    }

    public LocalFindHelpStore getLocalFindHelpStore() {
        if (mLocalFindHelpStore == null) {
            mLocalFindHelpStore = new LocalFindHelpStore(this);
        }
        return mLocalFindHelpStore;
    }

    public LocalFaceStore getLocalFaceStore() {
        if (mLocalFaceStore == null) {
            mLocalFaceStore = new LocalFaceStore(this);
        }
        return mLocalFaceStore;
    }

    public LocalFindShopStore getLocalFindShopStore() {
        if (mLocalFindShopStore == null) {
            mLocalFindShopStore = new LocalFindShopStore(this);
        }
        return mLocalFindShopStore;
    }

    public LocalFindStore getLocalFindStore() {
        if (mLocalFindStore == null) {
            mLocalFindStore = new LocalFindStore(this);
        }
        return mLocalFindStore;
    }

    public LocalNewsStore getLocalNewsStore() {
        if (mLocalNewsStore == null) {
            mLocalNewsStore = new LocalNewsStore(this);
        }
        return mLocalNewsStore;
    }

    public HttpShareStore getRemoteShareStore() {
        if (mRemoteShareStore == null) {
            mRemoteShareStore = new HttpShareStore(this);
        }
        return mRemoteShareStore;
    }

    /**
     * Same lazy pattern as the other getters, serving the HttpFaceStore cached in
     * mRemoteFaceStore.
     */
    public HttpFaceStore getmRemoteFaceStore() {
        if (mRemoteFaceStore == null) {
            mRemoteFaceStore = new HttpFaceStore(this);
        }
        return mRemoteFaceStore;
    }

    public HttpSinaStore getRemoteSinaStore() {
        if (mRemoteSinaStore == null) {
            mRemoteSinaStore = new HttpSinaStore(this);
        }
        return mRemoteSinaStore;
    }

    public HttpShopStore getRemoteShopStore() {
        if (mRemoteShopStore == null) {
            mRemoteShopStore = new HttpShopStore(this);
        }
        return mRemoteShopStore;
    }

    public LocalShopStore getLocalShopStore() {
        if (mLocalShopStore == null) {
            mLocalShopStore = new LocalShopStore(this);
        }
        return mLocalShopStore;
    }

    public HttpFindStore getRemoteFindStore() {
        if (mRemoteFindStore == null) {
            mRemoteFindStore = new HttpFindStore(this);
        }
        return mRemoteFindStore;
    }

    public HttpHardwareStore getRemoteHardwareStore() {
        if (mRemoteHardwareStore == null) {
            mRemoteHardwareStore = new HttpHardwareStore(this);
        }
        return mRemoteHardwareStore;
    }

    public HttpMessageStore getRemoteMessageStore() {
        if (mRemoteMessageStore == null) {
            mRemoteMessageStore = new HttpMessageStore(this);
        }
        return mRemoteMessageStore;
    }

    public HttpPartyStore getRemotePartyStore() {
        if (mRemotePartyStore == null) {
            mRemotePartyStore = new HttpPartyStore(this);
        }
        return mRemotePartyStore;
    }

    public LocalPartyStore getLocalPartyStore() {
        if (mLocalPartyStore == null) {
            mLocalPartyStore = new LocalPartyStore(this);
        }
        return mLocalPartyStore;
    }

    public HttpChatStore getRemoteChatStore() {
        if (mRemoteChatStore == null) {
            mRemoteChatStore = new HttpChatStore(this);
        }
        return mRemoteChatStore;
    }

    public LocalChatStore getLocalChatStore() {
        if (mLocalChatStore == null) {
            mLocalChatStore = new LocalChatStore(this);
        }
        return mLocalChatStore;
    }

    public LocalCityServiceStore getLocalCityServiceStore() {
        if (mLocalCityServiceStore == null) {
            mLocalCityServiceStore = new LocalCityServiceStore(this);
        }
        return mLocalCityServiceStore;
    }

    /**
     * Lazily builds HttpCityServiceStore into mRemoteCityServiceStore, in the same way as the
     * other store getters.
     */
    public HttpCityServiceStore getmRemoteCityServiceStore() {
        if (mRemoteCityServiceStore == null) {
            mRemoteCityServiceStore = new HttpCityServiceStore(this);
        }
        return mRemoteCityServiceStore;
    }

    public HttpHomeStore getRemoteHomeStore() {
        if (mRemoteHomeStore == null) {
            mRemoteHomeStore = new HttpHomeStore(this);
        }
        return mRemoteHomeStore;
    }

    public LocalHomeStore getLocalHomeStore() {
        if (mLocalHomeStore == null) {
            mLocalHomeStore = new LocalHomeStore(this);
        }
        return mLocalHomeStore;
    }

    public HttpCardStore getRemoteCardStore() {
        if (mRemoteCardStore == null) {
            mRemoteCardStore = new HttpCardStore(this);
        }
        return mRemoteCardStore;
    }

    public LocalCardStore getLocalCardStore() {
        if (mLocalCardStore == null) {
            mLocalCardStore = new LocalCardStore(this);
        }
        return mLocalCardStore;
    }

    public HttpMallStore getRemoteMallStore() {
        if (mRemoteMallStore == null) {
            mRemoteMallStore = new HttpMallStore(this);
        }
        return mRemoteMallStore;
    }

    public LocalMallStore getLocalMallStore() {
        if (mLocalMallStore == null) {
            mLocalMallStore = new LocalMallStore(this);
        }
        return mLocalMallStore;
    }

    /**
     * On first call it builds the manager over BaseApplication.app.getHttpCacheTmpDir() with 20 *
     * 1024 * 1024L, which is 20,971,520. The L suffix makes the product a long.
     */
    public FileCacheManager getFileCacheManager() {
        if (mFileCacheManager == null) {
            mFileCacheManager = new FileCacheManager(BaseApplication.app.getHttpCacheTmpDir(), 20 * 1024 * 1024L);
        }
        return mFileCacheManager;
    }

    /**
     * Caches whatever MemoryCacheManager.getInstance() returns on the first call, and returns that
     * cached reference afterwards.
     */
    public MemoryCacheManager getMemoryCacheManager() {
        if (mMemoryCacheManager == null) {
            mMemoryCacheManager = MemoryCacheManager.getInstance();
        }
        return mMemoryCacheManager;
    }

    public long getUid() {
        return mUid;
    }

    /**
     * Changes only mUid. mUuid keeps the value derived at construction, or read from JSON.
     */
    public void setUid(long uid) {
        mUid = uid;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public int getLoginType() {
        return mLoginType;
    }

    public void setLoginType(int loginType) {
        mLoginType = loginType;
    }

    public String getThirdToken() {
        return mThirdToken;
    }

    public void setThirdToken(String thirdToken) {
        mThirdToken = thirdToken;
    }

    public long getThirdExpireTime() {
        return mThirdExpireTime;
    }

    public void setThirdExpireTime(long thirdExpireTime) {
        mThirdExpireTime = thirdExpireTime;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getNickName() {
        return mNickName;
    }

    /**
     * Falls back to the user name when the nickname is null or empty. For example, nickname ""
     * with user name "abc" gives "abc". The result can still be null if both are unset.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(getNickName()) ? getUserName() : getNickName();
    }

    public String getAvatar() {
        return mAvatar;
    }

    /**
     * False for both null and "", which TextUtils.isEmpty treats alike.
     */
    public boolean hasAvatar() {
        return !TextUtils.isEmpty(mAvatar);
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    /**
     * Returns a new list each time, so adding to it or removing from it leaves mPets unchanged.
     * The PetBean objects inside are the same instances, so editing one does change the stored
     * pet.
     */
    public List<PetBean> getPets() {
        return mPets == null ? new ArrayList<PetBean>() : new ArrayList<PetBean>(mPets);
    }

    /**
     * Linear search that skips null entries and returns the first pet whose id equals petId, or
     * null when mPets is null or nothing matches.
     */
    public PetBean getPet(long petId) {
        if (mPets != null) {
            for (PetBean bean : mPets) {
                if (bean != null && bean.id == petId) {
                    return bean;
                }
            }
        }
        return null;
    }

    /**
     * Removes every entry with a matching id, not just the first, and works on mPets directly
     * through the iterator to avoid a ConcurrentModificationException. The list given to setPets
     * must support Iterator.remove, or this throws UnsupportedOperationException.
     */
    public void delPet(long petId) {
        if (mPets != null) {
            Iterator<PetBean> petsIterator = mPets.iterator();
            while (petsIterator.hasNext()) {
                PetBean next = petsIterator.next();
                if (next != null && next.id == petId) {
                    petsIterator.remove();
                }
            }
        }
    }

    public void setPets(List<PetBean> pets) {
        mPets = pets;
    }

    /**
     * Scans a copy from getPets, so a null mPets gives an empty loop and the result false.
     */
    public boolean isMyPet(long petId) {
        List<PetBean> pets = getPets();
        for (PetBean pet : pets) {
            if (pet.id == petId) {
                return true;
            }
        }
        return false;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setVip(int vip) {
        mVip = vip;
    }

    public int getVip() {
        return mVip;
    }

    public long getBirthday() {
        return mBirthday;
    }

    public void setBirthday(long birthday) {
        mBirthday = birthday;
    }

    public int getOpenAge() {
        return mOpenAge;
    }

    public void setOpenAge(int openAge) {
        mOpenAge = openAge;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    /**
     * Only gender code 1 gives true; 0 or any other value gives false.
     */
    public boolean isBoy() {
        return mGender == 1;
    }

    public void setAuthFlag(int authFlag) {
        mAuthFlag = authFlag;
    }

    /**
     * True only when mAuthFlag is exactly 1.
     */
    public boolean isAuthFlag() {
        return mAuthFlag == 1;
    }

    public void setExpert(int expert) {
        mExpert = expert;
    }

    /**
     * The ternary binds last, so this reads as (special && mUid != 10005) ? true : isExpert(). A
     * special user with any other uid gets true. Uid 10005, or any uid UserController does not
     * report as special, gets true only when mExpert is 1.
     */
    public boolean isAuthFlagSpecial() {
        return UserController.getInstance().isSpecialUser(mUid) && mUid != 10005 ? true : isExpert();
    }

    public boolean isExpert() {
        return mExpert == 1;
    }

    /**
     * Clamps on read as well as in the setter, because Gson fills fields directly and bypasses
     * setLikeNum. A stored -3 reads as 0. The fans and attention counts below work the same way.
     */
    public int getLikeNum() {
        return Math.max(0, mLikeNum);
    }

    public void setLikeNum(int likeNum) {
        mLikeNum = Math.max(0, likeNum);
    }

    public int getFansNum() {
        return Math.max(0, mFansNum);
    }

    public void setFansNum(int fansNum) {
        mFansNum = Math.max(0, fansNum);
    }

    public int getAttNum() {
        return Math.max(0, mAttNum);
    }

    public void setAttNum(int attNum) {
        mAttNum = Math.max(0, attNum);
    }

    /**
     * The setter stores the raw value, so this clamp alone keeps the result at 0 or above. A
     * stored -2 reads as 0.
     */
    public int getShareCount() {
        return Math.max(0, mShareCount);
    }

    public void setShareCount(int shareCount) {
        mShareCount = shareCount;
    }

    public String getSignText() {
        return mSignText;
    }

    public void setSignText(String signText) {
        mSignText = signText;
    }

    public int getCityId() {
        return mCityId;
    }

    public void setCityId(int cityId) {
        mCityId = cityId;
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String cityName) {
        mCityName = cityName;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public void setCompleteness(int completeness) {
        mCompleteness = completeness;
    }

    public int getcompleteness() {
        return mCompleteness;
    }

    public void setCompletenessCoin(int completenessCoin) {
        mCompletenessCoin = completenessCoin;
    }

    public int getCompletenessCoin() {
        return mCompletenessCoin;
    }

    public void setHaunts(String haunts) {
        mHaunts = haunts;
    }

    public String getHaunts() {
        return mHaunts;
    }

    public void setInterest(String interest) {
        mInterest = interest;
    }

    public String getInterest() {
        return mInterest;
    }

    public void setPetLife(int petLife) {
        mPetLife = petLife;
    }

    public int getPetLife() {
        return mPetLife;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String cover) {
        mCover = cover;
    }

    public String getIndexCover() {
        return mIndexCover;
    }

    public void setIndexCover(String cover) {
        mIndexCover = cover;
    }

    public void setWantBreeds(List<PetBreedBean> wantBreeds) {
        mWantBreeds = wantBreeds;
    }

    public List<PetBreedBean> getWantBreedIds() {
        return mWantBreeds;
    }

    public void setNoticeSetting(int setting) {
        mNoticeSetting = setting;
    }

    public int getNoticeSetting() {
        return mNoticeSetting;
    }

    /**
     * Bit 5 of byte 3 is the master switch. If it is clear the result is false. If it is set and
     * bit 0 (do-not-disturb) is clear, the result is true. If both are set, the result is true
     * only while TimeUtils.isHarassTime() is false.
     */
    public boolean isShowNotice() {
        byte setting = Helper.int2Bytes(mNoticeSetting)[3];
        boolean isAllNotify = BitUtils.checkBitValue(setting, 5);
        if (isAllNotify) {
            boolean mHarassNotify = BitUtils.checkBitValue(setting, 0);
            if (mHarassNotify) { // 免打扰
                if (!TimeUtils.isHarassTime()) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isShowNoticeDetail() {
        // Inverted test: a clear bit 0 in byte 2 means details are shown. With that bit set the
        // result is false.
        byte setting = Helper.int2Bytes(mNoticeSetting)[2];
        return !BitUtils.checkBitValue(setting, 0);
    }

    // 通知是否开启声音
    public boolean isShowNoticeHasSound() {
        return mShowNoticeHasSound;
    }

    public void setShowNoticeHasSound(boolean showNoticeHasSound) {
        mShowNoticeHasSound = showNoticeHasSound;
    }

    public boolean isShowNoticeHasVibrate() {
        return mShowNoticeHasVibrate;
    }

    public void setShowNoticeHasVibrate(boolean showNoticeHasVibrate) {
        mShowNoticeHasVibrate = showNoticeHasVibrate;
    }

    public void setHardwareNoticeSetting(int setting) {
        mHardwareNoticeSetting = setting;
    }

    public int getHardwareNoticeSetting() {
        return mHardwareNoticeSetting;
    }

    public boolean isShowHardwareOverFenceNotice() {
        // Each hardware flag is independent. This one reads bit 0 of byte 3, and the next two read
        // bits 1 and 2 of the same byte.
        byte setting = Helper.int2Bytes(mHardwareNoticeSetting)[3];
        return BitUtils.checkBitValue(setting, 0);
    }

    public boolean isShowHardwareBluetoothDisConnectNotice() {
        byte setting = Helper.int2Bytes(mHardwareNoticeSetting)[3];
        return BitUtils.checkBitValue(setting, 1);
    }

    public boolean isShowHardwarePowerLowNotice() {
        byte setting = Helper.int2Bytes(mHardwareNoticeSetting)[3];
        return BitUtils.checkBitValue(setting, 2);
    }

    public String getInviteCode() {
        return mInviteCode;
    }

    public void setInviteCode(String inviteCode) {
        mInviteCode = inviteCode;
    }

    public long getCoin() {
        return mCoin;
    }

    public void setCoin(long coin) {
        mCoin = coin;
    }

    public int getActiveDay() {
        return mActiveDay;
    }

    public void setActiveDay(int activeDay) {
        mActiveDay = activeDay;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public long getTodayActive() {
        return mTodayActive;
    }

    public void setTodayActive(int todayActive) {
        mTodayActive = todayActive;
    }

    public void setAuthExplain(String authExplain) {
        mAuthExplain = authExplain;
    }

    public String getAuthExplain() {
        return mAuthExplain;
    }

    public int getHoroscope() {
        return mHoroscope;
    }

    public void setHoroscope(int horoscope) {
        mHoroscope = horoscope;
    }

    public long getOccupation() {
        return mOccupation;
    }

    public void setOccupation(long occupation) {
        mOccupation = occupation;
    }

    public int getAffective() {
        return mAffective;
    }

    public void setAffective(int affective) {
        mAffective = affective;
    }

    public void setDisable(String str) {
        mDisabled = str;
    }

    public String getDisable() {
        return mDisabled;
    }

    public int getVideoSharePlaySetting() {
        return mVoicePlaySetting;
    }

    public void setVideoSharePlaySetting(int playType) {
        mVoicePlaySetting = playType;
    }

    public int getVideoMessagePlaySetting() {
        return mVideoMessagePlaySetting;
    }

    public void setVideoMessagePlaySetting(int videoMessagePlaySetting) {
        mVideoMessagePlaySetting = videoMessagePlaySetting;
    }

    /**
     * Builds a new UserBean from the core profile. The pet list is copied, but counts, coin and
     * the other extended fields are left out; makeUserInfoBean carries those.
     */
    public UserBean makeUserBean() {
        UserBean user = new UserBean();
        user.icon = mAvatar;
        user.nickName = mNickName;
        // A separate copy, so changes to the bean's list do not reach mPets.
        user.pets = mPets == null ? new ArrayList<PetBean>() : new ArrayList<PetBean>(mPets);
        user.uid = mUid;
        user.vip = mVip;
        user.authFlag = mAuthFlag;
        user.level = mLevel;
        user.birthday = mBirthday;
        user.cityId = mCityId;
        user.cityName = mCityName;
        user.address = mAddress;
        user.gender = mGender;
        user.signText = getSignText();
        user.authExplain = getAuthExplain();
        return user;
    }

    /**
     * Wraps makeUserBean's result along with the extended fields. Counts come from the clamping
     * getters, so they are never negative. user.pets and pets are two separate copies of mPets.
     */
    public UserInfoBean makeUserInfoBean() {
        UserBean user = makeUserBean();
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.user = user;
        userInfoBean.pets = getPets();
        userInfoBean.openAge = getOpenAge();
        userInfoBean.likeNum = getLikeNum();
        userInfoBean.fansNum = getFansNum();
        userInfoBean.attNum = getAttNum();
        userInfoBean.shareCount = getShareCount();
        userInfoBean.code = getCode();
        userInfoBean.activeDay = getActiveDay();
        // The (int) casts on todayActive, occupation and coin narrow a long and keep only its low
        // 32 bits. A coin of 2^31, for example, becomes Integer.MIN_VALUE.
        userInfoBean.todayActive = (int) getTodayActive();
        userInfoBean.authExplain = getAuthExplain();
        userInfoBean.occupation = (int) getOccupation();
        userInfoBean.horoscope = getHoroscope();
        userInfoBean.affective = getAffective();
        userInfoBean.completeness = getcompleteness();
        userInfoBean.completenessCoin = getCompletenessCoin();
        userInfoBean.haunts = getHaunts();
        userInfoBean.coin = (int) getCoin();
        userInfoBean.petLife = getPetLife();
        userInfoBean.interest = getInterest();
        // Passes the stored mWantBreeds reference itself, unlike pets, so the bean and this
        // account share one list, which may be null.
        userInfoBean.wantBreeds = getWantBreedIds();
        userInfoBean.cover = getCover();
        return userInfoBean;
    }

    public boolean isVistor() {
        // 游客
        return mUid <= VISTOR;
    }

    public boolean hasPet() {
        return mPets != null && !mPets.isEmpty();
    }

    /**
     * True only for exactly one entry; null or empty gives false.
     */
    public boolean hasSinglePet() {
        return mPets != null && mPets.size() == 1;
    }

    /**
     * Null when there are no pets. If the first slot itself holds null, that null is returned.
     */
    public PetBean getFirstPet() {
        return hasPet() ? mPets.get(0) : null;
    }

    /**
     * With one pet, this returns the same bean as getFirstPet.
     */
    public PetBean getLastPet() {
        return hasPet() ? mPets.get(mPets.size() - 1) : null;
    }

    /**
     * Passes this instance to AccountManager.getInstance().saveLoginAccount, so what is saved
     * reflects the fields as they stand at the moment of the call.
     */
    public void updateToLoginAccount() {
        AccountManager.getInstance().saveLoginAccount(this);
    }

    public boolean isExpire() {
        return isExpire;
    }

    public void setIsExpire(boolean isExpire) {
        this.isExpire = isExpire;
    }

    public boolean isNeedUpdateAccountInfo() {
        return isNeedUpdateAccountInfo;
    }

    public void setIsNeedUpdateAccountInfo(boolean isNeedUpdateAccountInfo) {
        this.isNeedUpdateAccountInfo = isNeedUpdateAccountInfo;
    }

    /**
     * Reads the public field isNeedCheckVister, which Gson can also fill directly.
     */
    public boolean isNeedCheckVistor() {
        return isNeedCheckVister;
    }

    public void setIsNeedCheckVister(boolean isNeedCheckVister) {
        this.isNeedCheckVister = isNeedCheckVister;
    }
}
