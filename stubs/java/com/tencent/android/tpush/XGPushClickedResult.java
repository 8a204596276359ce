// Stand-in for the XG push SDK: a tap on a pushed notification.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
