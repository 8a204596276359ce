/*
 * Sends the user to a third-party map app for a driving route from their current position to a
 * chosen destination. Each of the three navigation overloads follows the same path: it rejects a
 * null origin or destination with a toast, collects labels for the map apps that APKUtils reports,
 * and shows those labels in a MaterialDialog list. On a tap it builds an app-specific route URI
 * from the origin's addr, latitude and longitude and the destination's lat, lng and address, then
 * starts that app. The overloads differ only in the bean type that supplies the destination, and
 * no state is kept between calls.
 */
package callara.client.android.petstar.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.LocationBean;
import callara.client.android.library.http.bean.BusinessInfoBean;
import callara.client.android.library.http.bean.PetLocationBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.APKUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationUtils {

    /**
     * The constructor is private so the class is used only through its static methods and is never
     * instantiated.
     */
    private NavigationUtils() {
    }

    /**
     * Routes from clientLocation to a LocationBean. The dialog callback captures both arguments,
     * so their fields are read when the user taps an entry, not when the dialog is built.
     */
    public static void navigation(final Activity activity, final ClientLocation clientLocation, final LocationBean locationBean) {
        // With either end missing there is nothing to route, so the user gets the "navigation
        // unavailable" toast and no dialog appears.
        if (clientLocation == null || locationBean == null) {
            ToastUtils.show(activity, "导航不可用");
            return;
        }
        // Labels are appended in a fixed order (AMap, Baidu, Tencent), but only for apps whose
        // APKUtils check returns true, so a label's position varies. For example, with only Baidu
        // and Tencent present the list has two entries and Baidu sits at index 0.
        List<String> maps = new ArrayList<>();
        if(APKUtils.isInstallAMap(activity)){
            maps.add("高德导航");
        }
        if(APKUtils.isInstallBaiduMap(activity)){
            maps.add("百度导航");
        }
        if(APKUtils.isInstallTencentMap(activity)){
            maps.add("腾讯导航");
        }
        // An empty list means no supported app was detected, and the else branch shows a "no
        // navigation software installed" toast instead of an empty dialog.
        if(!maps.isEmpty()) {
            // items takes an array, so the list is converted here. Tapping an entry calls
            // onSelection with that entry's label as text.
            new MaterialDialog.Builder(activity).items(maps.toArray(new String[0]))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // The choice is matched by label text rather than by which, because
                            // indexes shift with the set of detected apps. These literals must
                            // stay identical to the ones added above, or a tap matches no branch
                            // and does nothing.
                            if ("高德导航".equals(text)) {
                                // Any exception, such as a URI that UriUtils cannot parse or
                                // startActivity throwing ActivityNotFoundException, is caught and
                                // reported with the unavailable toast instead of crashing the
                                // activity.
                                try {
                                    Intent intent = new Intent();
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    // Place names go through Uri.encode so that spaces, ampersands
                                    // or Chinese characters in an address cannot break the query
                                    // string. Coordinates are appended by plain string conversion,
                                    // and dev=0, m=0 and t=2 are passed to AMap unchanged in every
                                    // overload.
                                    intent.setData(UriUtils.parseUri("androidamap://route?sourceApplication=YourPet&sname=" + Uri.encode(clientLocation.addr) + "&slat=" + clientLocation.latitude + "&slon=" + clientLocation.longitude + "&dlat=" + locationBean.getLat() + "&dlon=" + locationBean.getLng() + "&dname=" + Uri.encode(locationBean.address) + "&dev=0&m=0&t=2"));
                                    // Pinning the package makes the route open only in the AMap
                                    // app rather than in any handler of the androidamap scheme.
                                    intent.setPackage("com.autonavi.minimap");
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    ToastUtils.show(activity, "导航不可用");
                                }
                            } else if ("百度导航".equals(text)) {
                                try {
                                    // Baidu's route is written as an intent: URI whose #Intent
                                    // fragment carries the bdapp scheme and the package.
                                    // Intent.getIntent parses that fragment into the Intent, and a
                                    // malformed string throws URISyntaxException, which lands in
                                    // the catch. The query declares its coordinates as gcj02.
                                    Intent intent = Intent.getIntent("intent://map/direction?origin=latlng:"+clientLocation.latitude+","+clientLocation.longitude+"|name:" + Uri.encode(clientLocation.addr) + "&destination=latlng:" + locationBean.getLat() + "," + locationBean.getLng() + "|name:" + Uri.encode(locationBean.address) + "&mode=driving&src=YourPet&coord_type=gcj02#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                                    activity.startActivity(intent); //启动调用
                                } catch (Exception e) {
                                    ToastUtils.show(activity, "导航不可用");
                                }
                            } else if ("腾讯导航".equals(text)) {
                                try {
                                    Intent intent = new Intent();
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    // The Tencent route gives each end as latitude then longitude,
                                    // comma separated, in fromcoord and tocoord, next to the
                                    // encoded from and to names.
                                    intent.setData(UriUtils.parseUri("qqmap://map/routeplan?type=drive&from=" + Uri.encode(clientLocation.addr) + "&fromcoord=" + clientLocation.latitude + "," + clientLocation.longitude + "&to=" + Uri.encode(locationBean.address) + "&tocoord=" + locationBean.getLat() + "," + locationBean.getLng()));
                                    intent.setPackage("com.tencent.map");
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    ToastUtils.show(activity, "导航不可用");
                                }
                            }
                        }
                    }).show();
        }else {
            ToastUtils.show(activity, "你没有安装导航软件哦");
        }
    }

    /**
     * Same flow as the LocationBean overload, except that the destination comes from a
     * PetLocationBean's getLat, getLng and address.
     */
    public static void navigation(final Activity activity, final ClientLocation clientLocation, final PetLocationBean petLocation) {
        // A null pet location stops here with the unavailable toast, before any app detection
        // runs.
        if (clientLocation == null || petLocation == null) {
            ToastUtils.show(activity, "导航不可用");
            return;
        }
        List<String> maps = new ArrayList<>();
        if(APKUtils.isInstallAMap(activity)){
            maps.add("高德导航");
        }
        if(APKUtils.isInstallBaiduMap(activity)){
            maps.add("百度导航");
        }
        if(APKUtils.isInstallTencentMap(activity)){
            maps.add("腾讯导航");
        }
        if(!maps.isEmpty()) {
            new MaterialDialog.Builder(activity).items(maps.toArray(new String[0]))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            if ("高德导航".equals(text)) {
                                try {
                                    Intent intent = new Intent();
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    // Only the destination parameters differ from the first
                                    // overload: dlat, dlon and dname come from petLocation, while
                                    // the origin still comes from clientLocation.
                                    intent.setData(UriUtils.parseUri("androidamap://route?sourceApplication=YourPet&sname=" + Uri.encode(clientLocation.addr) + "&slat=" + clientLocation.latitude + "&slon=" + clientLocation.longitude + "&dlat=" + petLocation.getLat() + "&dlon=" + petLocation.getLng() + "&dname=" + Uri.encode(petLocation.address) + "&dev=0&m=0&t=2"));
                                    intent.setPackage("com.autonavi.minimap");
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    ToastUtils.show(activity, "导航不可用");
                                }
                            } else if ("百度导航".equals(text)) {
                                try {
                                    // The Baidu destination pairs the pet's lat,lng with its
                                    // encoded address under name:, while mode=driving and src are
                                    // the same as in the other overloads.
                                    Intent intent = Intent.getIntent("intent://map/direction?origin=latlng:"+clientLocation.latitude+","+clientLocation.longitude+"|name:" + Uri.encode(clientLocation.addr) + "&destination=latlng:" + petLocation.getLat() + "," + petLocation.getLng() + "|name:" + Uri.encode(petLocation.address) + "&mode=driving&src=YourPet&coord_type=gcj02#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                                    activity.startActivity(intent); //启动调用
                                } catch (Exception e) {
                                    ToastUtils.show(activity, "导航不可用");
                                }
                            } else if ("腾讯导航".equals(text)) {
                                try {
                                    Intent intent = new Intent();
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    intent.setData(UriUtils.parseUri("qqmap://map/routeplan?type=drive&from=" + Uri.encode(clientLocation.addr) + "&fromcoord=" + clientLocation.latitude + "," + clientLocation.longitude + "&to=" + Uri.encode(petLocation.address) + "&tocoord=" + petLocation.getLat() + "," + petLocation.getLng()));
                                    intent.setPackage("com.tencent.map");
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    ToastUtils.show(activity, "导航不可用");
                                }
                            }
                        }
                    }).show();
        }else {
            ToastUtils.show(activity, "你没有安装导航软件哦");
        }
    }

    /**
     * Same flow again, this time routing to a BusinessInfoBean's coordinates and address.
     */
    public static void navigation(final Activity activity, final ClientLocation clientLocation, final BusinessInfoBean businessInfoBean) {
        // A missing business record ends the call with the unavailable toast and no dialog.
        if (clientLocation == null || businessInfoBean == null) {
            ToastUtils.show(activity, "导航不可用");
            return;
        }
        List<String> maps = new ArrayList<>();
        if(APKUtils.isInstallAMap(activity)){
            maps.add("高德导航");
        }
        if(APKUtils.isInstallBaiduMap(activity)){
            maps.add("百度导航");
        }
        if(APKUtils.isInstallTencentMap(activity)){
            maps.add("腾讯导航");
        }
        if(!maps.isEmpty()) {
            new MaterialDialog.Builder(activity).items(maps.toArray(new String[0]))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            if ("高德导航".equals(text)) {
                                try {
                                    Intent intent = new Intent();
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    // The business's getLat and getLng fill dlat and dlon, and its
                                    // encoded address becomes dname.
                                    intent.setData(UriUtils.parseUri("androidamap://route?sourceApplication=YourPet&sname=" + Uri.encode(clientLocation.addr) + "&slat=" + clientLocation.latitude + "&slon=" + clientLocation.longitude + "&dlat=" + businessInfoBean.getLat() + "&dlon=" + businessInfoBean.getLng() + "&dname=" + Uri.encode(businessInfoBean.address) + "&dev=0&m=0&t=2"));
                                    intent.setPackage("com.autonavi.minimap");
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    ToastUtils.show(activity, "导航不可用");
                                }
                            } else if ("百度导航".equals(text)) {
                                try {
                                    // Built the same way as the other Baidu route, so a parse
                                    // failure or a missing Baidu app is reported through the catch
                                    // below.
                                    Intent intent = Intent.getIntent("intent://map/direction?origin=latlng:"+clientLocation.latitude+","+clientLocation.longitude+"|name:" + Uri.encode(clientLocation.addr) + "&destination=latlng:" + businessInfoBean.getLat() + "," + businessInfoBean.getLng() + "|name:" + Uri.encode(businessInfoBean.address) + "&mode=driving&src=YourPet&coord_type=gcj02#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                                    activity.startActivity(intent); //启动调用
                                } catch (Exception e) {
                                    ToastUtils.show(activity, "导航不可用");
                                }
                            } else if ("腾讯导航".equals(text)) {
                                try {
                                    Intent intent = new Intent();
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    // The Tencent route uses the business's address as the to name
                                    // and its lat,lng as tocoord.
                                    intent.setData(UriUtils.parseUri("qqmap://map/routeplan?type=drive&from=" + Uri.encode(clientLocation.addr) + "&fromcoord=" + clientLocation.latitude + "," + clientLocation.longitude + "&to=" + Uri.encode(businessInfoBean.address) + "&tocoord=" + businessInfoBean.getLat() + "," + businessInfoBean.getLng()));
                                    intent.setPackage("com.tencent.map");
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    ToastUtils.show(activity, "导航不可用");
                                }
                            }
                        }
                    }).show();
        }else {
            ToastUtils.show(activity, "你没有安装导航软件哦");
        }
    }
}
