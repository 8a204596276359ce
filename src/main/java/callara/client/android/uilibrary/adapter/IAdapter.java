/*
 * Declares the contract that CommonStickyHeaderAdapter implements: hooks that decide whether head,
 * count and foot rows exist and that build their items, a factory for data items by view type, and
 * operations that read, add, insert, deduplicate, remove and replace elements of the data list.
 */
package callara.client.android.uilibrary.adapter;

import callara.client.android.uilibrary.adapter.item.AdapterCountItem;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;

import java.util.List;

/**
 * Package-private, so only types in this package can name it. Location arguments are data indices,
 * while getItem's position is a list position that counts the head row.
 */
interface IAdapter<T> {

    //头部
    boolean hasHeadView();

    //计数
    boolean hasCountView();

    //底部
    boolean hasFootView();

    //创建头部
    AdapterHeadItem onCreateHeadItem();

    //创建计数
    AdapterCountItem onCreateCountItem();

    //创建底部
    AdapterFootItem onCreateFootItem();

    //创建item
    AdapterItem<T> onCreateItem(int viewType);

    //获取列表对象
    T getItem(int position);

    //获取数据类型
    int getItemType(int position, T data);

    //更新头部和底部
    void updateHeaderAndFooter();

    //设置数据列表
    void setData(List<T> data);

    //获取数据列表
    List<T> getData();

    //获取数据个数
    int getDataCount();

    //增加数据
    void addData(T data);

    //批量增加数据
    void addDatas(List<T> datas);

    //增加数据
    void insertData(int location, T data);

    //批量增加数据
    void insertDatas(int location, List<T> datas);

    //增加一个不重复的数据对象
    void addNoRepeatData(T data);

    //批量增加不重复的数据对象
    void addNoRepeatDatas(List<T> datas);

    //增加一个不重复的数据对象
    void insertNoRepeatData(int location, T data);

    //批量增加不重复的数据对象
    void insertNoRepeatDatas(int location, List<T> datas);

    //删除指定位置的数据对象
    void removeData(int location);

    //批量删除指定位置开始count个的对象
    void removeDatas(int startLocation, int count);

    //删除所有对象
    void clearDatas();

    //释放，清除所有数据
    void release();

    //更新指定位置的数据
    void updateData(int location, T data);

    //更新指定位置的数据显示
    void updateItem(int position);

    //判断数据是否存在
    boolean contains(T data);

    //判断数据是否为空
    boolean isDataEmpty();

}
