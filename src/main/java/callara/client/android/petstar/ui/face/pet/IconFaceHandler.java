/*
 * Maps bracketed emoji names to drawable resources and paints those names in a Spannable as icon
 * spans. A static block fills DATA once, when the class is first loaded, keying each entry by its
 * name's String hash code. DELETE is kept out of DATA, so no lookup finds it, but it can still be
 * shown as a key. addIconFaces reads a slice of the spannable, finds bracketed tokens with a
 * regular expression, looks each one up by hash and attaches an IconFaceSpan over that token's
 * range. The class holds only static state and cannot be instantiated.
 */
package callara.client.android.petstar.ui.face.pet;

import android.content.Context;
import android.text.Spannable;
import android.util.SparseArray;

import callara.client.android.petstar.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IconFaceHandler {
    /**
     * Keyed by String.hashCode() of the full bracketed name, such as "[OK]".hashCode(), and looked
     * up the same way, so the name text itself is never compared. SparseArray keeps its keys
     * sorted, so iterating with valueAt yields ascending hash order, not the order of the puts
     * below. Two names with equal hashes would share one slot, with the later put replacing the
     * earlier.
     */
    public static SparseArray<IconFaceItem> DATA = new SparseArray<IconFaceItem>();
    
    /**
     * Backspace pseudo-face: its name is the marker that grid clicks are compared against. Its
     * icon is drawn only when a whole slice equals that name, and because it is never put in DATA,
     * the pattern branch of addIconFaces leaves it unstyled.
     */
    public static IconFaceItem DELETE = new IconFaceItem("[删除键]", R.drawable.sym_keyboard_delete_holo_dark);
    

    
    static {
        DATA.put("[可爱]".hashCode(), new IconFaceItem("[可爱]", R.drawable.pet_emoji_1));
        DATA.put("[大笑]".hashCode(), new IconFaceItem("[大笑]", R.drawable.pet_emoji_2));
        DATA.put("[流汗]".hashCode(), new IconFaceItem("[流汗]", R.drawable.pet_emoji_3));
        DATA.put("[坏笑]".hashCode(), new IconFaceItem("[坏笑]", R.drawable.pet_emoji_4));
        DATA.put("[色]".hashCode(), new IconFaceItem("[色]", R.drawable.pet_emoji_5));
        DATA.put("[亲亲]".hashCode(), new IconFaceItem("[亲亲]", R.drawable.pet_emoji_6));
        DATA.put("[放电]".hashCode(), new IconFaceItem("[放电]", R.drawable.pet_emoji_7));
        DATA.put("[抠鼻]".hashCode(), new IconFaceItem("[抠鼻]", R.drawable.pet_emoji_8));
        DATA.put("[示爱]".hashCode(), new IconFaceItem("[示爱]", R.drawable.pet_emoji_9));
        DATA.put("[吃惊]".hashCode(), new IconFaceItem("[吃惊]", R.drawable.pet_emoji_10));
        DATA.put("[窃喜]".hashCode(), new IconFaceItem("[窃喜]", R.drawable.pet_emoji_11));
        DATA.put("[委屈]".hashCode(), new IconFaceItem("[委屈]", R.drawable.pet_emoji_12));
        DATA.put("[害羞]".hashCode(), new IconFaceItem("[害羞]", R.drawable.pet_emoji_13));
        DATA.put("[鄙视]".hashCode(), new IconFaceItem("[鄙视]", R.drawable.pet_emoji_14));
        DATA.put("[拥抱]".hashCode(), new IconFaceItem("[拥抱]", R.drawable.pet_emoji_15));
        DATA.put("[发怒]".hashCode(), new IconFaceItem("[发怒]", R.drawable.pet_emoji_16));
        DATA.put("[苦笑]".hashCode(), new IconFaceItem("[苦笑]", R.drawable.pet_emoji_17));
        DATA.put("[得意]".hashCode(), new IconFaceItem("[得意]", R.drawable.pet_emoji_18));
        DATA.put("[鬼脸]".hashCode(), new IconFaceItem("[鬼脸]", R.drawable.pet_emoji_19));
        DATA.put("[可怜]".hashCode(), new IconFaceItem("[可怜]", R.drawable.pet_emoji_20));
        DATA.put("[无语]".hashCode(), new IconFaceItem("[无语]", R.drawable.pet_emoji_21));
        DATA.put("[衰]".hashCode(), new IconFaceItem("[衰]", R.drawable.pet_emoji_22));
        DATA.put("[安慰]".hashCode(), new IconFaceItem("[安慰]", R.drawable.pet_emoji_23));
        DATA.put("[流鼻血]".hashCode(), new IconFaceItem("[流鼻血]", R.drawable.pet_emoji_24));
        DATA.put("[疑问]".hashCode(), new IconFaceItem("[疑问]", R.drawable.pet_emoji_25));
        DATA.put("[大哭]".hashCode(), new IconFaceItem("[大哭]", R.drawable.pet_emoji_26));
        DATA.put("[鼓掌]".hashCode(), new IconFaceItem("[鼓掌]", R.drawable.pet_emoji_27));
        DATA.put("[晕]".hashCode(), new IconFaceItem("[晕]", R.drawable.pet_emoji_28));
        DATA.put("[生病]".hashCode(), new IconFaceItem("[生病]", R.drawable.pet_emoji_29));
        DATA.put("[满意]".hashCode(), new IconFaceItem("[满意]", R.drawable.pet_emoji_30));
        DATA.put("[难过]".hashCode(), new IconFaceItem("[难过]", R.drawable.pet_emoji_31));
        DATA.put("[拜托]".hashCode(), new IconFaceItem("[拜托]", R.drawable.pet_emoji_32));
        DATA.put("[抓狂]".hashCode(), new IconFaceItem("[抓狂]", R.drawable.pet_emoji_33));
        DATA.put("[阴险]".hashCode(), new IconFaceItem("[阴险]", R.drawable.pet_emoji_34));
        DATA.put("[冷汗]".hashCode(), new IconFaceItem("[冷汗]", R.drawable.pet_emoji_35));
        DATA.put("[糗]".hashCode(), new IconFaceItem("[糗]", R.drawable.pet_emoji_36));
        DATA.put("[斜眼]".hashCode(), new IconFaceItem("[斜眼]", R.drawable.pet_emoji_37));
        DATA.put("[嘘]".hashCode(), new IconFaceItem("[嘘]", R.drawable.pet_emoji_38));
        DATA.put("[发呆]".hashCode(), new IconFaceItem("[发呆]", R.drawable.pet_emoji_39));
        DATA.put("[困]".hashCode(), new IconFaceItem("[困]", R.drawable.pet_emoji_40));
        DATA.put("[惊恐]".hashCode(), new IconFaceItem("[惊恐]", R.drawable.pet_emoji_41));
        DATA.put("[思考]".hashCode(), new IconFaceItem("[思考]", R.drawable.pet_emoji_42));
        DATA.put("[大兵]".hashCode(), new IconFaceItem("[大兵]", R.drawable.pet_emoji_43));
        DATA.put("[闭嘴]".hashCode(), new IconFaceItem("[闭嘴]", R.drawable.pet_emoji_44));
        DATA.put("[戴口罩]".hashCode(), new IconFaceItem("[戴口罩]", R.drawable.pet_emoji_45));
        DATA.put("[炸弹]".hashCode(), new IconFaceItem("[炸弹]", R.drawable.pet_emoji_46));
        DATA.put("[狗狗]".hashCode(), new IconFaceItem("[狗狗]", R.drawable.pet_emoji_47));
        DATA.put("[猫咪]".hashCode(), new IconFaceItem("[猫咪]", R.drawable.pet_emoji_48));
        DATA.put("[猪头]".hashCode(), new IconFaceItem("[猪头]", R.drawable.pet_emoji_49));
        DATA.put("[草泥马]".hashCode(), new IconFaceItem("[草泥马]", R.drawable.pet_emoji_50));
        DATA.put("[老鼠]".hashCode(), new IconFaceItem("[老鼠]", R.drawable.pet_emoji_51));
        DATA.put("[鱼]".hashCode(), new IconFaceItem("[鱼]", R.drawable.pet_emoji_52));
        DATA.put("[惨叫鸡]".hashCode(), new IconFaceItem("[惨叫鸡]", R.drawable.pet_emoji_53));
        DATA.put("[抓板]".hashCode(), new IconFaceItem("[抓板]", R.drawable.pet_emoji_54));
        DATA.put("[狗粮]".hashCode(), new IconFaceItem("[狗粮]", R.drawable.pet_emoji_55));
        DATA.put("[猫粮]".hashCode(), new IconFaceItem("[猫粮]", R.drawable.pet_emoji_56));
        DATA.put("[罐头]".hashCode(), new IconFaceItem("[罐头]", R.drawable.pet_emoji_57));
        DATA.put("[食盆]".hashCode(), new IconFaceItem("[食盆]", R.drawable.pet_emoji_58));
        DATA.put("[项圈]".hashCode(), new IconFaceItem("[项圈]", R.drawable.pet_emoji_59));
        DATA.put("[狗屋]".hashCode(), new IconFaceItem("[狗屋]", R.drawable.pet_emoji_60));
        DATA.put("[牵引绳]".hashCode(), new IconFaceItem("[牵引绳]", R.drawable.pet_emoji_61));
        DATA.put("[骨头]".hashCode(), new IconFaceItem("[骨头]", R.drawable.pet_emoji_62));
        DATA.put("[飞盘]".hashCode(), new IconFaceItem("[飞盘]", R.drawable.pet_emoji_63));
        DATA.put("[毛绒球]".hashCode(), new IconFaceItem("[毛绒球]", R.drawable.pet_emoji_64));
        DATA.put("[网球]".hashCode(), new IconFaceItem("[网球]", R.drawable.pet_emoji_65));
        DATA.put("[足球]".hashCode(), new IconFaceItem("[足球]", R.drawable.pet_emoji_66));
        DATA.put("[萌]".hashCode(), new IconFaceItem("[萌]", R.drawable.pet_emoji_67));
        DATA.put("[便便]".hashCode(), new IconFaceItem("[便便]", R.drawable.pet_emoji_68));
        DATA.put("[爱心]".hashCode(), new IconFaceItem("[爱心]", R.drawable.pet_emoji_69));
        DATA.put("[心碎]".hashCode(), new IconFaceItem("[心碎]", R.drawable.pet_emoji_70));
        DATA.put("[勾引]".hashCode(), new IconFaceItem("[勾引]", R.drawable.pet_emoji_71));
        DATA.put("[OK]".hashCode(), new IconFaceItem("[OK]", R.drawable.pet_emoji_72));
        DATA.put("[胜利]".hashCode(), new IconFaceItem("[胜利]", R.drawable.pet_emoji_73));
        DATA.put("[赞]".hashCode(), new IconFaceItem("[赞]", R.drawable.pet_emoji_74));
        DATA.put("[NO]".hashCode(), new IconFaceItem("[NO]", R.drawable.pet_emoji_75));
        DATA.put("[祈福]".hashCode(), new IconFaceItem("[祈福]", R.drawable.pet_emoji_76));
        DATA.put("[握手]".hashCode(), new IconFaceItem("[握手]", R.drawable.pet_emoji_77));
        DATA.put("[爱你]".hashCode(), new IconFaceItem("[爱你]", R.drawable.pet_emoji_78));
        DATA.put("[尾指]".hashCode(), new IconFaceItem("[尾指]", R.drawable.pet_emoji_79));
        DATA.put("[拳头]".hashCode(), new IconFaceItem("[拳头]", R.drawable.pet_emoji_80));
        DATA.put("[玫瑰]".hashCode(), new IconFaceItem("[玫瑰]", R.drawable.pet_emoji_81));
        DATA.put("[红唇]".hashCode(), new IconFaceItem("[红唇]", R.drawable.pet_emoji_82));
        DATA.put("[蛋糕]".hashCode(), new IconFaceItem("[蛋糕]", R.drawable.pet_emoji_83));
        DATA.put("[礼物]".hashCode(), new IconFaceItem("[礼物]", R.drawable.pet_emoji_84));
        DATA.put("[咖啡]".hashCode(), new IconFaceItem("[咖啡]", R.drawable.pet_emoji_85));
        DATA.put("[西瓜]".hashCode(), new IconFaceItem("[西瓜]", R.drawable.pet_emoji_86));
        DATA.put("[棒棒糖]".hashCode(), new IconFaceItem("[棒棒糖]", R.drawable.pet_emoji_87));
        DATA.put("[太阳]".hashCode(), new IconFaceItem("[太阳]", R.drawable.pet_emoji_88));
        DATA.put("[月亮]".hashCode(), new IconFaceItem("[月亮]", R.drawable.pet_emoji_89));
        DATA.put("[闪电]".hashCode(), new IconFaceItem("[闪电]", R.drawable.pet_emoji_90));
        DATA.put("[奶瓶]".hashCode(), new IconFaceItem("[奶瓶]", R.drawable.pet_emoji_91));
        DATA.put("[肥皂]".hashCode(), new IconFaceItem("[肥皂]", R.drawable.pet_emoji_92));
        DATA.put("[卫生纸]".hashCode(), new IconFaceItem("[卫生纸]", R.drawable.pet_emoji_93));
    }

    /**
     * Styles the range [start, start + length) of spannable in place; start and length must lie
     * inside the text, or substring throws. lineWidth and lineHeight are truncated to int and
     * become the icon's size. Spans are SPAN_EXCLUSIVE_EXCLUSIVE, so text typed right at either
     * edge of a face does not join its span.
     */
    public static void addIconFaces(Context mContext, Spannable spannable,
            float lineWidth, float lineHeight, int start, int length) {
        // Works on a copy of the slice, so matcher offsets are relative to the slice and must have
        // start added back when spanning.
        String source = spannable.toString().substring(start, start + length);
        // Only an exact match of the whole slice takes the delete branch; a slice holding the
        // DELETE name among other text goes through the pattern, where DATA has no entry for it.
        if (!DELETE.name.equals(source)) {
            // The character class joins whitespace, word characters and any char above 0xFF, so it
            // accepts ASCII names such as [OK] and CJK names alike, and also an empty []. Brackets
            // fall inside 0x00-0xFF and are not \w, so "[a][b]" gives two separate matches. The
            // pattern is compiled again on every call.
            Pattern pattern = Pattern
                    .compile("\\[[\\s\\w[^\\x00-\\xff]]*\\]");
            Matcher matcher = pattern.matcher(source);
            // Example: the slice "hi [OK]!" with start 5 gives a match at 3..7 of the slice, so
            // the span covers 8..12 of the spannable.
            while (matcher.find()) {
                String faceName = matcher.group();
                if (faceName != null) {
                    // Tokens with no entry, including unknown names and the empty [], stay plain
                    // text.
                    IconFaceItem faceItem = DATA.get(faceName.hashCode());
                    if (faceItem != null) {
                        spannable.setSpan(
                                new IconFaceSpan(mContext, faceItem.resId,
                                        (int) lineWidth, (int) lineHeight),
                                start + matcher.start(), start + matcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } else {
            // The span covers exactly the DELETE name's length from start, which equals length
            // here because the slice matched that name.
            IconFaceItem faceItem = DELETE;
            if (faceItem != null) {
                spannable.setSpan(
                        new IconFaceSpan(mContext, faceItem.resId,
                                (int) lineWidth, (int) lineHeight), start,
                        start + DELETE.name.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    
    /**
     * Private, so the class serves only as a holder of static members and is never instantiated.
     */
    private IconFaceHandler() {
    }
}
