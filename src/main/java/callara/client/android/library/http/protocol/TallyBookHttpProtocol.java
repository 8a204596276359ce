/*
 * Declares the /feedtreasury/tallybook calls for bookkeeping entries, their categories and a
 * summary report. Each method POSTs a FYPB.FY_CLIENT envelope and returns the reply directly.
 * Unlike the share, shop and user interfaces, no method here takes a @Tag string, so the request
 * envelope is the only argument.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;

/**
 * Entries have list, add, update and delete paths. Categories have list, add and delete but no
 * update path here, and the report is read-only.
 */
public interface TallyBookHttpProtocol {

    /**
     * 方法：/feedtreasury/tallybook/list
     * 记账本列表
     */
    @POST("/feedtreasury/tallybook/list")
    FYPB.FY_CLIENT listTallybook(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/feedtreasury/tallybook/add
     * 增加记账
     */
    @POST("/feedtreasury/tallybook/add")
    FYPB.FY_CLIENT addTally(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/feedtreasury/tallybook/update
     * 修改记账
     */
    @POST("/feedtreasury/tallybook/update")
    FYPB.FY_CLIENT updateTally(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/feedtreasury/tallybook/del
     * 删除记账
     */
    @POST("/feedtreasury/tallybook/del")
    FYPB.FY_CLIENT delTally(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/feedtreasury/tallybook/categoryList
     * 分类列表
     */
    @POST("/feedtreasury/tallybook/categoryList")
    FYPB.FY_CLIENT categoryList(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/feedtreasury/tallybook/addCategory
     * 增加分类
     */
    @POST("/feedtreasury/tallybook/addCategory")
    FYPB.FY_CLIENT addCategory(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/feedtreasury/tallybook/delCategory
     * 删除分类记录
     */
    @POST("/feedtreasury/tallybook/delCategory")
    FYPB.FY_CLIENT delCategory(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/feedtreasury/tallybook/summaryReport
     * 汇总报表
     */
    @POST("/feedtreasury/tallybook/summaryReport")
    FYPB.FY_CLIENT summaryReport(@Body FYPB.FY_CLIENT request);
}
