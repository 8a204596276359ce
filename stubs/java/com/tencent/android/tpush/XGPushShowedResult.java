// Stand-in for the XG push SDK: a pushed notification that was shown.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
