/*
 * Serializable user profile with counters, pets and preferences, plus helpers that read or set the
 * blacklist and age-visibility codes and convert the profile to JSON.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.UserBean;

import java.io.Serializable;
import java.util.List;

import yourpet.client.android.corelibrary.GsonUtils;

public class UserInfoBean implements Serializable {

    private static final long serialVersionUID = -5612958383128209843L;
    public UserBean user;
    public String code;
    public String cover;
    public int attNum;
    public int fansNum;
    public int likeNum;
    public List<PetBean> pets;

    public int activeDay;
    public int shareCount;
    public int affective;
    public String interest;
    public String haunts;
    public int occupation;
    public int todayActive;
    public int completeness;
    public int coin;
    public int completenessCoin;
    public int horoscope;

    public int openAge;
    public int petLife;
    public List<PetBreedBean> wantBreeds;
    public String authExplain;
    public int isBlack;

    /**
     * Only openAge 2 returns false; any other value, including the default 0, returns true.
     */
    public boolean isOpenAge(){
        return openAge != 2;
    }

    /**
     * Null-safe: a missing user gives false.
     */
    public boolean isAttention() {
        return user != null
                && user.isAttentionOrFriend();
    }

    /**
     * Only 1 reads as blacklisted; 2 and the default 0 do not.
     */
    public boolean isBlack(){
        return isBlack == 1;
    }

    /**
     * Blacklisting also clears the user's special flag and sets relation to 0, so user must be
     * non-null; un-blacklisting writes 2 and leaves user untouched.
     */
    public void setBlack(boolean isBlack){
        if (isBlack) {
            this.isBlack = 1;
            user.setSpecial(false);
            user.relation = 0;
        }else {
            this.isBlack = 2;
        }

    }

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }

    /**
     * Unlike isAttention, this does not guard against a null user.
     */
    public boolean isMe() {
        return user.isMe();
    }

}
